/*
 * Reads a user-supplied 4shared link and opens the screen that matches it. addUrl must be called
 * before isValid. isValid then strips a known host prefix and splits the rest on "/". The first
 * segment picks ViewFolder, ViewUsers or ViewFiles, and the second segment is passed along as the
 * id. Rejected input only produces a toast, because isValid returns nothing.
 */
package com.dorvivia.sharedpremium.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.ViewFiles;
import com.dorvivia.sharedpremium.activity.ViewFolder;
import com.dorvivia.sharedpremium.activity.ViewUsers;

import org.apache.commons.lang3.StringUtils;

public class ValidationUrl {
    private final Context context;
    /**
     * This is the same object as context, cast to Activity, so the constructor throws
     * ClassCastException when it is given a non-Activity context.
     */
    private final Activity activity;
    private String url;
    public ValidationUrl(Context context) {
        this.context = context;
        activity = (Activity) context;
    }

    public void addUrl(String url) {
        this.url = url;
    }

    /**
     * The outcome is a side effect: either a toast explaining the rejection, or one activity
     * started with a slide transition.
     */
    public void isValid() {
        String pathUrl = null;
        if (url == null) {
            Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnull), Toast.LENGTH_LONG).show();
        } else if (url.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.validurl_urlempty), Toast.LENGTH_LONG).show();
        } else {
            // prefixes are matched ignoring case, so cut them off by length
            if (StringUtils.startsWithIgnoreCase(url, "http://www.4shared.com/")) {
                pathUrl = url.substring("http://www.4shared.com/".length());
            } else if (StringUtils.startsWithIgnoreCase(url, "https://www.4shared.com/")) {
                pathUrl = url.substring("https://www.4shared.com/".length());
            } else if (StringUtils.startsWithIgnoreCase(url, "http://4shared.com/")) {
                pathUrl = url.substring("http://4shared.com/".length());
            } else if (StringUtils.startsWithIgnoreCase(url, "https://4shared.com/")) {
                pathUrl = url.substring("https://4shared.com/".length());
            } else if (StringUtils.startsWithIgnoreCase(url, "4shared.com/")) {
                // A bare host with no scheme is accepted. Any other subdomain or host falls
                // through to the "not shared" toast.
                pathUrl = url.substring("4shared.com/".length());
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnotshared, url), Toast.LENGTH_LONG).show();
            }

            if (pathUrl != null) {
                String[] segments = pathUrl.split("/");
                // "q" links are rejected before the length check, so no "q/..." path opens a
                // screen.
                if (StringUtils.equalsIgnoreCase(segments[0], "q")) {
                    Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnotdirect, url), Toast.LENGTH_LONG).show();
                } else if (segments.length < 2) {
                    Toast.makeText(context, context.getResources().getString(R.string.validurl_urlnotdirect, url), Toast.LENGTH_LONG).show();
                } else if (StringUtils.equalsIgnoreCase(segments[0], "folder") || StringUtils.equalsIgnoreCase(segments[0], "all-images") || StringUtils.equalsIgnoreCase(segments[0], "playlist") || StringUtils.equalsIgnoreCase(segments[0], "dir")) {
                    Intent intent = new Intent(context, ViewFolder.class);
                    intent.putExtra("parentId", segments[1]);
                    context.startActivity(intent);
                    // Calling this right after startActivity applies the slide animation to that
                    // transition.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else if (StringUtils.equalsIgnoreCase(segments[0], "u")) {
                    Intent intent = new Intent(context, ViewUsers.class);
                    intent.putExtra("ownerId", segments[1]);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                } else {
                    Intent intent = new Intent(context, ViewFiles.class);
                    intent.putExtra("fileid", segments[1]);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            }
        }
    }
}
