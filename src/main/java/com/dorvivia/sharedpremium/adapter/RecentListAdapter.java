/*
 * Binds rows of recently seen files, held as string maps, to a RecyclerView, with some rows
 * reserved for Facebook native ads. It does no formatting of its own: each file row's map already
 * carries its icon's drawable name, its thumbnail URL and its finished info text. Ad rows are
 * marked by a "content" of "ads" and are filled from the shared NativeAdsManager. Tapping a file
 * row opens ViewFiles with the row's "fileid".
 */
package com.dorvivia.sharedpremium.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.RoundedTransformation;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RecentListAdapter extends RecyclerView.Adapter<RecentListAdapter.ViewHolder> {
    private final ArrayList<HashMap<String, String>> list;
    private final Context context;
    private final Activity activity;
    private final NativeAdsManager nativeAds;
    private final FacebookNative facebookNative;

    public RecentListAdapter(Context context, ArrayList<HashMap<String, String>> list, NativeAdsManager nativeAds, FacebookNative facebookNative) {
        this.context = context;
        this.list = list;
        this.nativeAds = nativeAds;
        this.facebookNative = facebookNative;
        // A Context that is not an Activity makes this cast throw; the Activity is needed for
        // startActivity and the slide transition.
        activity = (Activity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recent_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int index) {
        // The parameter index is not read; the position comes from the holder.
        final int position = holder.getAdapterPosition();
        // A recycled holder may have shown an ad row, or may still be loading its last row's
        // thumbnail: the ripple is shown, the ad container hidden and that load cancelled first.
        holder.rippleview.setVisibility(View.VISIBLE);
        holder.fbads.setVisibility(View.GONE);
        Picasso.with(activity).cancelRequest(holder.thumb);
        HashMap<String, String> map = list.get(position);
        String content = map.get("content");

        // Only the exact value "ads" marks an ad row. StringUtils.equals treats a missing
        // "content" as a file row instead of throwing.
        if(StringUtils.equals(content, "ads")) {
            holder.rippleview.setVisibility(View.GONE);

            if(nativeAds != null) {
                // Every bind of an ad row takes another ad from the manager. If the manager
                // returns null, the row stays blank, with both the ripple and the ad container
                // gone.
                NativeAd nativeAd = nativeAds.nextNativeAd();
                if(nativeAd != null) {
                    holder.fbads.setVisibility(View.VISIBLE);
                    facebookNative.setDisplay(nativeAd, holder.fbads);
                }
            }
        }else{
            final String fileid = map.get("fileid");
            String name = map.get("name");
            String thumb = map.get("thumb");
            String info = map.get("info");
            String icon = map.get("icon");

            // icon is a drawable name stored in the map. getIdentifier returns 0 for a name with
            // no matching drawable, and that row then falls back to file_unknown.
            int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (resID != 0) {
                holder.thumb.setImageResource(resID);
            } else {
                // Also the thumbnail's placeholder below, where 0 makes Picasso throw.
                resID = R.drawable.file_unknown;
                holder.thumb.setImageResource(resID);
            }
            // thumb must not be null; an empty string keeps the icon. Otherwise Picasso loads the
            // image at 54 by 54 pixels, centre-cropped and rounded, showing the icon while loading
            // or on error.
            if (!thumb.isEmpty()) {
                Picasso.with(activity).load(thumb)
                        .resize(54, 54).centerCrop().placeholder(resID).error(resID)
                        .transform(new RoundedTransformation(5, 0)).into(holder.thumb);
            }

            holder.name.setText(name);
            // info is shown exactly as stored; no date or size formatting happens here.
            holder.info.setText(info);

            // Setting the listener on every bind drops a recycled holder's old listener, so the
            // captured fileid always matches the row now shown.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(context, ViewFiles.class);
                    i.putExtra("fileid", fileid);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the five views of adapter_recent_list when a row is inflated; each id must exist in
     * that layout.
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
