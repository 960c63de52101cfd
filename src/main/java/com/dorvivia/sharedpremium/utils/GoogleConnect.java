package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the web search service for 4shared results of a query, ten a page. sortType is appended
 * to the request as given ("" for relevance, "&sort=date" for the latest). The listener gets the
 * reply JSON, or null when the request or the parsing fails.
 */
public class GoogleConnect extends AsyncTask<String,String,JSONObject>{

    private final OnConnectResponse onConnectResponse;
    private final String query, sortType, userAgent;
    private final int page;

    public GoogleConnect(Context context, String query, int page, String sortType, GlobalUtils globalUtils, OnConnectResponse onConnectResponse) {

        this.query = query;
        this.page = page;
        this.sortType = sortType;
        this.onConnectResponse = onConnectResponse;

        userAgent = globalUtils.getUA();

    }

    @Override
    protected void onPreExecute() {

        onConnectResponse.onConnect();

    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        JSONObject object;

        try{

            // page is zero based: page 1 starts at result 10.
            String apiUrl = "https://www.googleapis.com/customsearch/v1element?num=10&start=" + (page * 10)
                    + "&q=" + URLEncoder.encode(query + " site:4shared.com", "UTF-8") + sortType;
            URL url = new URL(apiUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent",userAgent);
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();

            int httpCode = conn.getResponseCode();
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")){

                InputStream is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                String content = sb.toString();

                object = new JSONObject(content);

            }else{
                object = null;
            }

        } catch (IOException e) {
            object = null;
        } catch (JSONException e) {
            object = null;
        }

        return object;

    }

    @Override
    protected void onPostExecute(JSONObject content) {

        onConnectResponse.onResult(content);

    }

    public interface OnConnectResponse{
        void onConnect();
        void onResult(JSONObject jsonObject);
    }
}
