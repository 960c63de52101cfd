/*
 * Fetches a JSON document by plain GET from a URL the caller supplies and passes the parsed object
 * to a ListResponse listener. It follows the same flow as SmartConnection but sends no body and
 * uses no encryption. onPreExecute fires onConnectionStart, doInBackground reads and parses the
 * reply on a worker thread, and onPostExecute delivers the result. Failures become an object with
 * error true and a msg naming the exception class or the HTTP code.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartFileList extends AsyncTask<String,String,JSONObject>{

    private final ListResponse listResponse;
    private final String apiUrl, userAgent;
    private final Context context;

    public SmartFileList(Context context, String apiUrl, ListResponse listResponse) {

        this.context = context;
        this.apiUrl = apiUrl;
        // Must be non-null, because both UI-thread callbacks call it without a check.
        this.listResponse = listResponse;

        GlobalUtils globalUtils = new GlobalUtils(context);
        userAgent = globalUtils.getUA();

    }

    @Override
    protected void onPreExecute() {

        listResponse.onConnectionStart();

    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        JSONObject object;

            // apiUrl is used exactly as given. Null, or text without a scheme, throws
            // MalformedURLException, which the catch reports.
            try{

                URL url = new URL(apiUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent",userAgent);
                conn.setReadTimeout(10 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                int httpCode = conn.getResponseCode();
                // Uses the same 2xx test as SmartConnection, so codes 200 to 209 pass. A 404, for
                // example, yields msg "Invalid HTTP CODE 404".
                if (StringUtils.startsWith(String.valueOf(httpCode), "20")){

                    InputStream is = conn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with a newline, which the JSON parser treats as
                        // whitespace.
                        sb.append(line + "\n");
                    }
                    is.close();
                    String content = sb.toString();

                    // A reply that is a JSON array, or not JSON at all, throws JSONException. It
                    // is reported as msg "JSONException" followed by the exception text.
                    object = new JSONObject(content);

                }else{
                    object = jsonError("Invalid HTTP CODE " + httpCode);
                }

            } catch (MalformedURLException e) {
                object = jsonError("MalformedURLException " + e.getMessage());
            } catch (ProtocolException e) {
                object = jsonError("ProtocolException " + e.getMessage());
            } catch (IOException e) {
                object = jsonError("IOException " + e.getMessage());
            } catch (JSONException e) {
                object = jsonError("JSONException " + e.getMessage());
            }


        return object;

    }

    @Override
    protected void onPostExecute(JSONObject content) {

        listResponse.onConnectionFinish(content);

    }

    public interface ListResponse{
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
            json = null;
        }

        return json;

    }
}
