/*
 * Shows a dialog without a title that has a continue button and a don't-show checkbox. The
 * checkbox writes a preference through SmartPreferences. The button dismisses the dialog and calls
 * the listener given to onContinues, which must be set before the button is pressed because it is
 * called without a null check.
 */
package com.dorvivia.sharedpremium.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

public class StorageFramework extends DialogFragment {
    private ContinueListener continueListener;

    public interface ContinueListener {
        void onContinues();
    }

    public void onContinues(ContinueListener continueListener) {
        this.continueListener = continueListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the window gets its content, so it is called here on the
        // dialog the base class builds.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storageframework, container);
        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());
        final Button buttonContinue = (Button) view.findViewById(R.id.buttonContinue);
        final CheckBox dontshow = (CheckBox) view.findViewById(R.id.dontshow);

        dontshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click stores the opposite of the box: checked stores false, unchecked
                // stores true.
                if (dontshow.isChecked()) {
                    smartPreferences.updateSAFtutorial(false);
                } else {
                    smartPreferences.updateSAFtutorial(true);
                }
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                continueListener.onContinues();
            }
        });
        return view;
    }
}
