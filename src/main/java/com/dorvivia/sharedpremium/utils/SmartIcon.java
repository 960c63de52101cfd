/*
 * Maps a file name's extension to an icon name using two parallel string-array resources, ext and
 * icon, where index i of one matches index i of the other. The lookup runs once in the
 * constructor, and getIcon returns the result with file_unknown as the fallback. When the
 * extension is unknown and sendServer is true, it posts the extension and mime as an addicon
 * request through SmartConnection and ignores the reply.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;

import com.dorvivia.sharedpremium.R;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartIcon {

    private Context context;
    private String mime, ext;
    private String icon = "file_unknown";

    public SmartIcon(Context context, String filename, String mime, boolean sendServer) {

        this.context = context;
        this.mime = mime;

        // A null or empty name leaves ext null, which yields file_unknown. A name without a dot
        // gives an empty ext, which sendServer never reports.
        if (filename != null && !filename.isEmpty())
            ext = FilenameUtils.getExtension(filename);

        String[] exts = context.getResources().getStringArray(R.array.ext);
        String[] icons = context.getResources().getStringArray(R.array.icon);
        List<String> iconArray = Arrays.asList(icons);
        List<String> extArray = Arrays.asList(exts);

        if (ext != null) {

            // The extension is lowercased so that PHOTO.JPG matches an entry stored as jpg; the
            // ext array must therefore hold lowercase entries.
            ext = ext.toLowerCase();

            if (extArray.contains(ext)) {
                // indexOf returns the first match, so a duplicated extension uses its first icon.
                // The icon array must be at least as long as ext, or get throws.
                int indexof = extArray.indexOf(ext);
                icon = iconArray.get(indexof);
            } else {

                icon = "file_unknown";

                if (sendServer){
                    sendServer();
                }

            }

        }else{

            icon = "file_unknown";

        }



    }

    public String getIcon(){

        if (icon != null)
            return icon;
        else
            return "file_unknown";
    }


    private void sendServer(){
        if (ext != null && !ext.isEmpty() && mime != null && !mime.isEmpty()) {

            JSONObject json = new JSONObject();

            try{

                json.put("action", "addicon");
                json.put("ext",ext);
                json.put("mime",mime);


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

}
