/*
 * Typed access to keys in one preferences file, such as the OAuth pair, ad timer, save path, tree
 * URI and tutorial flags. Each update method stages its value on the shared editor and then calls
 * apply, which publishes the change in memory at once and writes it to disk in the background. The
 * getters read through prefs. Their fallback defaults only matter if a key was removed after the
 * constructor seeded it.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * Wraps the private "configure" preferences file. The constructor seeds a default for
 * each missing key and leaves stored values untouched.
 */
public class SmartPreferences {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * One editor serves this object's whole life. Anything staged with a put method stays pending
     * until the next putApply, even if another method calls it.
     */
    private final SharedPreferences.Editor editor;

    public SmartPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("configure", Context.MODE_PRIVATE);
        // This editor is opened on the same file name and mode as prefs, so edits applied here
        // show up in prefs.
        editor = context.getSharedPreferences("configure", Context.MODE_PRIVATE).edit();
        // On first run the ad timer starts at the current time in milliseconds.
        if (!prefs.contains("admobtime")) {
            Long timenow = System.currentTimeMillis();
            this.putLong("admobtime", timenow);
            this.putApply();
        }
        if (!prefs.contains("copyFile")) {
            this.putBoolean("copyFile", false);
            this.putApply();
        }

        if (!prefs.contains("treeUri")) {
            this.putString("treeUri", "");
            this.putApply();
        }

        // The default save path is the public Downloads directory. mkdir creates only that final
        // directory level if it is missing.
        if (!prefs.contains("savePath")) {
            File savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!savePath.exists()) {
                savePath.mkdir();
            }
            this.putString("savePath", savePath.getAbsolutePath());
            this.putApply();
        }
        if (!prefs.contains("SAFtutorial")) {
            this.putBoolean("SAFtutorial", true);
            this.putApply();
        }
        // Only oauth_token is checked. The secret is seeded together with it, so the two keys
        // appear as a pair.
        if (!prefs.contains("oauth_token")) {
            this.putString("oauth_token", "");
            this.putString("oauth_token_secret", "");
            this.putApply();
        }
        if (!prefs.contains("firstTutorial")) {
            this.putBoolean("firstTutorial", true);
            this.putApply();
        }
    }

    /**
     * The put methods only stage a value. Callers outside this class must follow them with
     * putApply or nothing is saved.
     */
    public void putString(String name, String value) {
        editor.putString(name, value);
    }

    public void putBoolean(String name, Boolean value) {
        editor.putBoolean(name, value);
    }

    public void putLong(String name, Long value) {
        editor.putLong(name, value);
    }

    public void putApply() {
        editor.apply();
    }

    /**
     * This returns "" until a login stores a token, because the constructor seeds "". null is
     * returned only if the key is absent.
     */
    public String get_oauth_token() {
        return prefs.getString("oauth_token", null);
    }

    public String get_oauth_token_secret() {
        return prefs.getString("oauth_token_secret", null);
    }

    public void update_oauth(String oauth_token, String oauth_token_secret) {
        this.putString("oauth_token", oauth_token);
        this.putString("oauth_token_secret", oauth_token_secret);
        this.putApply();
    }

    /**
     * If the key is missing, the fallback is the current time, so an elapsed-time check against it
     * would read zero.
     */
    public Long getAdmobTime() {
        Long timenow = System.currentTimeMillis();
        return prefs.getLong("admobtime", timenow);
    }

    public void updateAdmobTime() {
        Long timenow = System.currentTimeMillis();
        this.putLong("admobtime", timenow);
        this.putApply();
    }

    public boolean getCopyFile() {
        return prefs.getBoolean("copyFile", false);
    }

    public void updateCopyFile(Boolean copyFile) {
        this.putBoolean("copyFile", copyFile);
        this.putApply();
    }

    /**
     * This is normally "" until updateTreeUri is called, since the constructor seeds that value.
     * The null default applies only to a missing key.
     */
    public String getTreeUri() {
        return prefs.getString("treeUri", null);
    }

    public void updateTreeUri(String treeUri) {
        this.putString("treeUri", treeUri);
        this.putApply();
    }

    public String getSavePath() {
        // The fallback path is worked out again on every call, but it is used only when "savePath"
        // is absent.
        String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        return prefs.getString("savePath", savePath);

    }

    public void updateSavePath(String savePath) {
        this.putString("savePath", savePath);
        this.putApply();
    }

    public boolean getSAFtutorial() {
        return prefs.getBoolean("SAFtutorial", true);
    }

    public void updateSAFtutorial(Boolean saf) {
        this.putBoolean("SAFtutorial", saf);
        this.putApply();
    }

    public boolean getFirstTutorial() {
        return prefs.getBoolean("firstTutorial", true);
    }

    public void updateFirstTutorial(Boolean firstTutorial) {
        this.putBoolean("firstTutorial", firstTutorial);
        this.putApply();
    }
}
