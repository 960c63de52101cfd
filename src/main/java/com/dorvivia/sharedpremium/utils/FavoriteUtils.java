/*
 * Adds an item to the favorites database after the user confirms it in a dialog. addData must be
 * called first, because isExists and showAdd read the item fields it stores. isExists both checks
 * for the item and refreshes a stored copy. showAdd relies on it to choose between adding the item
 * and reporting that it is already saved.
 */
package com.dorvivia.sharedpremium.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.FavoriteDB;

public class FavoriteUtils {
    private String id, type, name, thumb, info, icon;
    private final Context context;
    private final Resources res;
    private final Activity activity;
    private final FavoriteDB favoriteDB;
    private final AlertDialog.Builder builder;

    public FavoriteUtils(Context context) {
        this.context = context;
        // The context must be an Activity, or this cast throws; the activity is used to skip
        // showing the dialog while it is finishing.
        this.activity = (Activity) context;
        this.res = context.getResources();
        this.favoriteDB = new FavoriteDB(context);
        this.builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
    }

    public void addData(String id, String type, String name, String thumb, String info, String icon) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.thumb = thumb;
        this.info = info;
        this.icon = icon;
    }

    public boolean isExists() {
        boolean status = false;
        // An item that exists by id and type is overwritten with the current fields; a failed
        // update shows a toast but still returns true.
        if (favoriteDB.check(id, type)) {
            if (!favoriteDB.update(id, type, name, thumb, info, icon)) {
                Toast.makeText(context, res.getString(R.string.favorite_updateerror, name, favoriteDB.getError()), Toast.LENGTH_LONG).show();
            }
            status = true;
        }
        return status;
    }

    public void showAdd() {
        // The builder is kept across calls, so each showAdd replaces the message and buttons set
        // by the one before.
        builder.setMessage(res.getString(R.string.favorite_notifadd, name));
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The check runs when Yes is pressed, not when the dialog opens, so an item saved
                // in the meantime is updated instead of added twice.
                if (!isExists()) {
                    if (favoriteDB.add(id, type, name, thumb, info, icon)) {
                        Toast.makeText(context, res.getString(R.string.favorite_addsuccess, name), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, res.getString(R.string.favorite_adderror, name, favoriteDB.getError()), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, res.getString(R.string.favorite_ready, name), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        if (!activity.isFinishing()) {
            alert.show();
        }
    }
}
