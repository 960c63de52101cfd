/*
 * Binds a list of string maps to RecyclerView rows, where each row is either a file entry or a
 * slot for a Facebook native ad. onBindViewHolder first resets a recycled row, then picks the row
 * kind from the "content" value. An "adcontent" row takes the next ad from the shared
 * NativeAdsManager and hands it to FacebookNative. Any other row shows the file's name, an icon
 * chosen by SmartIcon, an optional Picasso thumbnail, and a line of date, size and hits. Tapping a
 * file row opens ViewFiles with the row's "id" sent as the "fileid" extra.
 */
package com.dorvivia.sharedpremium.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.ViewFiles;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.RoundedTransformation;
import com.dorvivia.sharedpremium.utils.SmartIcon;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ListFilesAdapter extends RecyclerView.Adapter<ListFilesAdapter.ViewHolder> {
    /**
     * Each map is one row, and getItemCount is the list's size, so ad slots count as rows. Which
     * keys are read depends on the row kind.
     */
    private final ArrayList<HashMap<String, String>> listitems;
    private final Context context;
    private final Resources res;
    private final GlobalUtils globalUtils;
    private final Activity activity;
    private final NativeAdsManager nativeAds;
    private final FacebookNative facebookNative;

    public ListFilesAdapter(Context context, ArrayList<HashMap<String, String>> listitems, Resources res, GlobalUtils globalUtils, NativeAdsManager nativeAds, FacebookNative facebookNative) {
        this.context = context;
        this.listitems = listitems;
        this.res = res;
        this.globalUtils = globalUtils;
        this.nativeAds = nativeAds;
        this.facebookNative = facebookNative;
        // The context must be an Activity, because it is used to start ViewFiles and set the slide
        // transition; any other Context makes this cast throw ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A recycled holder may have shown an ad row, or may still be loading its last row's
        // thumbnail: the ripple is shown, the ad container hidden and that load cancelled first.
        holder.rippleview.setVisibility(View.VISIBLE);
        holder.fbads.setVisibility(View.GONE);
        Picasso.with(activity).cancelRequest(holder.thumb);
        final HashMap<String, String> map = listitems.get(position);

        String content = map.get("content");
        if(StringUtils.equals(content, "adcontent")) {
            holder.rippleview.setVisibility(View.GONE);

            if(nativeAds != null) {
                // Each bind of an ad row asks the manager for another ad, so scrolling an ad row
                // away and back can show a different ad. A null result leaves the row blank, with
                // both the ripple and the ad container hidden.
                NativeAd nativeAd = nativeAds.nextNativeAd();
                if(nativeAd != null) {
                    holder.fbads.setVisibility(View.VISIBLE);
                    facebookNative.setDisplay(nativeAd, holder.fbads);
                }
            }
        }else{
            final String id = map.get("id");
            String name = map.get("name"); // The name of the file
            // "size" must be present and a plain decimal number; a null or non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            Long size = Long.valueOf(map.get("size")); // The size, in bytes, of the file
            String modified = map.get("modified");
            String mimeType = map.get("mimeType"); // The MIME type of the file.
            String thumbnailUrl = map.get("thumbnailUrl");   // Thumbnail for the file if it exists.
            String hit = map.get("hits");
            // A row whose map has no "hits" key shows "0" as its hit count in the info line.
            String hits = "0";
            if (hit != null) hits = hit;

            holder.name.setText(name);
            SmartIcon smartIcon = new SmartIcon(context, name, mimeType, false);
            String icon = smartIcon.getIcon();
            // The icon name from SmartIcon is looked up as a drawable in this package;
            // getIdentifier returns 0 when no drawable has that name.
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (resID != 0) {
                holder.thumb.setImageResource(resID);
            } else {
                // Also the thumbnail's placeholder below, where 0 makes Picasso throw.
                resID = R.drawable.file_unknown;
                holder.thumb.setImageResource(resID);
            }
            // thumbnailUrl must not be null. An empty string means there is no thumbnail, so the
            // icon set above stays in place.
            if (!thumbnailUrl.isEmpty()) {
                // Picasso shows resID while loading and on failure, scales the image to 54 by 54
                // pixels, crops the centre and passes it through RoundedTransformation before
                // setting it on thumb.
                Picasso.with(activity).load(thumbnailUrl)
                        .resize(54, 54).centerCrop().placeholder(resID).error(resID)
                        .transform(new RoundedTransformation(5, 0)).into(holder.thumb);
            }

            DateTimeZone defaultZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            // "HH" is the 24-hour clock, so 14:05:09 prints as it is.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(defaultZone);
            // modified is parsed by Joda as an ISO 8601 instant and carried into the device zone.
            // For example, a value ending in T13:05:09Z, read in a zone one hour ahead of UTC,
            // prints as 14:05:09 after its dd-MM-yyyy date.
            DateTime localdatetime = new DateTime(modified, defaultZone);
            String dateoutput = formatter.print(localdatetime);
            String filesize = globalUtils.readableFileSize(size);


            holder.name.setText(name);
            // The three arguments fill the format string's placeholders in the order date, size,
            // hits, so that string must use the same order.
            holder.info.setText(res.getString(R.string.viewfolder_fileinfo, dateoutput, filesize, hits));

            // The listener is set on every bind, replacing the one a recycled holder carried. The
            // captured id then belongs to the row now shown, and a tap opens that file.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(context, ViewFiles.class);
                    i.putExtra("fileid", id);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Looks up the row's five views once, when the row is inflated, so binding never searches the
     * view tree; the layout must contain all five ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;

        public ViewHolder(View itemView) {
            super(itemView);
            rippleview = itemView.findViewById(R.id.rippleview);
            thumb = itemView.findViewById(R.id.thumb);
            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            fbads = itemView.findViewById(R.id.fbads);
        }
    }
}
