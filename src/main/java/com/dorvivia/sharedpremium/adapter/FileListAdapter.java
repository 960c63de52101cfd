/*
 * Shows a folder's contents as RecyclerView rows built from string maps, where the "content" key
 * selects a folder, file or ad row. Folder and file rows format their "modified" time in the
 * device's default time zone and set a ripple listener that opens ViewFolder or ViewFiles with the
 * row's id; non-public folders show a Toast instead. Ad rows take the next native ad from the
 * NativeAdsManager and pass it to FacebookNative to fill the ad container while the ripple is
 * hidden. Holders are reused across all three kinds, so each bind first restores the default
 * visibility and cancels any pending thumbnail load.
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
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.ViewFiles;
import com.dorvivia.sharedpremium.activity.ViewFolder;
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

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder>{

	private final Context context;
	private final ArrayList<HashMap<String, String>> listitems;
	private final GlobalUtils globalUtils;
	private final Activity activity;
	private final Resources res;
	/**
	 * May be null; ad rows then stay in the reset state, with the ripple visible and the ad
	 * container hidden.
	 */
	private final NativeAdsManager nativeAds;
	private final FacebookNative facebookNative;
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final RippleView rippleview;
		private final ImageView thumb;
		private final TextView name, info;
		/**
		 * Container that FacebookNative fills for ad rows; it is hidden on every other row.
		 */
		private final LinearLayout fbads;

		public ViewHolder(View itemView) {
			super(itemView);

			rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
			thumb = (ImageView) itemView.findViewById(R.id.thumb);
			name = (TextView) itemView.findViewById(R.id.name);
			info = (TextView) itemView.findViewById(R.id.info);
			fbads = (LinearLayout)itemView.findViewById(R.id.fbads);
		}
	}

	public FileListAdapter(Context context, ArrayList<HashMap<String, String>> listitems, 
			GlobalUtils globalUtils, Resources res,NativeAdsManager nativeAds, FacebookNative facebookNative) {

		this.context = context;
		this.listitems = listitems;
		this.globalUtils = globalUtils;
		this.res = res;
		this.nativeAds = nativeAds;
		this.facebookNative = facebookNative;
		// The cast throws ClassCastException unless the context is an Activity, which is needed
		// for startActivity with a transition and for Picasso.
		this.activity = (Activity)context;
	}

	@Override
	public FileListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_file_list, parent, false);

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		// A recycled holder may have shown an ad row, or may still be loading its last row's
		// thumbnail: the ripple is shown, the ad container hidden and that load cancelled first.
		holder.rippleview.setVisibility(View.VISIBLE);
		holder.fbads.setVisibility(View.GONE);
		Picasso.with(activity).cancelRequest(holder.thumb);
		// The position argument is used directly here, unlike the other adapters, which read the
		// holder's adapter position.
		HashMap<String, String> map = listitems.get(position);

		String content = map.get("content");

		// folder items
		if (StringUtils.equals(content, "folder")) {
			String access = map.get("access");
			int numChildren = 0;
			int numFiles = 0;
			
			String children = map.get("numChildren");
			// A missing or empty count stays 0; any other non-numeric text makes parseInt throw
			// NumberFormatException.
			if (children != null && !children.isEmpty()) numChildren = Integer.parseInt(children);
			
			String files = map.get("numFiles");
			if (files != null && !files.isEmpty()) numFiles = Integer.parseInt(files);
			
			final String id = map.get("id");
			String name = map.get("name");
			String description = map.get("description");
			String modified = map.get("modified");

			// The JVM's default zone is used, so times print in the device's local time.
			DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
			// HH is the 24-hour field, so 14:07:09 prints as it is.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
			// Joda parses the "modified" string as ISO-8601 text and treats a null value as the
			// current instant.
			DateTime datetime = new DateTime(modified, timeZone);
			String dateoutput = formatter.print(datetime);
			
			holder.name.setText(name);
			
			// A non-empty description replaces the summary; otherwise viewfolder_listinfo is
			// formatted with the date, numChildren and numFiles, for example a folder with 3
			// subfolders and 12 files.
			if (description != null && !description.isEmpty()) {
				holder.info.setText(description);
			} else {
				holder.info.setText(res.getString(R.string.viewfolder_listinfo, dateoutput, numChildren, numFiles));
			}
			
			// A missing or empty access counts as public; any other value than "public" gets the
			// private icon and the toast.
			if (access == null || access.isEmpty()) access = "public";
			
			if (StringUtils.equals(access, "public")) {
				holder.thumb.setImageResource(R.drawable.folder_public_shared);

				holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
					public void onComplete(RippleView rippleView) {
						Intent intent = new Intent(context, ViewFolder.class);
						intent.putExtra("parentId", id);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
					}
				});
			} else {
				holder.thumb.setImageResource(R.drawable.folder_private_shared);

				holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
					public void onComplete(RippleView rippleView) {
						// Private folders are not opened; the toast shows the folder id through
						// viewfolder_isprivate.
						Toast.makeText(context, res.getString(R.string.viewfolder_isprivate, id), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		// file items
		else if (StringUtils.equals(content, "files")) {
			final String id = map.get("id");
			String name = map.get("name");
			// Long.valueOf throws NumberFormatException when "size" is missing or not a number, so
			// file rows must carry it.
			Long size = Long.valueOf(map.get("size"));
			String modified = map.get("modified");
			String mimeType = map.get("mimeType");
			String thumbnailUrl = map.get("thumbnailUrl");
			
			String hit = map.get("hits");
			String hits = "0";
			// A missing "hits" key displays as "0".
			if (hit != null) hits = hit;

			// The string from SmartIcon's getIcon is resolved as a drawable name; getIdentifier
			// gives 0 when none matches.
			String icon = new SmartIcon(context, name, mimeType, false).getIcon();

			int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

			if (resID != 0) {
				holder.thumb.setImageResource(resID);
			} else {
				// Also the thumbnail's placeholder below, where 0 makes Picasso throw.
				resID = R.drawable.file_unknown;
				holder.thumb.setImageResource(resID);
				
			}

			// Picasso loads the URL only when it is non-empty, center-crops it to 54 by 54 pixels
			// and rounds it, with resID as placeholder and error image.
			if (!thumbnailUrl.isEmpty()) {
				Picasso.with(activity)
				.load(thumbnailUrl)
				.resize(54, 54)
				.centerCrop()
				.placeholder(resID)
				.error(resID)
				.transform(new RoundedTransformation(5, 0))
				.into(holder.thumb);
			}
			
			DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
			DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
			DateTime datetime = new DateTime(modified, timeZone);
			String dateoutput = formatter.print(datetime);
			
			// The byte count becomes readable text, which fills viewfolder_fileinfo with the date
			// and hit count.
			String filesize = globalUtils.readableFileSize(size);

			holder.name.setText(name);
			holder.info.setText(res.getString(R.string.viewfolder_fileinfo, dateoutput, filesize, hits));

			holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				public void onComplete(RippleView rippleView) {
					Intent intent = new Intent(context, ViewFiles.class);
					intent.putExtra("fileid", id);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				}
			});
		}
		// ad items
		else if (StringUtils.equals(content, "adcontent")) {
			if (nativeAds != null) {
				// The manager hands out its loaded ads in turn; null means none is available, and
				// the row then keeps the reset state.
				NativeAd nativeAd = nativeAds.nextNativeAd();
				
				if (nativeAd != null) {
					holder.rippleview.setVisibility(View.GONE);
					holder.fbads.setVisibility(View.VISIBLE);
				
					// FacebookNative fills the ad container with this ad's views.
					facebookNative.setDisplay(nativeAd, holder.fbads);
				}
			}
			
		}
	}

	@Override
	public int getItemCount() {
		// The count includes ad rows, since they are entries in the same list.
		return listitems.size();
	}

}
