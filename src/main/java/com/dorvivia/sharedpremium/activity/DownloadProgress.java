/*
 * Dialog showing the progress of one download, keyed by the file id given to the constructor. The
 * constructor stores the dialog in MainActivity.downloadProgress. onCreate reads the record's
 * state, path and size from DownloadDB, measures how many bytes are on disk, and sets the bar,
 * labels and buttons to match. setProgressUpdate repeats that refresh for the same id and depends
 * on the views and database that onCreate creates, so it must not run before the dialog has been
 * created. Clicks either close the dialog, send start, pause, resume or stop actions to
 * DownloadService, or open the finished file.
 */
package com.dorvivia.sharedpremium.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.dm.DownloadService;
import com.dorvivia.sharedpremium.utils.FileUtils;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadProgress extends Dialog {

    private final Context context;
    private final Activity activity;
    /**
     * The download this dialog tracks; setProgressUpdate ignores calls for any other id.
     */
    private final String fileid;
    /**
     * The public Downloads folder. When copyFile is set, an unfinished file is looked for here
     * instead of at its stored path.
     */
    private final String tmpPath;
    private Resources res;
    private DownloadDB downloadDB;
    private ProgressBar progress;
    private TextView textProgress;
    private TextView statusProgress;
    private Button pauseResume;
    private Button cancel;
    private GlobalUtils globalUtils;

    /**
     * Read once in onCreate and then used by both onCreate and setProgressUpdate, so a later
     * change to the preference is not seen by this dialog.
     */
    private boolean copyFile;

    public DownloadProgress(Context context, String fileid) {
        super(context);
        this.context = context;
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        this.activity = (Activity) context;
        this.fileid = fileid;
        this.tmpPath         = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Stores this instance in a static field, replacing any dialog stored there before.
        MainActivity.downloadProgress = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, because window features must be
        // set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress);

        res                 = context.getResources();
        downloadDB          = new DownloadDB(context);
        globalUtils         = new GlobalUtils(context);

        SmartPreferences smartPreferences = new SmartPreferences(context);
        copyFile                          = smartPreferences.getCopyFile();


        // These views are looked up once and kept in fields because setProgressUpdate updates them
        // after onCreate has finished.
        progress            = (ProgressBar) this.findViewById(R.id.progress);
        textProgress        = (TextView) this.findViewById(R.id.textProgress);
        statusProgress      = (TextView) this.findViewById(R.id.statusProgress);
        Button hide         = (Button) this.findViewById(R.id.hide);
        cancel              = (Button) this.findViewById(R.id.cancel);
        pauseResume         = (Button) this.findViewById(R.id.pauseResume);

        hide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide only closes the dialog. No action is sent to DownloadService, so the
                // download keeps its current state.
                if (DownloadProgress.this.isShowing()) {
                    dismiss();
                }
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DownloadProgress.this.isShowing()) {
                    dismiss();
                }
                // The stop request is sent after the dialog closes and carries this dialog's id as
                // the "fileid" extra.
                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(DownloadService.DOWNLOAD_STOP);
                intent.putExtra("fileid", fileid);
                context.startService(intent);

            }

        });

        pauseResume.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The action taken depends on the state stored in the database at click time, not
                // on the button's label.
                resumePause();
            }

        });

        // When there is no record for this id, the bar stays at 0 and both sizes read "0 Kb".
        if (downloadDB.check(fileid)) {
            HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
            String dataFilename              = dataFile.get("filename");
            String dataFilepath              = dataFile.get("filepath");
            // Assumes the record holds a numeric size; a null or non-numeric value makes
            // Long.valueOf throw NumberFormatException here.
            Long size                        = Long.valueOf(dataFile.get("size"));

            String state      = dataFile.get("state");
            // while moving, the file is already at its final path; otherwise it may still be in the temp folder
            File file;
            if (StringUtils.equals(state, "MOVING")) {
                file = new File(dataFilepath + "/" + dataFilename);
            } else if (copyFile) {
                file = new File(tmpPath + "/" + dataFilename);
            } else {
                file = new File(dataFilepath + "/" + dataFilename);
            }
            // Bytes on disk so far; a missing file counts as 0.
            Long finished            = 0L;
            if (file.exists()) {
                finished = file.length();
            }
            // Rounds to the nearest percent: 1023 of 2048 bytes gives 49.95 + 0.5 = 50.45, cast to
            // 50. A size of 0 makes the division NaN (nothing on disk) or Infinity, which the int
            // cast turns into 0 or Integer.MAX_VALUE.
            int percen        = (int) (((double)finished * 100 / size) + 0.5);
            progress.setProgress(percen);
            statusProgress.setText(state);

            // Finished forces 100%, because with copyFile set the measured path is tmpPath while
            // the finished file is opened from its stored path. It shows the full size on both
            // sides and leaves only the open button usable.
            if (StringUtils.equals(state, "FINISHED")) {
                progress.setProgress(100);
                pauseResume.setText(res.getString(R.string.downloadprogress_open));
                cancel.setEnabled(false);
                pauseResume.setEnabled(true);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size), globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "PAUSE")) {
                pauseResume.setText(res.getString(R.string.downloadprogress_resume));
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "FAILED")) {
                pauseResume.setText(res.getString(R.string.downloadprogress_retry));
                String msg = downloadDB.getMsg(fileid);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            } else if (StringUtils.equals(state, "MOVING")) {
                cancel.setEnabled(false);
                pauseResume.setEnabled(false);
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            } else {
                pauseResume.setText(res.getString(R.string.downloadprogress_pause));
                textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
            }
        } else {
            // The bar's maximum is set to 100 only here, the branch without a record; the percent
            // values elsewhere are also on a 0–100 scale.
            progress.setMax(100);
            progress.setProgress(0);
            textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0 Kb", "0 Kb"));
        }

    }

    /**
     * Routes a click by the stored state: FINISHED opens the file, DOWNLOADING sends pause, PAUSE
     * sends resume, and any other state sends start.
     */
    private void resumePause() {
        String state = downloadDB.getState(fileid);

        if (StringUtils.equals(state, "FINISHED")) {
            if (this.isShowing()) {
                dismiss();
            }

            // Play data comes from a separate query, and the file is expected at its stored path
            // rather than in tmpPath.
            HashMap<String, String> dataForPlay = downloadDB.getDataForPlay(fileid);
            String dataFilename                 = dataForPlay.get("filename");
            String dataThumb                    = dataForPlay.get("thumb");

            String dataFilepath                 = dataForPlay.get("filepath");
            String dataMime                     = dataForPlay.get("mime");

            // The full path is filepath and filename joined by "/", e.g. "dir" and "a.mp4" give
            // "dir/a.mp4".
            File file                    = new File(dataFilepath + "/" + dataFilename);

            if (file.exists()) {

                // The mime prefix picks the viewer, ignoring case: "video/mp4" goes to
                // MoviePlayer, "audio/mpeg" to MusicPlayer, and a null or any other mime falls
                // through to a system viewer.
                if (StringUtils.startsWithIgnoreCase(dataMime, "video")) {
                    // Both in-app players receive the local absolute path, the file name and the
                    // record's thumbnail, and then the slide animation replaces the default
                    // transition.
                    Intent intent        = new Intent(context, MoviePlayer.class);
                    intent.putExtra("videoUrl", file.getAbsolutePath());
                    intent.putExtra("fileName", dataFilename);
                    intent.putExtra("thumbUrl", dataThumb);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                } else if (StringUtils.startsWithIgnoreCase(dataMime, "audio")) {
                    Intent intent        = new Intent(context, MusicPlayer.class);
                    intent.putExtra("audioUrl", file.getAbsolutePath());
                    intent.putExtra("audioThumb", dataThumb);
                    intent.putExtra("audioTitle", dataFilename);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(FileUtils.getContentUri(context, file));
                    // NEW_TASK is set on this ACTION_VIEW intent, with read access to the file. When
                    // no app handles the file, the exception below shows a toast instead of crashing.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context,
                                res.getString(R.string.noapphandle, dataFilename),
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                // If the record says finished but nothing exists at the path, a toast names the
                // file and the path that was checked.
                Toast.makeText(context, res.getString(R.string.downloadprogress_filenotexists, dataFilename, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }


        } else if (StringUtils.equals(state, "DOWNLOADING")) {
            // Pause and resume are sent to DownloadService as intents carrying the "fileid" extra.
            // This method does not change any labels itself; they change only in onCreate or
            // setProgressUpdate.
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_PAUSE);
            intent.putExtra("fileid", fileid);
            context.startService(intent);
        } else if (StringUtils.equals(state, "PAUSE")) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_RESUME);
            intent.putExtra("fileid", fileid);
            context.startService(intent);
        } else {
            // Retry after FAILED starts the download again, as the downloads list does.
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_START);
            intent.putExtra("fileid", fileid);
            context.startService(intent);
        }
    }


    /**
     * Refreshes the views only when fid matches this dialog's id, so updates for other downloads
     * are ignored. A record missing its size, filename or path leaves the views unchanged.
     */
    public void setProgressUpdate(String fid) {
        if (StringUtils.equals(fileid, fid)) {
            HashMap<String, String> dataFile = downloadDB.getFilePathSize(fid);
            String dataFilename              = dataFile.get("filename");
            String dataFilepath              = dataFile.get("filepath");
            String datasize                  = dataFile.get("size");

            if (datasize != null && dataFilename != null && dataFilepath != null) {

                // Unlike onCreate, the size is checked for null first, but a non-numeric value
                // still throws here.
                Long parsedSize                  = Long.valueOf(datasize);
                String state                     = dataFile.get("state");
                Long size                        = 0L;
                if (parsedSize != null) {
                    size                         = parsedSize;
                }
                Long finished            = 0L;

                // Re-enables the open button, which an earlier MOVING refresh will have disabled,
                // and locks cancel.
                if (StringUtils.equals(state, "FINISHED")) {

                    progress.setProgress(100);
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(size), globalUtils.readableFileSize(size)));
                    statusProgress.setText(state);
                    pauseResume.setText(res.getString(R.string.downloadprogress_open));
                    pauseResume.setEnabled(true);
                    cancel.setEnabled(false);
                } else if (StringUtils.equals(state, "FAILED")) {

                    pauseResume.setText(res.getString(R.string.downloadprogress_retry));
                    statusProgress.setText(state);
                    // A failed download reports "0KB" done regardless of what is on disk, and
                    // shows the stored error as a toast on every such refresh.
                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, "0KB", globalUtils.readableFileSize(size)));
                    String msg = downloadDB.getMsg(fileid);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                } else if (StringUtils.equals(state, "PAUSE")) {
                    File file;
                    // Uses the same location rule as onCreate: tmpPath when copyFile is set,
                    // otherwise the stored path.
                    if (copyFile) {
                        file = new File(tmpPath + "/" + dataFilename);
                    } else {
                        file = new File(dataFilepath + "/" + dataFilename);
                    }
                    if (file.exists()) {
                        finished = file.length();
                    }

                    int percen        = (int) (((double)finished * 100 / size) + 0.5);

                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                    progress.setProgress(percen);
                    statusProgress.setText(state);
                    pauseResume.setText(res.getString(R.string.downloadprogress_resume));
                } else if (StringUtils.equals(state, "MOVING")) {
                    // While moving, the size is always measured at the final path whatever
                    // copyFile says, so the percent shows how much has arrived there.
                    File file = new File(dataFilepath + "/" + dataFilename);
                    if (file.exists()) {
                        finished = file.length();
                    }

                    int percen        = (int) (((double)finished * 100 / size) + 0.5);

                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                    progress.setProgress(percen);
                    statusProgress.setText(state);
                    pauseResume.setEnabled(false);
                    cancel.setEnabled(false);
                } else {
                    // DOWNLOADING and any unrecognised state take this branch, using the same
                    // rounding as onCreate; for example, 300 of 1200 bytes gives 25.0 + 0.5, cast
                    // to 25.
                    File file;
                    if (copyFile) {
                        file = new File(tmpPath + "/" + dataFilename);
                    } else {
                        file = new File(dataFilepath + "/" + dataFilename);
                    }
                    if (file.exists()) {
                        finished = file.length();
                    }

                    int percen        = (int) (((double)finished * 100 / size) + 0.5);

                    textProgress.setText(res.getString(R.string.downloadprogress_textprogress, globalUtils.readableFileSize(finished), globalUtils.readableFileSize(size)));
                    progress.setProgress(percen);
                    statusProgress.setText(state);
                    pauseResume.setText(res.getString(R.string.downloadprogress_pause));
                }
            }
        }
    }


}
