/*
 * Sends one JSON request to the fixed API endpoint and delivers the JSON reply to a SmartResponse
 * listener. The constructor encrypts the payload with SmartCrypto and hex-encodes it up front,
 * keeping the error text if that throws. doInBackground then POSTs the hex as the form field
 * smartData, decrypts the body of a 2xx reply and parses it. Each failure becomes an object with
 * error true and a msg carrying a numbered tag. The listener therefore receives onConnectionStart,
 * then onConnectionFinish with either the server's object or that error object.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartConnection extends AsyncTask<String,String,JSONObject>{

    /**
     * Must be non-null, because onPreExecute and onPostExecute call it without a check.
     */
    public SmartResponse smartResponse;
    private final String smartApi, userAgent;
    private String TAG = this.getClass().getSimpleName();
    /**
     * dataEncrypt stays null when encryption throws. doInBackground treats that null as the signal
     * to skip the network and report cryptoMsg under tag #5.
     */
    private String dataEncrypt, cryptoMsg;
    private final SmartCrypto smartCrypto;

    public SmartConnection(Context context, String data, SmartResponse smartResponse) {

        this.smartResponse = smartResponse;


        SmartConfigure smartConfigure = new SmartConfigure();
        smartApi = smartConfigure.smartApi();
        smartCrypto = new SmartCrypto();

        GlobalUtils globalUtils = new GlobalUtils(context);
        userAgent = globalUtils.getUA();

        try {

            byte[] encrypted = smartCrypto.encrypt(data);
            dataEncrypt = smartCrypto.bytesToHex(encrypted);

        } catch (Exception e) {
            cryptoMsg = e.getMessage();
        }

    }


    @Override
    protected void onPreExecute() {

        smartResponse.onConnectionStart();

    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        JSONObject object;
        // check if string data encrypt not null
        if (dataEncrypt != null) {

            try{

                URL url = new URL(smartApi);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent",userAgent);
                // Both timeouts are in milliseconds: 15 s to connect and 10 s between reads. A
                // timeout arrives as an IOException subtype and is reported under tag #3.
                conn.setReadTimeout(10 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder percent-encodes the value into a smartData=... form body. Hex digits
                // need no escaping, so the encrypted text goes through unchanged.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("smartData",dataEncrypt);

                String query = builder.build().getEncodedQuery();

                // Opening the output stream already starts the request, so the later connect()
                // call is ignored. The body has to be fully written before getResponseCode is
                // read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                int httpCode = conn.getResponseCode();
                String contentType = conn.getContentType();
                // Any status whose decimal text starts with 20 counts as success, so 200 to 209
                // pass. 210 and above, 3xx and 4xx fall to tag #6, which reports the code and the
                // content type.
                if (StringUtils.startsWith(String.valueOf(httpCode), "20")){

                    InputStream is = conn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so a newline is appended to each line. The
                        // text handed to decrypt therefore always ends with a newline.
                        sb.append(line).append("\n");
                    }
                    is.close();
                    String content = sb.toString();

                    byte[] dataDecrypt = smartCrypto.decrypt(content);

                    // new String uses the platform default charset, which on Android is UTF-8.
                    String contentDecrypt = new String(dataDecrypt);
                    object = new JSONObject(contentDecrypt);

                }else{
                    object = jsonError(TAG + " #6 http Code : " + httpCode + " contentType : " + contentType);
                }

            } catch (MalformedURLException e) {
                // Tags by failure stage: #1 bad URL, #2 bad request method, #3 network or stream
                // I/O, #4 a reply that is not valid JSON, and #7 anything else, such as a decrypt
                // failure. MalformedURLException and ProtocolException extend IOException, so
                // moving their catches below it would not compile.
                object = jsonError(TAG + " #1 " + e.getMessage());
            } catch (ProtocolException e) {
                object = jsonError(TAG + " #2 " + e.getMessage());
            } catch (IOException e) {
                object = jsonError(TAG + " #3 " + e.getMessage());
            } catch (JSONException e) {
                object = jsonError(TAG + " #4 " + e.getMessage());
            } catch (Exception e) {
                object = jsonError(TAG + " #7 " + e.getMessage());
            }


        }else{
            object = jsonError(TAG + " #5 " + cryptoMsg);
        }

        return object;

    }

    @Override
    protected void onPostExecute(JSONObject content) {

        smartResponse.onConnectionFinish(content);

    }

    /**
     * Both methods run on the UI thread, one before the background work and one after it.
     */
    public interface SmartResponse{
        void onConnectionStart();
        void onConnectionFinish(JSONObject content);
    }

    /**
     * builds the error result passed to the listener.
     *
     * @param msg error message to send
     * @return JSONObject with 'error' key and 'msg', or null if it could not be built.
     */
    private JSONObject jsonError(String msg){

        JSONObject json = new JSONObject();

        try{

            json.put("error", true);
            json.put("msg", msg);

        }catch (JSONException e){
            // The keys are non-null literals and the values are a boolean and a string, so put has
            // nothing to reject here and the object is returned in practice.
            json = null;
        }

        return json;

    }
}
