/*
 * Builds an alert dialog titled with the app name that shows the caller's message and offers two
 * buttons. Install builds the store URL from packageName and starts an ACTION_VIEW intent for it.
 * Close dismisses the dialog. The values from setData are read when the dialog is created and when
 * the install button is tapped.
 */
package com.dorvivia.sharedpremium.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;

/**
 * Update notice. Shows the message from the server; install opens the store page of the app.
 */
public class UpdateApp extends DialogFragment {
    private String msg;
    private String packageName;

    /**
     * Must be called before the dialog is shown.
     */
    public void setData(String msg, String packageName) {
        this.msg = msg;
        this.packageName = packageName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is final so that the anonymous install listener can read it for the toast text.
        final Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder.setTitle(res.getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The store URL is built at tap time, so it uses whatever packageName holds when
                // the button is pressed.
                String storeUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), res.getString(R.string.noapphandle, storeUrl), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
