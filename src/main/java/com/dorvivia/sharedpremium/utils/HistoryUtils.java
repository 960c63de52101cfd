/*
 * Records an opened item in the local history database and, for items of type "file", also posts
 * it to the server as a recent entry. The post goes through SmartConnection with empty callbacks,
 * so its response is ignored.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;

import com.dorvivia.sharedpremium.db.HistoryDB;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryUtils {
    private final Context context;
    private final HistoryDB historyDB;

    public HistoryUtils(Context ctx) {
        context=ctx;
        historyDB = new HistoryDB(context);
    }

    public void addData(String id, String type, String name, String thumb, String extensions, String icon) {
        // The check keeps one row per id and type pair, so repeat calls do not add duplicates.
        if(!historyDB.check(id,type)) {
            historyDB.add(id,type,name,thumb,extensions,icon);
        }
        // The post is sent on every call for a file, even when the history row already existed. A
        // JSONException drops the post silently.
        if (StringUtils.equals(type, "file")){
            JSONObject json = new JSONObject();
            try {
                json.put("action", "sendRecent");
                json.put("id", id);
                json.put("name", name);
                json.put("thumb", thumb);
                json.put("info", extensions);
                json.put("icon", icon);
                SmartConnection smartConnection = new SmartConnection(context, json.toString(),new SmartConnection.SmartResponse() {
                    @Override
                    public void onConnectionStart() {

                    }

                    @Override
                    public void onConnectionFinish(JSONObject content) {

                    }
                });
                smartConnection.execute();
            } catch (JSONException e) {
            }
        }
    }
}
