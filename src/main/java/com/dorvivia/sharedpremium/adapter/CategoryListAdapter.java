/*
 * Lists one of two sets of rows in a RecyclerView, chosen by the content string. When content
 * equals "category", rows show names from the parallel name and id arrays. Otherwise rows show
 * file types, each with a drawable found by name in the matching icon array. When a row's ripple
 * animation completes, ListFiles opens with extras naming either the category id or the file type
 * to list. The context passed in is cast to Activity, so it must be one.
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
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.ListFiles;
import com.andexert.library.RippleView;

import org.apache.commons.lang3.StringUtils;

public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ViewHolder> {

    private final Context context;
    private final String[] categoryname;
    private final int[] categoryid;
    private final Resources res;
    private final String content;
    private final String[] filetype;
    private final String[] filetypeicon;
    private final Activity activity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        public ViewHolder(View itemView) {
            super(itemView);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public CategoryListAdapter(Context context, String[] categoryname, int[] categoryid, Resources res, String content,
                               String[] filetype, String[] filetypeicon) {
        this.context = context;
        this.categoryname = categoryname;
        this.categoryid = categoryid;
        this.res = res;
        this.content = content;
        this.filetype = filetype;
        this.filetypeicon = filetypeicon;
        // The cast throws ClassCastException for a non-Activity context; the Activity is needed
        // for overridePendingTransition after each launch.
        this.activity = (Activity) context;
    }

    @Override
    public CategoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_category_list, parent, false);
        return new CategoryListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryListAdapter.ViewHolder holder, int position) {
        // StringUtils.equals is null-safe, so a null content takes the file-type branch, here and
        // in getItemCount.
        if (StringUtils.equals(content, "category")) {
            String catname = categoryname[position];
            // The name and id arrays are read at the same index, and getItemCount counts
            // categoryid, so categoryname must be at least as long.
            final int catid = categoryid[position];
            // Id 0 always shows "All Category", whatever name the array holds at that index.
            if (catid == 0) {
                catname = "All Category";
            }
            holder.name.setText(catname);

            // The listener is set again on every bind because holders are recycled, and each bind
            // captures the id for the row now shown.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ListFiles.class);
                    intent.putExtra("contentType", "category");
                    intent.putExtra("catId", catid);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        } else {
            final String type = filetype[position];
            String icon = filetypeicon[position];
            // getIdentifier returns 0 when no drawable of that name exists in this package, and
            // the row then falls back to file_unknown.
            int resID = context.getResources().getIdentifier(icon , "drawable", context.getPackageName());

            if (resID != 0) {
                holder.thumb.setImageResource(resID);
            } else {
                holder.thumb.setImageResource(R.drawable.file_unknown);
            }

            // Capitalises only the first letter, so "pdf" becomes "Files Pdf"; type must have at
            // least one character, since substring(0,1) throws on an empty string.
            String typeTitle = "Files " + type.substring(0,1).toUpperCase() + type.substring(1);
            holder.name.setText(typeTitle);

            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent intent = new Intent(context, ListFiles.class);
                    intent.putExtra("contentType", "filetype");
                    intent.putExtra("filetype", type);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // filetypeicon is indexed in step with filetype, so it must be at least as long as
        // filetype.
        if (StringUtils.equals(content, "category")) {
            return categoryid.length;
        } else {
            return filetype.length;
        }
    }

}
