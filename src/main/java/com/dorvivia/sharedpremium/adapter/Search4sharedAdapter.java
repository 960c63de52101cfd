/*
 * Turns a list of search results, held as string maps, into RecyclerView rows, with some rows
 * holding Facebook native ads. Each bind resets the recycled row, then checks "content". The value
 * "adcontent" fills the row from the shared NativeAdsManager through FacebookNative. Any other
 * value builds a file row: name, SmartIcon drawable, optional Picasso thumbnail, and an info line
 * with the modified date in the device zone, a readable size and the hit count. A tap opens
 * ViewFiles for the row's "id", passed as "fileid".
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

public class Search4sharedAdapter extends RecyclerView.Adapter<Search4sharedAdapter.ViewHolder> {

    /**
     * One map per row; ad rows are rows too, so they count toward getItemCount.
     */
    private final ArrayList<HashMap<String, String>> listitems;
    private final Context context;
    private final GlobalUtils globalUtils;
    private final Resources res;
    private final Activity activity;
    private final NativeAdsManager nativeAds;
    private final FacebookNative facebookNative;

    public Search4sharedAdapter(Context context, ArrayList<HashMap<String, String>> listitems,
                                GlobalUtils globalUtils, Resources res, NativeAdsManager nativeAds, FacebookNative facebookNative) {
        this.context = context;
        this.listitems = listitems;
        this.globalUtils = globalUtils;
        this.res = res;
        this.nativeAds = nativeAds;
        this.facebookNative = facebookNative;
        // Starting ViewFiles and overriding the transition need an Activity, so a non-Activity
        // Context fails this cast with ClassCastException.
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
                // An ad is taken from the manager on every bind of an ad row, so the same row can
                // show a new ad after scrolling. A null ad leaves the row with nothing visible.
                NativeAd nativeAd = nativeAds.nextNativeAd();
                if(nativeAd != null) {
                    holder.fbads.setVisibility(View.VISIBLE);
                    facebookNative.setDisplay(nativeAd, holder.fbads);
                }
            }
        }else{
            final String id = map.get("id");
            String name = map.get("name"); // The name of the file
            // A missing or non-numeric "size" makes Long.valueOf throw NumberFormatException, so
            // every file row needs this key.
            Long size = Long.valueOf(map.get("size")); // The size, in bytes, of the file
            String modified = map.get("modified");
            String mimeType = map.get("mimeType"); // The MIME type of the file.
            String thumbnailUrl = map.get("thumbnailUrl");   // Thumbnail for the file if it exists.
            String hit = map.get("hits");
            // Falls back to "0" when the map has no "hits" key, so the info line always has a
            // count.
            String hits = "0";
            if (hit != null) hits = hit;

            holder.name.setText(name);
            SmartIcon smartIcon = new SmartIcon(context, name, mimeType, false);
            String icon = smartIcon.getIcon();
            // getIdentifier returns 0 when SmartIcon's name matches no drawable in this package;
            // file_unknown is then used instead.
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (resID != 0) {
                holder.thumb.setImageResource(resID);
            } else {
                // Also the thumbnail's placeholder below, where 0 makes Picasso throw.
                resID = R.drawable.file_unknown;
                holder.thumb.setImageResource(resID);
            }
            // A null thumbnailUrl is not handled here, so the key must be present. An empty value
            // skips the load and leaves the icon.
            if (!thumbnailUrl.isEmpty()) {
                // The loaded image is resized to 54 by 54 pixels, centre-cropped and rounded. The
                // row's icon is used as the placeholder and as the error image, so a failed load
                // looks like no thumbnail at all.
                Picasso.with(activity).load(thumbnailUrl)
                        .resize(54, 54).centerCrop().placeholder(resID).error(resID)
                        .transform(new RoundedTransformation(5, 0)).into(holder.thumb);
            }

            DateTimeZone defaultZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            // "HH" is the 24-hour clock, so 14:05:09 and 02:05:09 print apart.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(defaultZone);
            // Joda parses modified as an ISO 8601 instant and shifts it to the device zone. For
            // example, an instant ending in T22:30:00Z, read in a zone two hours ahead of UTC,
            // prints the next day's date with 00:30:00.
            DateTime localdatetime = new DateTime(modified, defaultZone);
            String dateoutput = formatter.print(localdatetime);
            String filesize = globalUtils.readableFileSize(size);


            holder.name.setText(name);
            // The date, size and hits fill viewfolder_fileinfo's three placeholders in that order.
            holder.info.setText(res.getString(R.string.viewfolder_fileinfo, dateoutput, filesize, hits));

            // Replaced on each bind so a recycled holder never opens the file of the row it showed
            // earlier; id is captured at bind time.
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
     * Finds the five views of adapter_search_file once per inflated row; the layout must hold
     * every id looked up here.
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
