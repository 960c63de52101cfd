/*
 * Builds the options menu from a string array plus a search action, sends each menu item to its
 * screen, and offers an exit dialog that pauses running downloads before ending the process.
 * onCreate loads the option labels, ad template, helpers and download database, and
 * onCreateOptionsMenu then turns each label into an item whose id is its array index.
 * onOptionsItemSelected and onPrepareOptionsMenu both depend on those index ids. setDisableMenu
 * flips a flag and invalidates the menu, so onPrepareOptionsMenu runs again and hides the entries.
 * The exit path runs from the dialog's exit button into exitApp.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.dm.DownloadService;
import com.dorvivia.sharedpremium.utils.FacebookNativeTemplate;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Menu extends AppCompatActivity{

    private Resources res;
    private Context context ;
    private String[] menuOption;
    private FacebookNativeTemplate facebookNativeTemplate;
    /**
     * Read only in onPrepareOptionsMenu; set through setDisableMenu so the menu is rebuilt after
     * each change.
     */
    private boolean disableMenu = false;
    private DownloadDB downloadDB;
    private GlobalUtils globalUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = Menu.this;
        res = getResources();
        menuOption = res.getStringArray(R.array.menubar);
        facebookNativeTemplate = new FacebookNativeTemplate(this);
        globalUtils = new GlobalUtils(context);
        globalUtils.setActivity(this);

        downloadDB = new DownloadDB(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids match the array indexes assigned in onCreateOptionsMenu, so the order of
        // R.array.menubar decides which screen each label opens. An id outside 0–9, such as the
        // inflated search action, starts nothing and only reaches super.
        int id = item.getItemId();
        Intent intent = null;
        switch(id){
            case 0:
                intent = new Intent(context, MainActivity.class);
                break;
            case 1:
                 // Both case 1 and case 2 open the same list screen, and the "content" extra tells
                 // it whether to list categories or file types.
                 intent = new Intent(context, CategoryList.class);
                intent.putExtra("content","category");
                break;
            case 2:
                intent = new Intent(context, CategoryList.class);
                intent.putExtra("content","filetype");
                break;
            case 3:
                intent = new Intent(context, Download.class);
                break;
            case 4:
                intent = new Intent(context, RecentList.class);
                break;
            case 5:
                intent = new Intent(context, Favorite.class);
                break;
            case 6:
                intent = new Intent(context, History.class);
                break;
            case 7:
                intent = new Intent(context, Setting.class);
                break;
            case 8:
                intent = new Intent(context, Tutorial.class);
                break;
             case 9:
                 // Exit opens a dialog instead of an intent, so intent stays null and no
                 // transition runs.
                 showExitDialog();
                 break;
        }

        if (intent!=null){
            startActivity(intent);
            // The slide animation has to follow startActivity directly so that it applies to this
            // transition.
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        }


        return super.onOptionsItemSelected(item);
    }

    //import menu resource
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);


        MenuItem menuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) menuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
               // Spaces are removed only for the length check, and the original query is what gets
               // sent. For example, "a b c" becomes "abc" (3 characters) and shows the toast,
               // while "ab cd" becomes "abcd" (4) and opens Search with "ab cd".
               String checkQuery = query.replace(" ","");
                if (checkQuery.length()>3){
                    Intent intentSearch = new Intent(context,Search.class);
                    intentSearch.putExtra("query",query);
                    startActivity(intentSearch);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }else {
                    Toast.makeText(context, res.getString(R.string.search_infalid_string),Toast.LENGTH_LONG).show();
                }

                // Returning false leaves the SearchView's own submit handling in place after the
                // search screen is started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        // Each label gets its array index as item id, in group 0 and order 0, so the items keep
        // the array order.
        for (int i =0; i<menuOption.length;i++){
            menu.add(0,i,0,menuOption[i]);
        }


        return super.onCreateOptionsMenu(menu);
    }


    /* hides the menu options when disableMenu is set,
    *  and shows icons in the overflow menu through reflection
    * */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        if (menu!=null) {
            if (disableMenu) {
                // Only ids 0–8 are hidden, so the exit item (id 9) stays reachable. All nine ids
                // must exist, which means the label array needs at least nine entries whenever the
                // menu is disabled.
                Integer[] optmenus = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                for (int i = 0; i < optmenus.length; i++) {
                    menu.findItem(optmenus[i]).setVisible(false);
                }

                MenuItem searchOpt = menu.findItem(R.id.search);
                searchOpt.setVisible(false);
            }


            // The reflective call only targets the support MenuBuilder. When the method is missing
            // or the call fails, the exception is swallowed and the overflow items just show
            // without icons.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {

                } catch (Exception e) {

                }

            }


        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void setDisableMenu(Boolean disableMenu) {
        this.disableMenu = disableMenu;
        // Invalidating makes the framework call onPrepareOptionsMenu again, which is where the
        // flag takes effect.
        this.supportInvalidateOptionsMenu();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_exit, null);
        LinearLayout rootView = (LinearLayout) view.findViewById(R.id.rootView);
        LinearLayout fbads = (LinearLayout) view.findViewById(R.id.fbads);
        TextView exitInfo = (TextView) view.findViewById(R.id.exitInfo);
        Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
        Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
        // Randomly swaps the two buttons: a result of 2 puts exit on the right and the ad action
        // on the left, and any other value does the reverse.
        int randomInt = globalUtils.randInt(1,2);
        Button exit, ads;
        switch (randomInt) {
            case 2:
                exit = buttonRight;
                ads = buttonLeft;
                break;
            default:
                exit = buttonLeft;
                ads = buttonRight;
                break;
        }

                boolean fbad = false;

                if (facebookNativeTemplate != null) {
                    // The ad layout is used only when the template returns a view. The ad button
                    // then shows the ad's call-to-action, the whole dialog root is registered for
                    // ad clicks, and the exit button is raised above the ad view so it can still
                    // be tapped.
                    View fbView = facebookNativeTemplate.getAdView(NativeAdView.Type.HEIGHT_300);
                    if (fbView != null) {
                        fbad = true;
                        fbads.setVisibility(View.VISIBLE);
                        exitInfo.setVisibility(View.GONE);
                        fbads.addView(fbView);
                        NativeAd nativeAd =  facebookNativeTemplate.getNative();
                        ads.setText(nativeAd.getAdCallToAction());
                        nativeAd.registerViewForInteraction(rootView);
                        exit.bringToFront();

                    }
                }
                if (!fbad) {
                    // With no ad loaded, the ad button is hidden and the exit info text stays
                    // visible.
                    ads.setVisibility(View.GONE);
                }



                // Only the exit button gets a listener; nothing here dismisses the dialog.
                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            exitApp();
                    }
                });


        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void exitApp(){
        ArrayList<String> progress  = downloadDB.onProgress();
        // Every download still in progress gets a pause request before the process is killed
        // below. The process dies before the service can act on it, so the paused state is stored
        // here as well.
        if (progress.size() != 0 ){

         for (int i =0; i <progress.size();i++){

             String fileid = progress.get(i);
             downloadDB.updateState("PAUSE", fileid);
             Intent intent = new Intent(this, DownloadService.class);
             intent.setAction(DownloadService.DOWNLOAD_PAUSE);
             intent.putExtra("fileid",fileid);
             startService(intent);
         }


        }

        // Sends the user to the home screen, finishes every activity in this task's affinity, then
        // kills the process. System.exit backs up killProcess.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
        this.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }




}
