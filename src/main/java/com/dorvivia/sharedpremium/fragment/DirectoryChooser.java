package com.dorvivia.sharedpremium.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder browser for the save path. It opens at the current save path; ".." goes up one folder,
 * a folder name goes into it, and OK hands the folder shown in the title to DirectoryResult.
 */
public class DirectoryChooser extends DialogFragment {
    private DirectoryResult directoryResult;
    private File currentDir;
    private final ArrayList<String> folders = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    public interface DirectoryResult {
        void onDirSelected(String dirSelected);
        void onDirCancel();
    }

    /**
     * Must be called before the dialog is shown, because the buttons call the listener without a
     * null check.
     */
    public void onResult(DirectoryResult directoryResult) {
        this.directoryResult = directoryResult;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        currentDir = new File(new SmartPreferences(getActivity()).getSavePath());

        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, folders);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder.setTitle(currentDir.getAbsolutePath());
        builder.setView(listView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                directoryResult.onDirSelected(currentDir.getAbsolutePath());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                directoryResult.onDirCancel();
            }
        });
        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = folders.get(position);
                if (name.equals("..")) {
                    currentDir = currentDir.getParentFile();
                } else {
                    currentDir = new File(currentDir, name);
                }
                dialog.setTitle(currentDir.getAbsolutePath());
                listFolders();
            }
        });
        listFolders();
        return dialog;
    }

    /**
     * Fills the list with ".." (unless at the root) and the readable sub folders of currentDir,
     * sorted by name.
     */
    private void listFolders() {
        folders.clear();
        if (currentDir.getParentFile() != null) {
            folders.add("..");
        }
        ArrayList<String> names = new ArrayList<String>();
        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && file.canRead()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        folders.addAll(names);
        adapter.notifyDataSetChanged();
    }
}
