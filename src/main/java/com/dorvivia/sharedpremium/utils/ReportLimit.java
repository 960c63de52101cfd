/*
 * Sends a fire-and-forget reportLimit request for the stored user. The constructor reads the oauth
 * token pair from SmartPreferences, packs it with the action into JSON and starts a
 * SmartConnection whose start and finish callbacks are both empty, so the reply is discarded. A
 * JSONException while the object is built silently skips the request.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLimit {


    public ReportLimit(Context context){

        SmartPreferences smartPreferences = new SmartPreferences(context);
        String oauth_token = smartPreferences.get_oauth_token();
        String oauth_token_secret = smartPreferences.get_oauth_token_secret();

        JSONObject json = new JSONObject();

        try {

            json.put("action", "reportLimit");
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);


            SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                }

                @Override
                public void onConnectionFinish(JSONObject content) {

                }
            });

            smartConnection.execute();

        }catch (JSONException ignored){}


    }
}
