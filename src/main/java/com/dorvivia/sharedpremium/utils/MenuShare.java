/*
 * Builds and shows a share dialog for a downloaded file as soon as it is constructed. The
 * constructor starts an asynchronous QR-code fetch, then shows the dialog with a title and icon,
 * and sets up three rows. The rows share the file itself, share its web link, or open the QR code.
 * The QR row depends on bitmapQRCode, which the fetch callback fills in later. Until that happens,
 * tapping it only shows an in-progress toast.
 */
package com.dorvivia.sharedpremium.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.fragment.QrCode;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MenuShare {
    private final Context context;
    private final String fileid;
    private Bitmap bitmapQRCode;

    /**
     * ctx must be an Activity, and thumbnail must not be null, because it is read with isEmpty;
     * the shared file is origin_path joined with filename by a slash.
     */
    public MenuShare(final Context ctx,final String fid, final String filename,final String origin_path,final String mimeType, final Resources res,int drawicon, String thumbnail) {
        context=ctx;
        fileid=fid;
        final Activity activity = (Activity) context;
        // The fetch starts before the dialog is built, so it can run while the user reads the
        // menu.
        getQRCode();
        // The link shared by the URL row is formed from the file id alone.
        final String urlFile = "http://www.4shared.com/file/"+fileid+"/file.html";
        final Uri fromFile;
        fromFile = Uri.fromFile(new File(origin_path + "/" + filename));
        final Dialog menuDialog = new Dialog(ctx);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_share);
        TextView shareTitle = (TextView) menuDialog.findViewById(R.id.shareTitle);
        shareTitle.setText(res.getString(R.string.downloadlist_sharetitle,filename));

        final ImageView fileIcon = (ImageView) menuDialog.findViewById(R.id.fileIcon);
        fileIcon.setImageResource(drawicon);

        menuDialog.show();

        // An empty thumbnail keeps drawicon. Otherwise the image is cropped to 54 by 54 with
        // rounded corners, and drawicon is used while loading and on error.
        if (!thumbnail.isEmpty()) {
            Picasso.with(ctx)
                    .load(thumbnail)
                    .resize(54, 54)
                    .centerCrop()
                    .placeholder(drawicon)
                    .error(drawicon)
                    .transform(new RoundedTransformation(5, 0))
                    .into(fileIcon);
        }

        RelativeLayout contentFile = (RelativeLayout) menuDialog.findViewById(R.id.contentFile);
        contentFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is dismissed first, so it does not stay behind the chooser.
                    if(menuDialog.isShowing()) menuDialog.dismiss();
                    final String[] mimeParts = mimeType.split("/");
                    final Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fromFile);
                    shareIntent.setType(mimeParts[0]+"/*");
                    context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.downloadlist_shareto)));
                } catch (Exception e) {
                    Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                }
            }
        });

        RelativeLayout contentUrl = (RelativeLayout) menuDialog.findViewById(R.id.contentUrl);
        contentUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(menuDialog.isShowing()) menuDialog.dismiss();
                    final Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The link goes out as plain text, not as the file.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, urlFile);
                    context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.downloadlist_shareto)));
                } catch (Exception e) {
                    Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                }
            }
        });

        RelativeLayout contentQr = (RelativeLayout) menuDialog.findViewById(R.id.contentQr);
        contentQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap stays null until the fetch succeeds, because the callback ignores
                // null results, so a failed fetch leaves this row showing the toast.
                if(bitmapQRCode!=null) {
                        QrCode qrCode = new QrCode();
                        qrCode.setBitmap(bitmapQRCode);

                        if (qrCode != null && !qrCode.isAdded()) {
                            if(menuDialog.isShowing()) menuDialog.dismiss();
                            // The dialog fragment is shown through the fragment manager of the
                            // activity under the tag "QR Code".
                            qrCode.show(activity.getFragmentManager(), "QR Code");
                        } else {
                            Toast.makeText(context, res.getString(R.string.qrcodeinprogress), Toast.LENGTH_LONG).show();
                        }
                } else {
                    Toast.makeText(context, res.getString(R.string.qrcodeinprogress), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void getQRCode() {
        // Only a non-null bitmap is stored; errorMsg from the callback is not used.
        SmartBitmap smartBitmap = new SmartBitmap(context, "http://www.4shared.com/main/qrcode?file="+fileid,false, new SmartBitmap.onBitmapResponse() {
            @Override
            public void onBitmapComplete(Bitmap result, String errorMsg) {
                if(result!=null) {
                    bitmapQRCode=result;
                }
            }
        });
        smartBitmap.execute();
    }
}
