/*
 * Binds saved favorite entries, each a map of strings, to RecyclerView rows and lets the user open
 * or delete them. onBindViewHolder reads the row's "type" key to choose a folder, file or user
 * layout. Each layout has its own icon, an optional Picasso thumbnail and a ripple listener that
 * starts a different activity with the row's "fileid" under a different extra key. The remove icon
 * leads to dialogRemove, which deletes the entry from FavoriteDB and from the same list
 * getItemCount reads, so the list given to the constructor is shared, mutable backing data.
 */
package com.dorvivia.sharedpremium.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.ViewFiles;
import com.dorvivia.sharedpremium.activity.ViewFolder;
import com.dorvivia.sharedpremium.activity.ViewUsers;
import com.dorvivia.sharedpremium.db.FavoriteDB;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder>{

	private final Context context;
	/**
	 * Each map is read for the keys "fileid", "type", "name", "thumb", "info" and "icon";
	 * dialogRemove removes entries from this list in place.
	 */
	private final ArrayList<HashMap<String, String>> list;
	/**
	 * dialogRemove deletes from this store by fileid.
	 */
	private final FavoriteDB favoriteDB;
	private final GlobalUtils globalUtils;
	private final Activity activity;
	private final Resources res;

	/**
	 * Holds the five views of R.layout.adapter_favorite, found once when the holder is created, so
	 * binding does not search the view tree again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final RippleView rippleview;
		private final ImageView thumb, remove;
		private final TextView name, info;

		public ViewHolder(View itemView) {
			super(itemView);

			rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
			thumb = (ImageView) itemView.findViewById(R.id.thumb);
			name = (TextView) itemView.findViewById(R.id.name);
			info = (TextView) itemView.findViewById(R.id.info);
			remove = (ImageView) itemView.findViewById(R.id.remove);
		}
	}

	public FavoriteAdapter(Context context, ArrayList<HashMap<String, String>> list, FavoriteDB favoriteDB, 
			GlobalUtils globalUtils, Resources res) {

		this.context = context;
		this.list = list;
		this.favoriteDB = favoriteDB;
		this.globalUtils = globalUtils;
		this.res = res;
		// The cast throws ClassCastException unless the context is an Activity; the activity is
		// needed for overridePendingTransition and as the Picasso context.
		this.activity = (Activity)context;
	}

	@Override
	public FavoriteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false);

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final FavoriteAdapter.ViewHolder holder, int index) {
		// The holder's current adapter position is used instead of the index argument; this same
		// value is captured by the remove listener below.
		final int position = holder.getAdapterPosition();
		// A recycled holder may still be loading its last row's thumbnail, which must not land here.
		Picasso.with(activity).cancelRequest(holder.thumb);

		final HashMap<String, String> map = list.get(position);

		final String fileid = map.get("fileid");
		String type = map.get("type");
		final String name = map.get("name");
		String thumb = map.get("thumb");
		String info = map.get("info");
		String icon = map.get("icon");

		// folder shared
		if (StringUtils.equals(type, "folder")) {
			holder.thumb.setImageResource(R.drawable.folder_public_shared);

			// Only a folder with exactly this name shows its fileid too, as the name, a space and
			// the id, for example the name followed by " 123".
			if (StringUtils.equals(name, "My 4shared")) {
				holder.name.setText(name+" "+fileid);
			} else {
				holder.name.setText(name);
			}

			holder.info.setText(info);

			holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				public void onComplete(RippleView rippleView) {
					// Folder rows pass their fileid as "parentId", the extra that ViewFolder is
					// started with here.
					Intent intent = new Intent(context, ViewFolder.class);
					intent.putExtra("parentId", fileid);
					context.startActivity(intent);
					activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				}
			});
		}
		// file shared
		else if (StringUtils.equals(type, "file")) {

			// The "icon" value is treated as a drawable resource name; getIdentifier returns 0
			// when no drawable has that name.
			int resID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

			if (resID != 0) {
				holder.thumb.setImageResource(resID);
			} else {
				// Also the thumbnail's placeholder below, where 0 makes Picasso throw.
				resID = R.drawable.file_unknown;
				holder.thumb.setImageResource(resID);
				
			}

			// An empty thumb keeps the icon set above; otherwise Picasso loads the URL, resizes
			// and center-crops it to 54 by 54 pixels, rounds it, and shows resID while loading and
			// on error.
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
					Intent it = new Intent(context, ViewFiles.class);
					// File rows open ViewFiles with the id under "fileid".
					it.putExtra("fileid", fileid);
					activity.startActivity(it);
					activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				}
			});
		}
		// user shared
		else if (StringUtils.equals(type, "user")) {
			// The person icon is set first, so it stays when thumb is empty or fails to load.
			holder.thumb.setImageResource(R.drawable.ic_action_person);

			if (!thumb.isEmpty()) {
				Picasso.with(activity)
				.load(thumb)
				.resize(54, 54)
				.centerCrop()
				.placeholder(R.drawable.ic_action_person)
				.error(R.drawable.ic_action_person)
				.transform(new RoundedTransformation(5, 0))
				.into(holder.thumb);
			}

			holder.name.setText(name);
			holder.info.setText(info);

			holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				public void onComplete(RippleView rippleView) {
					Intent intent = new Intent(context, ViewUsers.class);
					// User rows send their fileid as "ownerId".
					intent.putExtra("ownerId", fileid);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
				}
			});
		}

		// The remove button is wired on every row whatever its type, using the fileid, name and
		// position captured in this bind; a type other than the three above changes no other view,
		// so the holder keeps what it showed before.
		holder.remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialogRemove(fileid, name, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		// The count comes from the shared list, so a removal shows once the adapter is notified.
		return list.size();
	}

	/**
	 * Builds a dialog whose message is R.string.favorite_remove formatted with the entry's name;
	 * only the positive button changes any data.
	 */
	private void dialogRemove(final String fileid, final String name, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

		builder.setMessage(res.getString(R.string.favorite_remove, name));

		builder.setPositiveButton(res.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				// The entry is deleted from the database first, then from the in-memory list at
				// the position captured when the row was bound.
				favoriteDB.delete(fileid);

				list.remove(position);
				// notifyItemRemoved runs only when rows remain and the removed row was not the
				// first; removing index 0 of three skips it. notifyDataSetChanged then rebinds
				// every row in all cases, which also refreshes the positions other rows' listeners
				// capture.
				if (getItemCount() != 0 && position != 0) notifyItemRemoved(position);
				notifyDataSetChanged();
			}
		});
		builder.setNeutralButton(res.getString(R.string.close),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close only dismisses; nothing is deleted.
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
