/*
 * Binds web search results, held as string maps, to RecyclerView rows, with Facebook native ad
 * slots mixed in. A row whose "dataType" is "adcontent" takes the next ad from the shared
 * NativeAdsManager. Every other row shows "titleNoFormatting" as the name, "unescapedUrl" as the
 * info line, an icon named by "filetype" and, when present, a thumbnail from "thumb". A tap on a
 * result row passes its URL to ValidationUrl rather than opening a screen directly.
 */
package com.dorvivia.sharedpremium.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.RoundedTransformation;
import com.dorvivia.sharedpremium.utils.ValidationUrl;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchFileAdapter extends RecyclerView.Adapter<SearchFileAdapter.ViewHolder> {
    /**
     * One map per row, with ad slots included; getItemCount is simply the list's size.
     */
    private final ArrayList<HashMap<String, String>> listitems;
    private final Context context;
    private final Resources res;
    private final GlobalUtils globalUtils;
    private final Activity activity;
    private final NativeAdsManager nativeAds;
    private final FacebookNative facebookNative;

    public SearchFileAdapter(Context context, ArrayList<HashMap<String, String>> listitems, Resources res, GlobalUtils globalUtils, NativeAdsManager nativeAds, FacebookNative facebookNative) {
        this.context = context;
        this.listitems = listitems;
        this.res = res;
        this.globalUtils = globalUtils;
        this.nativeAds = nativeAds;
        this.facebookNative = facebookNative;
        // The cast requires an Activity, whose resources and package name are used for the icon
        // lookup below.
        activity = (Activity) context;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A recycled holder may have been an ad row that hid the ripple and showed the ad
        // container, or may still be loading its last row's thumbnail, so these are reset before
        // the type is checked.
        holder.rippleview.setVisibility(View.VISIBLE);
        holder.fbads.setVisibility(View.GONE);
        Picasso.with(activity).cancelRequest(holder.thumb);

        final HashMap<String, String> map = listitems.get(position);
        String dataType = map.get("dataType");

        // The row kind is read from "dataType", not "content". A missing value is treated as a
        // result row, because StringUtils.equals does not throw on null.
        if(StringUtils.equals(dataType, "adcontent")) {
            holder.rippleview.setVisibility(View.GONE);

            if(nativeAds != null) {
                // Each bind of an ad row consumes another ad from the manager. A null ad leaves
                // both the ripple and the ad container hidden.
                NativeAd nativeAd = nativeAds.nextNativeAd();
                if(nativeAd != null) {
                    holder.fbads.setVisibility(View.VISIBLE);
                    facebookNative.setDisplay(nativeAd, holder.fbads);
                }
            }
        } else {
            final String unescapedUrl = map.get("unescapedUrl");
            String titleNoFormatting = map.get("titleNoFormatting");
            String filetype = map.get("filetype");
            String thumbnail = map.get("thumb");

            holder.name.setText(titleNoFormatting);
            holder.info.setText(unescapedUrl);

            int resID = 0;
            // A null or empty "filetype" skips the lookup and keeps resID at 0. For example, a
            // filetype naming no drawable also leaves 0, and both cases fall through to
            // file_unknown.
            if(filetype != null && !filetype.isEmpty()) {
                // "filetype" is used directly as a drawable name. A result of 0 means no match.
                resID = activity.getResources().getIdentifier(filetype, "drawable", activity.getPackageName());
                if(resID != 0) {
                    holder.thumb.setImageResource(resID);
                }
            }
            // Without a matching icon the row shows file_unknown, not the icon of the row the
            // holder showed before.
            if(resID == 0) {
                holder.thumb.setImageResource(R.drawable.file_unknown);
            }

            // Unlike "size" or "thumbnailUrl" in the file-list rows, a missing "thumb" is
            // tolerated here: null and empty both keep the icon already set.
            if(thumbnail != null) {
                if (!thumbnail.isEmpty()) {
                    // Both branches load the same image at 54 by 54 pixels, centre-cropped and
                    // rounded. They differ only in the placeholder and error image, which is the
                    // matched icon or file_unknown, so a failed load shows what the row showed
                    // before.
                    if (resID != 0) {
                        Picasso.with(activity).load(thumbnail)
                                .resize(54, 54).centerCrop().placeholder(resID).error(resID)
                                .transform(new RoundedTransformation(5, 0)).into(holder.thumb);
                    } else {
                        Picasso.with(activity).load(thumbnail)
                                .resize(54, 54).centerCrop().placeholder(R.drawable.file_unknown).error(R.drawable.file_unknown)
                                .transform(new RoundedTransformation(5, 0)).into(holder.thumb);
                    }
                }
            }

            // The listener is replaced on every bind and captures this row's unescapedUrl; what
            // the tap then does is left to ValidationUrl's addUrl and isValid.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    ValidationUrl vUrl = new ValidationUrl(context);
                    vUrl.addUrl(unescapedUrl);
                    vUrl.isValid();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Holds the five views of adapter_search_file, found once per inflated row so later binds
     * reuse them.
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
