/*
 * Puts the bitmap given to setBitmap into a padded ImageView and uses it as the whole content of
 * an alert dialog with one close button. The field is read only when the dialog is built, so a
 * later setBitmap does not change a dialog already on screen.
 */
package com.dorvivia.sharedpremium.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.dorvivia.sharedpremium.R;

/**
 * Shows the QR code image of a file link.
 */
public class QrCode extends DialogFragment {
    private Bitmap bitmap;

    /**
     * Must be called before the dialog is shown.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The padding is 16 dp converted to pixels with the screen density, for example 32 px at
        // density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        ImageView qrImage = new ImageView(getActivity());
        qrImage.setAdjustViewBounds(true);
        qrImage.setPadding(padding, padding, padding, padding);
        qrImage.setImageBitmap(bitmap);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder.setView(qrImage);
        builder.setNeutralButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
