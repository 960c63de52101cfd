/*
 * Shows a dialog without a title that offers to send one local file to Facebook, Messenger,
 * YouTube, Google Drive or Dropbox. The file is named by filepath and filename. All the work
 * happens in the constructor: it inflates the layout, shows the dialog, builds the file's URIs
 * once and wires a click listener on each of the five rows. An accepted click dismisses the dialog
 * and asks globalUtils whether the target app is installed. If it is, the click starts an
 * ACTION_SEND intent aimed at that app; if not, globalUtils offers to install it. The mime prefix
 * decides which rows accept the file and which wildcard type the intent carries.
 */
package com.dorvivia.sharedpremium.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class MenuUpload {

    public MenuUpload(final Context context, final String filename, final String filepath, final String mime, final Resources res, final GlobalUtils globalUtils){

        final Activity activity = (Activity) context;


        final Dialog menuDialog = new Dialog(context);

        // A window feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_upload);

        final TextView fileTitle = (TextView) menuDialog.findViewById(R.id.fileTitle);
        // The format string receives the file name as its only argument, so the title names the
        // file being shared.
        fileTitle.setText(res.getString(R.string.dialogupload_title, filename));


        final RelativeLayout contentFacebook = (RelativeLayout) menuDialog.findViewById(R.id.contentFacebook);
        final RelativeLayout contentMessenger = (RelativeLayout) menuDialog.findViewById(R.id.contentMessenger);
        final RelativeLayout contentYoutube = (RelativeLayout) menuDialog.findViewById(R.id.contentYoutube);
        final RelativeLayout contentDrive = (RelativeLayout) menuDialog.findViewById(R.id.contentDrive);
        final RelativeLayout contentDropbox = (RelativeLayout) menuDialog.findViewById(R.id.contentDropbox);

        menuDialog.show();

        final Uri fileUpload = Uri.parse("file://" + filepath + "/" + filename);
        final Uri fromFile = Uri.fromFile(new File(filepath + "/" + filename));

        contentFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Facebook takes only video and image files. The prefix test ignores case, so
                // Video/MP4 passes. Any other type, including null, shows the refusal toast and
                // leaves the dialog open so the user can pick another target.
                if (!StringUtils.startsWithIgnoreCase(mime, "video") && !StringUtils.startsWithIgnoreCase(mime, "image")) {
                    Toast.makeText(context, res.getString(R.string.viewfile_fbnotallow), Toast.LENGTH_LONG).show();
                } else {

                    if (menuDialog.isShowing()) {
                        menuDialog.dismiss();
                    }

                    if (globalUtils.isPackageInstalled("com.facebook.katana")){

                        try {

                            Intent fb = new Intent();
                            // Naming an explicit component skips the system chooser. If the
                            // installed app has no activity with this name, startActivity throws
                            // and the catch shows the error toast with the exception message.
                            fb.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                            fb.setAction(Intent.ACTION_SEND);

                            // mime is known to start with video or image at this point, so
                            // reaching the else branch means an image.
                            if (StringUtils.startsWithIgnoreCase(mime, "video"))
                                fb.setType("video/*");
                            else // image
                                fb.setType("image/*");

                            fb.putExtra(Intent.EXTRA_STREAM, fileUpload);
                            context.startActivity(fb);

                        }catch (Exception e){
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }

                    }else{

                        globalUtils.dialogInstall("com.facebook.katana", "Facebook");

                    }

                }

            }
        });


        contentMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Messenger accepts any file type, so this row closes the dialog at once without
                // checking mime.
                if (menuDialog.isShowing()){
                    menuDialog.dismiss();
                }

                if (globalUtils.isPackageInstalled("com.facebook.orca")){
                    try {

                        Intent msg = new Intent(Intent.ACTION_SEND);
                        msg.setClassName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler");
                        msg.setAction(Intent.ACTION_SEND);

                        if (StringUtils.startsWithIgnoreCase(mime, "video"))
                            msg.setType("video/*");
                        else if (StringUtils.startsWithIgnoreCase(mime, "audio"))
                            msg.setType("audio/*");
                        else if (StringUtils.startsWithIgnoreCase(mime, "image"))
                            msg.setType("image/*");
                        else
                            msg.setType("text/*");

                        msg.putExtra(Intent.EXTRA_STREAM, fromFile);
                        context.startActivity(msg);

                    }catch (Exception e){
                        Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }else{

                    globalUtils.dialogInstall("com.facebook.orca", "Messenger");

                }

            }
        });


        contentYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // YouTube accepts only video. Other types get a toast, and the dialog stays open.
                if (StringUtils.startsWithIgnoreCase(mime, "video")) {

                    if (menuDialog.isShowing()) {
                        menuDialog.dismiss();
                    }

                    if (globalUtils.isPackageInstalled("com.google.android.youtube")) {

                        try {

                            Intent yt = new Intent();
                            yt.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
                            yt.setAction(Intent.ACTION_SEND);
                            yt.setType("video/*");
                            yt.putExtra(Intent.EXTRA_STREAM, fileUpload);
                            context.startActivity(yt);

                        }catch (Exception e){
                            Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                        }



                    }else{
                        globalUtils.dialogInstall("com.google.android.youtube", "Youtube");
                    }

                }else{
                    Toast.makeText(context, res.getString(R.string.viewfile_ytnotallow), Toast.LENGTH_LONG).show();
                }


            }
        });


        contentDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }

                if (globalUtils.isPackageInstalled("com.google.android.apps.docs")) {

                    try {

                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                        builder.setType("*/*");
                        builder.setStream(fileUpload);
                        Intent drive = builder.getIntent();
                        drive.setPackage("com.google.android.apps.docs");
                        context.startActivity(drive);

                    }catch (Exception e){
                        Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }

                }else{
                    globalUtils.dialogInstall("com.google.android.apps.docs", "Google Drive");
                }

            }
        });


        contentDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }

                if (globalUtils.isPackageInstalled("com.dropbox.android")) {

                    try {

                        Intent dropbox = new Intent();
                        dropbox.setClassName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
                        dropbox.setAction(Intent.ACTION_SEND);

                        if (StringUtils.startsWithIgnoreCase(mime, "video"))
                            dropbox.setType("video/*");
                        else if (StringUtils.startsWithIgnoreCase(mime, "audio"))
                            dropbox.setType("audio/*");
                        else if (StringUtils.startsWithIgnoreCase(mime, "image"))
                            dropbox.setType("image/*");
                        else if (StringUtils.startsWithIgnoreCase(mime, "text"))
                            dropbox.setType("text/*");
                        else
                            dropbox.setType("application/*");

                        dropbox.putExtra(Intent.EXTRA_STREAM, fileUpload);
                        context.startActivity(dropbox);

                    }catch (Exception e){
                        Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }else{

                    globalUtils.dialogInstall("com.dropbox.android", "Dropbox");

                }

            }
        });

    }
}
