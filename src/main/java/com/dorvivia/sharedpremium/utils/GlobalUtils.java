/*
 * Device, formatting and UI helpers reached through one instance: network and browser checks,
 * size, duration and file-type formatting, URL filtering, an install prompt and screen metrics.
 * setActivity must be called before isOnline and loadMetrics, because both read the activity
 * field. loadMetrics must run before getScreenHeight or getScreenWidth, since those read the
 * metrics it fills. The other methods use only the Context given to the constructor.
 */
package com.dorvivia.sharedpremium.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import com.dorvivia.sharedpremium.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class GlobalUtils {
    private final Context context;
    private Activity activity;
    private DisplayMetrics metrics;

    public GlobalUtils(Context ctx) {
        context = ctx;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isOnline() {
        // Reads connectivity through the activity, so setActivity must have been called. A null
        // active network means offline, and a network that is still connecting already counts as
        // online.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public String getUA() {
        return WebSettings.getDefaultUserAgent(context);
    }

    public String getBrowser() {
        String browser;
        // The order is the preference: the first installed package in this array is returned, or
        // null when none of them is installed.
        final String browsers[] = {"com.android.chrome", "com.android.browser", "org.mozilla.firefox", "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowsertry", "com.opera.browser", "mobi.mgeek.TunnyBrowser", "com.UCMobile.intl", "com.ksmobile.cb", "com.uc.browser.en","com.boatbrowser.free"};
        browser=null;
        for (int i = 0; i < browsers.length; i++) {
            if (isPackageInstalled(browsers[i])) {
                browser=browsers[i];
                break;
            }
        }
        return browser;
    }

    public boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line proves it is installed.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public int randInt(int min, int max) {
        Random rand = new Random();
        // Both bounds are inclusive: randInt(3, 5) calls nextInt(3), which gives 0 to 2, then adds
        // 3 for 3 to 5. When max is less than min the bound is not positive and nextInt throws
        // IllegalArgumentException.
        return rand.nextInt((max - min) + 1) + min;
    }

    public String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the whole part of log base 1024 of size, which picks the unit. For
        // example, 1536 gives 1.058, so the group is 1 and 1536 / 1024 prints "1.5 KB". The
        // pattern keeps at most one decimal and adds grouping separators.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public void dialogInstall(final String app, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.needinstall, name));
        builder.setPositiveButton(context.getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The market URI opens the store app. When no activity handles it,
                    // ActivityNotFoundException falls back to the store web page.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
                }
            }
        });
        builder.setNeutralButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard attached to the window of the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    public String FileType(String type) {
        String iconName = "file_unknown";

        // Matches category segments in the path, ignoring case; the first branch that matches
        // wins, so a path with both /audio/ and /video/ gets the audio icon. The result is a
        // drawable name, "file_unknown" when nothing matches or type is null, since
        // containsIgnoreCase returns false on null.
        if (StringUtils.containsIgnoreCase(type, "/audio/") || StringUtils.containsIgnoreCase(type, "/mp3/") || StringUtils.containsIgnoreCase(type, "/music/") ) {
            iconName = "file_audio";
        } else if (StringUtils.containsIgnoreCase(type, "/video/")) {
            iconName = "file_video";
        } else if (StringUtils.containsIgnoreCase(type, "/mobile/")) {
            iconName = "file_sis_prc_nth";
        } else if (StringUtils.containsIgnoreCase(type, "/game/")) {
            iconName = "file_exe";
        } else if (StringUtils.containsIgnoreCase(type, "/android/")) {
            iconName = "file_apk";
        } else if (StringUtils.containsIgnoreCase(type, "/photo/")) {
            iconName = "file_image";
        } else if (StringUtils.containsIgnoreCase(type, "/office/")) {
            iconName = "file_rtf_microsoftword";
        } else if (StringUtils.containsIgnoreCase(type, "/rar/")) {
            iconName = "file_archive";
        } else if (StringUtils.containsIgnoreCase(type, "/zip/")) {
            iconName = "file_archive";
        } else if (StringUtils.containsIgnoreCase(type, "/document/")) {
            iconName = "file_rtf_microsoftword";
        } else if (StringUtils.containsIgnoreCase(type, "/folder/")) {
            iconName = "folder_public_shared";
        } else if (StringUtils.containsIgnoreCase(type, "/all-images/")) {
            iconName = "file_image";
        } else if (StringUtils.containsIgnoreCase(type, "/playlist/")) {
            iconName = "folder_public_shared";
        }
        return iconName;
    }
    public String ConvertSecondToHHMMString(int seconds) {
        // UTC keeps the value a pure duration, with no local offset added. For example, 3725 gives
        // "01:02:05", but hours wrap at a day, so 90000 gives "01:00:00". Multiplying by 1000L
        // does the math in long, so large second counts do not overflow int.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss"); // HH for hour of the day (0 - 23)
        df.setTimeZone(tz);
        return df.format(new Date(seconds*1000L));
    }

    public boolean validatingURL(String url) {
        boolean valid=true;
        // A URL is rejected if it contains any of these fragments, ignoring case. A null url
        // matches none of them and is reported valid.
        final String[] urlinvalid = {"/all-images/", "/dir/", "/folder/", "search.4shared.com/", "help.4shared.com/", "blog.4shared.com/", "sampleuser.example/", "/developer/","premium.jsp"};
        for (String invalids : urlinvalid) {
            if (StringUtils.containsIgnoreCase(url, invalids)) {
                valid=false;
                break;
            }
        }
        return valid;
    }

    public void loadMetrics() {
        metrics = new DisplayMetrics();
        // Fills the metrics from the default display of the activity; the screen getters below are
        // valid only after this has run.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public int getScreenHeight() {
        return metrics.heightPixels;
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public Bitmap getBitmapSmule() {
        // Decodes the bundled drawable anew on every call, so a caller that shows it repeatedly
        // should keep the returned bitmap.
        return BitmapFactory.decodeResource(context.getResources(),R.drawable.videosmule);
    }

    public String getTitleSmule() {
        return "Smule Downloader";
    }

    public String getDescSmule() {
        return "Smule Downloader is best app smule client for download karaoke\n" +
                "No need Login, Support Pause Resume Download, Upload Video to Facebook and Youtube, and many more";
    }
}
