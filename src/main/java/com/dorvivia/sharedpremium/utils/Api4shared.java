/*
 * Runs one authorized GET against the fixed API host on a background thread and hands the reply to
 * an ApiResponse as a JSONObject. onApiStart runs before the request and onApiFinish receives the
 * result after it. The execute arguments are not read, because the URL, OAuth token and client
 * version come from the constructor. A 20x status yields the parsed body, and a 30x status yields
 * an object holding only redirectUrl. Any other status or exception yields a jsonError object with
 * error, msg and code.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Api4shared extends AsyncTask<String, String, JSONObject> {
    private final Context context;
    private final ApiResponse apiResponse;

    private String apiUrl, oauth, xclient, targetDomain;


    public interface ApiResponse {
        void onApiStart();

        void onApiFinish(JSONObject content);
    }

    public Api4shared(Context context, String apiUrl, String oauth, String xclient, ApiResponse apiResponse) {
        this.context = context;
        this.apiResponse = apiResponse;

        this.apiUrl = apiUrl;
        this.oauth = oauth;
        this.xclient = xclient;
        this.targetDomain = "api.4shared.com";
    }

    @Override
    protected void onPreExecute() {
        apiResponse.onApiStart();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        JSONObject object;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Verify the certificate against the fixed API domain rather than the connected host
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(targetDomain, session);
            }
        };

        try {
            // apiUrl must be an https URL, because the connection is cast to HttpsURLConnection
            // and a ClassCastException is not caught here.
            URL url = new URL(apiUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(hostnameVerifier);
            // Redirects are not followed, so a 30x reply reaches the branch below and its Location
            // is returned to the caller.
            conn.setInstanceFollowRedirects(false);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Host", "api.4shared.com");
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Client-Version", xclient);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization", "OAuth " + oauth);
            conn.setDoInput(true);
            conn.connect();

            final int httpCode = conn.getResponseCode();
            // The status is matched on its first two digits: 200 to 209 count as success and 300
            // to 309 as a redirect, while any other code, such as 404 or 500, goes to the error
            // branch.
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
                InputStream is = conn.getInputStream();
                // A newline is appended after each line, and JSONObject parsing treats these as
                // whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();

                String content = sb.toString();
                if (content != null) {
                    object = new JSONObject(content);
                } else {
                    object = jsonError("content null", httpCode);
                }
            } else if (StringUtils.startsWith(String.valueOf(httpCode), "30")) {
                String redirectUrl = conn.getHeaderField("Location");

                if (redirectUrl == null) {
                    // A redirect without a Location header gives an empty redirectUrl rather than
                    // a missing key.
                    redirectUrl = "";
                }
                object = new JSONObject();
                object.put("redirectUrl", redirectUrl);
            } else {
                InputStream is = conn.getErrorStream();
                // An error reply without a body has no error stream; it is reported by its status.
                String content = null;
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();

                    content = sb.toString();
                }
                if (content != null) {
                    JSONObject jobj = new JSONObject(content);
                    // A JSON error body with both message and code reports the server's own code,
                    // which can differ from the HTTP status; a body that is not JSON throws
                    // JSONException and ends as code 0 below.
                    if (jobj.has("message") && jobj.has("code")) {
                        object = jsonError(jobj.getString("message"), jobj.getInt("code"));
                    } else {
                        object = jsonError("http code " + String.valueOf(httpCode), httpCode);
                    }
                } else {
                    object = jsonError("http code " + String.valueOf(httpCode), httpCode);
                }
            }
        } catch (MalformedURLException e) {
            // This catch and the ProtocolException and UnsupportedEncodingException catches must
            // stay before the IOException catch, since each of those types is a subclass of
            // IOException; every caught exception gives code 0.
            object = jsonError("MalformedURLException " + e.getMessage(), 0);
        } catch (ProtocolException e) {
            object = jsonError("ProtocolException " + e.getMessage(), 0);
        } catch (JSONException e) {
            object = jsonError("JSONException " + e.getMessage(), 0);
        } catch (UnsupportedEncodingException e) {
            object = jsonError("UnsupportedEncodingException " + e.getMessage(), 0);
        } catch (IOException e) {
            object = jsonError("IOException " + e.getMessage(), 0);
        }

        return object;
    }

    @Override
    protected void onPostExecute(JSONObject content) {
        // content is not null here, because each path through doInBackground assigns an object.
        apiResponse.onApiFinish(content);
    }

    /**
     * Builds an object with error set to true plus msg and code; the catch is empty, so the object
     * is returned as far as it was filled.
     */
    private JSONObject jsonError(String msg, int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", true);
            json.put("msg", msg);
            json.put("code", code);
        } catch (JSONException e) {
        }
        return json;
    }
}
