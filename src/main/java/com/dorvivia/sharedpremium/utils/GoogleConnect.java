package com.dorvivia.sharedpremium.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the web search service for 4shared results of a query, ten a page, through SmartFileList.
 * sortType is appended to the request as given ("" for relevance, "&sort=date" for the latest).
 * The listener gets the reply JSON, or SmartFileList's error JSON when the request fails.
 */
public class GoogleConnect extends SmartFileList {

    public GoogleConnect(Context context, String query, int page, String sortType, GlobalUtils globalUtils, final OnConnectResponse onConnectResponse) {

        super(context, searchUrl(query, page, sortType), new ListResponse() {
            @Override
            public void onConnectionStart() {
                onConnectResponse.onConnect();
            }

            @Override
            public void onConnectionFinish(JSONObject content) {
                onConnectResponse.onResult(content);
            }
        });

    }

    /**
     * page is zero based: page 1 starts at result 10.
     */
    private static String searchUrl(String query, int page, String sortType) {
        String q;
        try {
            q = URLEncoder.encode(query + " site:4shared.com", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            q = query;
        }
        return "https://www.googleapis.com/customsearch/v1element?num=10&start=" + (page * 10) + "&q=" + q + sortType;
    }

    public interface OnConnectResponse{
        void onConnect();
        void onResult(JSONObject jsonObject);
    }
}
