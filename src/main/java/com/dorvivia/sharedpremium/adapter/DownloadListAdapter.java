/*
 * Binds the download list, one row per HashMap holding fileid, thumb, mime, filename, filepath and
 * size, and reads each row's current state from DownloadDB at bind time. Finished rows show size
 * info and a menu to upload, share, open with, or play audio and video. Other rows show progress
 * measured from the file's length on disk, with a button that sends resume, start or pause to
 * DownloadService. The constructor stores itself in the static MainActivity.downloadListAdapter
 * field; updateProgress rebinds one row by fileid, and reportRemove and discard_file lead to
 * deleteFile. deleteFile removes the file and the database record and, after a discard click, the
 * list row.
 */
package com.dorvivia.sharedpremium.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.MainActivity;
import com.dorvivia.sharedpremium.activity.MoviePlayer;
import com.dorvivia.sharedpremium.activity.MusicPlayer;
import com.dorvivia.sharedpremium.activity.ViewFiles;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.dm.DownloadService;
import com.dorvivia.sharedpremium.utils.FileUtils;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.MenuShare;
import com.dorvivia.sharedpremium.utils.MenuUpload;
import com.dorvivia.sharedpremium.utils.RoundedTransformation;
import com.dorvivia.sharedpremium.utils.SmartIcon;
import com.dorvivia.sharedpremium.utils.SmartPreferences;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<HashMap<String, String>> downloadList;
    private final DownloadDB downloadDB;
    private final Resources res;
    private final GlobalUtils globalUtils;
    private final Activity activity;
    /**
     * The public Downloads directory, where an unfinished download is measured and deleted when
     * the copy-file preference is on.
     */
    private final String tmpPath;
    private SmartPreferences smartPreferences;
    /**
     * Row index set by a discard click and consumed once by deleteFile to drop that row from
     * downloadList; -1 means no row is pending.
     */
    private int removePosition = -1;
    /**
     * Adapter position of the one row whose menu is open, or -1 when none is open.
     */
    private int itemselected = -1;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final TextView name;
        private final TextView infofile;
        private final ProgressBar processbar;
        private final RelativeLayout progressinfo;
        private final TextView progress_text;
        private final TextView state_text;
        private final ImageView startPause;
        private final LinearLayout layout_content;
        private final LinearLayout layout_menu;
        private final TextView discard_text;
        private final TextView view_text;
        private final TextView upload_text;
        private final TextView share_text;
        private final TextView open_with_text;
        private final TextView play_text;
        public ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            infofile = (TextView) itemView.findViewById(R.id.fileinfo);
            processbar = (ProgressBar) itemView.findViewById(R.id.processbar);
            progressinfo = (RelativeLayout) itemView.findViewById(R.id.progressinfo);
            progress_text = (TextView) itemView.findViewById(R.id.progress_text);
            state_text = (TextView) itemView.findViewById(R.id.state_text);
            startPause = (ImageView) itemView.findViewById(R.id.startPause);
            layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
            layout_menu = (LinearLayout) itemView.findViewById(R.id.layout_menu);
            discard_text = (TextView) itemView.findViewById(R.id.discard_text);
            view_text = (TextView) itemView.findViewById(R.id.view_text);
            upload_text = (TextView) itemView.findViewById(R.id.upload_text);
            share_text = (TextView) itemView.findViewById(R.id.share_text);
            open_with_text = (TextView) itemView.findViewById(R.id.open_with_text);
            play_text = (TextView) itemView.findViewById(R.id.play_text);
        }
    }

    public DownloadListAdapter(Context context, ArrayList<HashMap<String, String>> downloadList, DownloadDB downloadDB,
                               Resources res, GlobalUtils globalUtils) {
        this.context = context;
        this.downloadList = downloadList;
        this.downloadDB = downloadDB;
        this.res = res;
        this.globalUtils = globalUtils;
        this.activity = (Activity) context;
        this.smartPreferences = new SmartPreferences(context);
        this.tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // A static reference, so each new adapter replaces the one stored before it.
        MainActivity.downloadListAdapter = this;
    }

    @Override
    public DownloadListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_download_list, parent, false);
        return new DownloadListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DownloadListAdapter.ViewHolder holder, int index) {

        // Listeners below capture this position as it was at bind time; they see a new value only
        // after the row is bound again.
        final int position = holder.getAdapterPosition();
        final HashMap<String, String> map = downloadList.get(position);
        // An empty map binds nothing, so the holder keeps the views and listeners from its last
        // bind.
        if (map.size() != 0) {

            final String fileid = map.get("fileid");
            final String thumb = map.get("thumb");
            final String mime = map.get("mime");
            final String filename = map.get("filename");
            final String filepath = map.get("filepath");
            // State comes from the database on every bind rather than from the map, so a rebind
            // through updateProgress shows the latest state.
            final String state = downloadDB.getState(fileid);

            // The size entry must be present and numeric; otherwise Long.valueOf throws
            // NumberFormatException.
            final Long size = Long.valueOf(map.get("size"));

            // SmartIcon derives a drawable name from filename and mime, and getIdentifier turns it
            // into a resource id, or 0 if there is no such drawable.
            String icon = new SmartIcon(context, filename, mime, false).getIcon();
            final int iconID = context.getResources().getIdentifier(icon , "drawable", context.getPackageName());
            // file_unknown stands in for an icon name without a drawable, here and wherever resID is
            // used below (a 0 placeholder makes Picasso throw).
            final int resID = iconID != 0 ? iconID : R.drawable.file_unknown;
            holder.thumb.setImageResource(resID);
            // A thumbnail still loading for the row this holder showed before must not land here.
            Picasso.with(activity).cancelRequest(holder.thumb);

            //close menu
            holder.layout_menu.setVisibility(View.GONE);
            // Play stays hidden unless this bind shows a finished audio or video file, so a
            // recycled holder does not keep it.
            holder.play_text.setVisibility(View.GONE);
            holder.name.setText(filename);

            // Any state other than FINISHED, including null, takes the progress branch below.
            if (StringUtils.equals(state, "FINISHED")) {

                // Built once at bind, but each action below checks exists() at click time, so a
                // file removed since then gets the not-exists toast instead.
                final File filePath = new File(filepath + "/" + filename);

                // thumb must not be null; an empty thumb skips Picasso and the row keeps the mime
                // icon.
                if (!thumb.isEmpty()) {
                    // Loads the thumbnail at 54x54 with a centre crop, showing the mime icon while
                    // loading and if loading fails.
                    Picasso.with(activity)
                            .load(thumb)
                            .resize(54, 54)
                            .centerCrop()
                            .placeholder(resID)
                            .error(resID)
                            .transform(new RoundedTransformation(5, 0))
                            .into(holder.thumb);
                }

                holder.processbar.setVisibility(View.GONE);
                holder.progressinfo.setVisibility(View.GONE);
                holder.startPause.setVisibility(View.GONE);
                holder.infofile.setVisibility(View.VISIBLE);

                // The readable size comes from the size stored in the map, not from the file on
                // disk.
                holder.infofile.setText(res.getString(R.string.downloadlist_fileinfo, mime, globalUtils.readableFileSize(size)));

                holder.upload_text.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (filePath.exists()) {
                            new MenuUpload(context, filename, filepath, mime, res, globalUtils);
                        } else {
                            Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                holder.share_text.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (filePath.exists()) {
                            new MenuShare(context, fileid, filename, filepath, mime, res, resID, thumb);
                        } else {
                            Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                holder.open_with_text.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (filePath.exists()) {
                            try {
                                Uri uri = FileUtils.getContentUri(context, new File(filepath + "/" + filename));
                                String[] mimeParts = mime.split("/");
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                shareIntent.setType(mimeParts[0] + "/*");
                                // The content Uri from FileUtils carries a read grant so that the
                                // chosen app can open the file.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.downloadlist_shareto)));
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                        }
                    }
                });


                // The case-insensitive prefix check decides whether play appears; the click
                // repeats the video check to choose the player, so any other audio mime goes to
                // MusicPlayer.
                if (StringUtils.startsWithIgnoreCase(mime, "video") || StringUtils.startsWithIgnoreCase(mime, "audio")) {
                    holder.play_text.setVisibility(View.VISIBLE);
                    holder.play_text.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (StringUtils.startsWithIgnoreCase(mime, "video")) {
                                Intent intent = new Intent(context, MoviePlayer.class);
                                intent.putExtra("videoUrl", filepath + "/" + filename);
                                intent.putExtra("fileName", filename);
                                intent.putExtra("thumbUrl", thumb);
                                context.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            } else {
                                Intent intent = new Intent(context, MusicPlayer.class);
                                intent.putExtra("audioUrl", filepath + "/" + filename);
                                intent.putExtra("audioTitle", filename);
                                intent.putExtra("audioThumb", thumb);
                                context.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                            }
                        }
                    });
                }

            } else {

                holder.processbar.setVisibility(View.VISIBLE);
                holder.progressinfo.setVisibility(View.VISIBLE);
                holder.startPause.setVisibility(View.VISIBLE);
                holder.infofile.setVisibility(View.GONE);

                holder.thumb.setImageResource(resID);

                // The copy-file preference decides where a partial download is measured: tmpPath
                // when on, filepath when off.
                boolean copyFile = smartPreferences.getCopyFile();

                Long length = Long.valueOf(0);
                File file;
                // A MOVING file is measured at its destination filepath, whatever the copy-file
                // setting.
                if (StringUtils.equals(state, "MOVING")) {
                    file = new File(filepath + "/" + filename);
                } else  {
                    if (copyFile) {
                        file = new File(tmpPath + "/" + filename);
                    } else {
                        file = new File(filepath + "/" + filename);
                    }
                }

                // A file not yet on disk counts as 0 bytes, so the row shows 0 percent.
                if (file.exists()) {
                    length = file.length();
                }
                // For 512000 of 2048000 bytes the result is 25.0, and adding 0.5 before the cast
                // rounds to the nearest whole percent, here 25. The math is in double, so a size
                // of 0 does not throw: 0/0 gives NaN, which casts to 0.
                double hasil = length * 100.0 / size;
                int percen = (int) (hasil + 0.5);

                holder.processbar.setProgress(percen);
                holder.progress_text.setText(res.getString(R.string.downloadlist_progress,
                        globalUtils.readableFileSize(length), globalUtils.readableFileSize(size)));
                holder.state_text.setText(state);

                // PAUSE and FAILED show the play icon, MOVING hides the button, and every other
                // state, including DOWNLOADING, shows pause.
                if (StringUtils.equals(state, "PAUSE")) {
                    holder.startPause.setImageResource(R.drawable.ic_action_play_32);
                } else if (StringUtils.equals(state, "FAILED")) {
                    holder.startPause.setImageResource(R.drawable.ic_action_play_32);
                } else if (StringUtils.equals(state, "MOVING")) {
                    holder.startPause.setVisibility(View.GONE);
                } else {
                    holder.startPause.setImageResource(R.drawable.ic_action_pause_32);
                }

                // Acts on the state captured at bind, not a fresh database read. PAUSE sends
                // DOWNLOAD_RESUME, FAILED sends DOWNLOAD_START, DOWNLOADING sends DOWNLOAD_PAUSE,
                // and any other state does nothing.
                holder.startPause.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (StringUtils.equals(state, "PAUSE")) {
                            Intent intent = new Intent(activity, DownloadService.class);
                            intent.setAction(DownloadService.DOWNLOAD_RESUME);
                            intent.putExtra("fileid", fileid);
                            activity.startService(intent);
                        } else if (StringUtils.equals(state, "FAILED")) {
                            Intent intent = new Intent(activity, DownloadService.class);
                            intent.setAction(DownloadService.DOWNLOAD_START);
                            intent.putExtra("fileid", fileid);
                            activity.startService(intent);
                        }
                        else if (StringUtils.equals(state, "DOWNLOADING")) {
                            Intent intent = new Intent(activity, DownloadService.class);
                            intent.setAction(DownloadService.DOWNLOAD_PAUSE);
                            intent.putExtra("fileid", fileid);
                            activity.startService(intent);
                        }
                    }
                });

            }

            // Toggles this row's menu, and does nothing while the database says DOWNLOADING. Only
            // one menu stays open: opening a second row first rebinds the old one through
            // closeMenu, which hides its menu. Opening a FAILED row also toasts the failure
            // message stored in the database.
            holder.layout_content.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!StringUtils.equals(downloadDB.getState(fileid), "DOWNLOADING")) {
                        if (itemselected != -1) {
                            if (itemselected != position) {
                                closeMenu(itemselected);
                                //open menu
                                holder.layout_menu.setVisibility(View.VISIBLE);
                                itemselected = position;
                                if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                                    String msg = downloadDB.getMsg(fileid);
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                //close menu
                                holder.layout_menu.setVisibility(View.GONE);
                                itemselected = -1;
                            }
                        } else {
                            //open menu
                            holder.layout_menu.setVisibility(View.VISIBLE);
                            itemselected = position;

                            if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                                String msg = downloadDB.getMsg(fileid);
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
            });

            // The position is recorded before the dialog so that deleteFile can remove this row
            // from the list after the download is discarded.
            holder.discard_text.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removePosition = position;
                    dialog_discard(fileid, filename);
                }
            });

            holder.view_text.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ViewFiles.class);
                    intent.putExtra("fileid", fileid);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    /**
     * Rebinding hides the row's menu, because onBindViewHolder sets layout_menu to GONE; resetting
     * itemselected is left to the caller.
     */
    public void closeMenu (int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }


    /**
     * Yes hands the fileid to discard_file, and Close only dismisses; closing leaves
     * removePosition set, so the next deleteFile call still drops that row.
     */
    public void dialog_discard(final String fileid, String filename) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.downloadlist_discard_dialog, filename))
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        discard_file(fileid);
                    }
                })
                .setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void discard_file(final String fileid) {
        // An unfinished download is stopped by sending DOWNLOAD_STOP to DownloadService, while a
        // finished one is deleted here at once with an empty message prefix.
        if (!StringUtils.equals(downloadDB.getState(fileid), "FINISHED")) {
            Intent intent = new Intent(activity, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_STOP);
            intent.putExtra("fileid", fileid);
            activity.startService(intent);
        } else {
            deleteFile(fileid, "");
        }
    }

    /**
     * Rebinds the row for fileid, which re-reads its state and measures the file again; an unknown
     * fileid changes nothing.
     */
    public void updateProgress(final String fileid) {
        int index = getIndexOFValue(fileid);
        if (index != -1) notifyItemChanged(index);
    }

    /**
     * Compares against every value in each map, not only fileid, and returns the first row holding
     * any equal value, or -1 if none does.
     */
    public int getIndexOFValue(String value) {
        int i = 0;
        for (HashMap<String, String> map : downloadList) {
            if (map.containsValue(value)) return i;
            i++;
        }
        return -1;
    }

    /**
     * info is put in front of the delete result, so the toast shows both texts.
     */
    public void reportRemove(String fileid, String info) {
        deleteFile(fileid, info);
    }

    /**
     * The file name and path come from the database record, not the list map. An empty record
     * means the download is unknown, and only the not-in-list message is shown.
     */
    public void deleteFile(String fileid, String info) {
        HashMap<String, String> data = downloadDB.getDataDownload(fileid);
        String message;
        if (data.size() != 0) {
            String filename = data.get("filename");
            String filepath = data.get("filepath");

            File file;
            // With the copy-file setting, an unfinished download is still in the public Downloads
            // folder; a finished one has been copied to filepath.
            if (smartPreferences.getCopyFile() && !StringUtils.equals(downloadDB.getState(fileid), "FINISHED")) {
                file = new File(tmpPath + "/" + filename);
            } else {
                file = new File(filepath + "/" + filename);
            }

            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    message = info + res.getString(R.string.downloadlist_deletefile_success, filename) + "\n";
                } else {
                    message = info  + res.getString(R.string.downloadlist_deletefile_failed, filename) + "\n";
                }
            } else {
                message = info  + res.getString(R.string.downloadlist_deletefile_filenotfound, filename) + "\n";

            }

            // The record is removed whether the file was deleted, failed to delete, or was not
            // found.
            downloadDB.removeDownload(fileid);

            // The list row goes only when a discard click set removePosition, which is reset first
            // so the row is removed just once.
            if (removePosition > -1) {
                int position = removePosition;
                removePosition = -1;
                downloadList.remove(position);
                // Removal is not animated for the first row or when the list becomes empty;
                // notifyDataSetChanged below refreshes the list in every case.
                if (getItemCount() != 0 && position != 0) {
                    notifyItemRemoved(position);
                }
            }

            // Rebinds every row after the record and the list change; itemselected is not reset.
            notifyDataSetChanged();

        } else {
            message = info + res.getString(R.string.downloadlist_deletefile_notlist, fileid) + "\n";
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

    }

}
