/*
 * Wraps a cancellable spinner ProgressDialog tied to an activity. Callers set its message and show
 * or hide it without showing it twice or dismissing it while it is hidden.
 */
package com.dorvivia.sharedpremium.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressInfo {

    private final Activity activity;
    private ProgressDialog dialog;

    public ProgressInfo(Context context){

        activity = (Activity) context;
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

    }


    public void setMsg(String msg){
        dialog.setMessage(msg);
    }



    public void diss(){

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

    }

    public void showing(){

        // Not shown once the activity is finishing.
        if(dialog != null && !dialog.isShowing() && !activity.isFinishing())
            dialog.show();

    }

}
