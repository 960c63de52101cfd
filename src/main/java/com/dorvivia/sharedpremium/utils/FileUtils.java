/*
 * Finds storage roots for the app and checks whether the secondary one accepts writes. getSdCard
 * and getExtSdCard both take the per-app directories returned by Context.getExternalFilesDirs and
 * remove the app-specific suffix to get the volume root. getSdCard uses the first entry.
 * getExtSdCard uses the second, unless the SECONDARY_STORAGE environment variable is set.
 * extSdCardWritable builds on getExtSdCard by writing a small file at that root, while
 * getContentUri stands apart as a static helper.
 */
package com.dorvivia.sharedpremium.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.dorvivia.sharedpremium.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
    private final Context context;

    public FileUtils(Context context) {
        this.context=context;
    }

    /**
     * The content URI under which another app may open a downloaded file, through the FileProvider
     * of the manifest; an app that targets Android 7 or later may not hand out file URIs. The
     * intent that carries it must grant read access.
     */
    public static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getSdCard() {
        String sdcard=null;

        // getExternalFilesDirs needs API 19, hence the TargetApi mark; only entry 0 is kept. For
        // example, "/storage/emulated/0/Android/data/com.dorvivia.sharedpremium/files" becomes
        // "/storage/emulated/0", and an empty array leaves the result null.
        File[] filedir = context.getExternalFilesDirs(null);
        if(filedir!=null) {
            if(filedir.length>0) {
                for (int i = 0; i < filedir.length; i++) {
                    String path = filedir[i].toString().replace("/Android/data/com.dorvivia.sharedpremium/files", "");
                    if (i == 0) sdcard=path;
                }
            }
        }
        return sdcard;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getExtSdCard() {
        // The environment variable wins when present; only when it is absent is the second app
        // directory used, so a device exposing a single volume yields null.
        String extSdcard=System.getenv("SECONDARY_STORAGE");
        if (extSdcard==null) {
            File[] filedir = context.getExternalFilesDirs(null);
            if(filedir!=null) {
                if(filedir.length>0) {
                    for (int i = 0; i < filedir.length; i++) {
                        String path = filedir[i].toString().replace("/Android/data/com.dorvivia.sharedpremium/files", "");
                        if (i == 1) if (extSdcard==null) extSdcard = path;
                    }
                }
            }
        }
        return extSdcard;
    }

    public boolean extSdCardWritable() {
        boolean writable=false;
        String extSDCard = getExtSdCard();
        if(extSDCard!=null) {
            // Writing is the test itself: the file is created or overwritten at the volume root
            // with the text of a string resource and is not removed afterwards. Any IOException
            // turns into false.
            try {
                String testFileName = "4sharedPremium_Test.txt";
                String testText = context.getResources().getString(R.string.setting_generate_file);
                File root = new File(extSDCard);
                File testFile = new File(root, testFileName);
                FileWriter writer = new FileWriter(testFile);
                writer.append(testText);
                writer.flush();
                writer.close();
                writable=true;
            } catch (IOException e) {
            }
        }
        return writable;
    }
}
