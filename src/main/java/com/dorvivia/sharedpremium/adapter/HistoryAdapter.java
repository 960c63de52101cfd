/*
 * Lists recently viewed folders and files from maps of strings, with native ad rows mixed in. A
 * map with any "content" value is an ad row: the ripple is hidden and, if the manager has an ad,
 * FacebookNative fills the ad container. Other rows use the "type" key to pick a folder or file
 * layout, whose ripple opens ViewFolder with "parentId" or ViewFiles with "fileid". Holders move
 * between ad and item rows, so each bind restores the default visibility and cancels the pending
 * thumbnail load first.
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
import com.dorvivia.sharedpremium.activity.ViewFolder;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.RoundedTransformation;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder>{

	private final Context context;
	private final ArrayList<HashMap<String, String>> list;
	private final Activity activity;
	/**
	 * May be null; ad rows then show neither the ripple nor an ad.
	 */
	private final NativeAdsManager fbManager;
	private final FacebookNative facebookNative;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final RippleView rippleview;
		private final ImageView thumb;
		private final TextView name, info;
		private final LinearLayout fbads;

		public ViewHolder(View itemView) {
			super(itemView);

			rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
			thumb = (ImageView) itemView.findViewById(R.id.thumb);
			name = (TextView) itemView.findViewById(R.id.name);
			info = (TextView) itemView.findViewById(R.id.info);
			fbads = (LinearLayout) itemView.findViewById(R.id.fbads);
		}
	}

	public HistoryAdapter(Context context, ArrayList<HashMap<String, String>> list, NativeAdsManager fbManager, FacebookNative facebookNative) {

		this.context = context;
		this.list = list;
		this.fbManager = fbManager;
		this.facebookNative = facebookNative;
		// The cast throws ClassCastException unless the context is an Activity.
		this.activity = (Activity)context;
	}

	@Override
	public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_history, parent, false);

		return new HistoryAdapter.ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int index) {
		// The holder's adapter position is read instead of the index argument.
		final int position = holder.getAdapterPosition();
		
		// A recycled holder may have shown an ad row, or may still be loading its last row's
		// thumbnail: the ripple is shown, the ad container hidden and that load cancelled first.
		holder.rippleview.setVisibility(View.VISIBLE);
		holder.fbads.setVisibility(View.GONE);
		Picasso.with(activity).cancelRequest(holder.thumb);
		HashMap<String, String> map = list.get(position);

		String ads = map.get("content");
		
		// Any non-null "content" marks an ad row; the ripple is hidden before an ad is known, so
		// when no ad arrives both the ripple and the ad container stay hidden.
		if (ads != null) {
			holder.rippleview.setVisibility(View.GONE);
			
			// facebook native ads
			if (fbManager != null) {
				NativeAd nativeAd = fbManager.nextNativeAd();
				
				if (nativeAd != null) {
					holder.fbads.setVisibility(View.VISIBLE);

					facebookNative.setDisplay(nativeAd, holder.fbads);
				}
			}
		} else {
			final String fileid = map.get("fileid");
			String type = map.get("type");
			String name = map.get("name");
			String thumb = map.get("thumb");
			String info = map.get("info");
			String icon = map.get("icon");

			// folder shared
			if (StringUtils.equals(type, "folder")) {
				holder.thumb.setImageResource(R.drawable.folder_public_shared);

				// Only a folder with exactly this name shows its fileid after the name, separated
				// by a space.
				if (StringUtils.equals(name, "My 4shared")) {
					holder.name.setText(name+" "+fileid);
				} else {
					holder.name.setText(name);
				}

				holder.info.setText(info);

				holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
					public void onComplete(RippleView rippleView) {
						Intent intent = new Intent(context, ViewFolder.class);
						intent.putExtra("parentId", fileid);
						context.startActivity(intent);
						activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
					}
				});
			}
			// file shared
			else if (StringUtils.equals(type, "file")) {

				// The "icon" value is resolved as a drawable name; 0 means no match.
				int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

				if (resID != 0) {
					holder.thumb.setImageResource(resID);
				} else {
					// Also the thumbnail's placeholder below, where 0 makes Picasso throw.
					resID = R.drawable.file_unknown;
					holder.thumb.setImageResource(resID);

				}

				// An empty thumb keeps the icon; otherwise Picasso center-crops and rounds the
				// image to 54 by 54 pixels, falling back to resID while loading and on error.
				if (!thumb.isEmpty()) {
					Picasso.with(activity)
					.load(thumb)
					.resize(54, 54)
					.centerCrop()
					.placeholder(resID)
					.error(resID)
					.transform(new RoundedTransformation(5, 0))
					.into(holder.thumb);
				}

				holder.name.setText(name);

				holder.info.setText(info);

				holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
					public void onComplete(RippleView rippleView) {
						Intent intent = new Intent(context, ViewFiles.class);
						intent.putExtra("fileid", fileid);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
					}
				});
			}
		}
		
	}

	@Override
	public int getItemCount() {
		// Ad rows are counted along with history entries.
		return list.size();
	}

}
