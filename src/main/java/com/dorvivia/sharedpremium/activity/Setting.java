/*
 * Lets the user view app details and choose the folder used as the save path, which is stored
 * through SmartPreferences. When online, onCreate fills the about texts and wires a browse button.
 * The button picks a DirectoryChooser dialog, a StorageFramework tutorial dialog or the system
 * document-tree picker, depending on API level, whether an external SD card is present and
 * writable, and a tutorial preference. A choice comes back through onDirSelected or onDirCancel
 * from the chooser, or through onActivityResult from the picker. Each path that accepts a folder
 * updates the preference, the savePath field and the pathsave label together. Offline, the noinet
 * panel is shown and none of this is wired.
 */
package com.dorvivia.sharedpremium.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.fragment.DirectoryChooser;
import com.dorvivia.sharedpremium.fragment.StorageFramework;
import com.dorvivia.sharedpremium.utils.FileUtils;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import org.apache.commons.lang3.StringUtils;

public class Setting extends Menu implements DirectoryChooser.DirectoryResult {
    private Setting context;
    private Resources res;
    /**
     * Mirrors the stored preference and the pathsave text; every update below writes all three.
     */
    private String savePath;
    private TextView pathsave;
    /**
     * Created only on the online path, with this activity registered as its result callback.
     */
    private DirectoryChooser directoryChooser;
    private StorageFramework storageFramework;
    private FileUtils fileUtils;
    private SmartPreferences smartPreferences;
    private GlobalUtils globalUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context=this;
        res=getResources();
        globalUtils=new GlobalUtils(context);
        globalUtils.setActivity(this);
        smartPreferences=new SmartPreferences(context);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.setting_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        //layout
        LinearLayout noinet=(LinearLayout)findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        LinearLayout dirchooserLayout=(LinearLayout)findViewById(R.id.dirchooserLayout);
        View line=findViewById(R.id.line);
        final LinearLayout aboutLayout=(LinearLayout)findViewById(R.id.aboutLayout);
        //admob
        LinearLayout adView = (LinearLayout)findViewById(R.id.adView);
        //about layout
        TextView aboutTitle=(TextView)findViewById(R.id.aboutTitle);
        TextView packageName=(TextView)findViewById(R.id.packageName);
        TextView appVersion=(TextView)findViewById(R.id.appVersion);
        TextView appWebsite=(TextView)findViewById(R.id.appWebsite);
        TextView appDesc=(TextView)findViewById(R.id.appDesc);
        TextView openSource=(TextView)findViewById(R.id.openSource);
        pathsave=(TextView)findViewById(R.id.pathsave);
        pathsave.setTypeface(null,Typeface.ITALIC);
        //storage framework
        storageFramework=new StorageFramework();
        fileUtils=new FileUtils(this);
        //ripple
        RippleView ripple_buttonChange=(RippleView)findViewById(R.id.ripple_buttonChange);
        // Offline leaves savePath unset and gives the about texts and browse button no content or
        // listeners.
        if(!globalUtils.isOnline()){
            noinet.setVisibility(View.VISIBLE);
        }else{
            //create google ads
            GoogleLibs googleLibs=MainActivity.googleLibs;
            // Ads are skipped if MainActivity has not set up googleLibs.
            if(googleLibs!=null && this!=null){
                googleLibs.setActivity(this);
                googleLibs.googleadmob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            // Shows the stored path at once; it changes only through onDirSelected or
            // onActivityResult.
            savePath=smartPreferences.getSavePath();
            pathsave.setText(savePath);
            //directory chooser
            directoryChooser=new DirectoryChooser();
            directoryChooser.onResult(this);
            // These defaults are shown if the package lookup fails: version "0" and an empty
            // package name.
            String version="0";
            String pkgName="";
            try{
                PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(),0);
                version=pInfo.versionName;
                pkgName=pInfo.packageName;
            }catch (PackageManager.NameNotFoundException e){}
            // Final copy so that the click listener below can capture it.
            final String pkgNm=pkgName;
            //set text
            aboutTitle.setText(res.getString(R.string.setting_abouttitle,res.getString(R.string.app_name)));
            packageName.setText(res.getString(R.string.setting_packagename,pkgName));
            packageName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                try{
                    // Tries the Play Store app's market scheme first. If no app handles it, the
                    // catch opens the same details page over https in a browser.
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkgNm));
                    startActivity(intent);
                }catch (ActivityNotFoundException e1){
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+pkgNm));
                    startActivity(intent);
                }
                }
            });
            appVersion.setText(res.getString(R.string.setting_appversion,version));
            appWebsite.setText(res.getString(R.string.setting_website,"http://www.appsite.example"));
            appWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                try{
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example"));
                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    // With no app to handle the link, a toast names the address instead of letting
                    // the exception escape.
                    Toast.makeText(context,res.getString(R.string.noapphandle,"http://www.appsite.example"),Toast.LENGTH_LONG).show();
                }
                }
            });
            // LinkMovementMethod makes the links inside the HTML description tappable.
            appDesc.setMovementMethod(LinkMovementMethod.getInstance());
            appDesc.setText(Html.fromHtml(res.getString(R.string.setting_desc,res.getString(R.string.app_name))));
            // openSource keeps its text from the layout; only link handling is added here.
            openSource.setMovementMethod(LinkMovementMethod.getInstance());
            //button browse
            if(ripple_buttonChange!=null){
                ripple_buttonChange.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        // Below KitKat, or with no external SD card, the plain DirectoryChooser is
                        // used. On KitKat and later with a card present, writability decides
                        // between the chooser and the system tree picker.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                            //has external SD Card
                            if(fileUtils.getExtSdCard()!=null){
                                //is writable
                                if(fileUtils.extSdCardWritable()){
                                    // The isAdded check keeps repeated taps from showing the same
                                    // dialog fragment twice.
                                    if(!directoryChooser.isAdded()){
                                        directoryChooser.show(getFragmentManager(),"Directory Chooser");
                                    }
                                }else{
                                    //SAF Tutorial
                                    if(smartPreferences.getSAFtutorial()){
                                        if(storageFramework!=null && !storageFramework.isAdded()){
                                            storageFramework.show(getFragmentManager(),"Storage Framework");
                                            storageFramework.onContinues(new StorageFramework.ContinueListener() {
                                                @Override
                                                public void onContinues() {
                                                    try{
                                                        // If the document-tree picker cannot be started, the
                                                        // catch falls back to the DirectoryChooser. This
                                                        // happens, for example, on KitKat, where that action
                                                        // does not exist yet.
                                                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        // 42 is the request code; the picker's reply arrives
                                                        // in onActivityResult.
                                                        startActivityForResult(i,42);
                                                    }catch (Exception e){
                                                        //directory chooser
                                                        if(!directoryChooser.isAdded()){
                                                            directoryChooser.show(getFragmentManager(),"Directory Chooser");
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }else{
                                        //directory chooser
                                        try{
                                            // With the tutorial preference off, the tree picker
                                            // opens directly, with the same fallback.
                                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                            startActivityForResult(i,42);
                                        }catch (Exception e){
                                            //directory chooser
                                            if(!directoryChooser.isAdded()){
                                                directoryChooser.show(getFragmentManager(),"Directory Chooser");
                                            }
                                        }
                                    }
                                }
                            }else{
                                if(!directoryChooser.isAdded()){
                                    directoryChooser.show(getFragmentManager(),"Directory Chooser");
                                }
                            }
                        }else{
                            //directory chooser
                            if(!directoryChooser.isAdded()){
                                directoryChooser.show(getFragmentManager(),"Directory Chooser");
                            }
                        }
                    }
                });
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only RESULT_OK is handled; a cancelled picker leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = resultData.getData();
            // The decoded tree URI is split on colons. For one ending in
            // tree/primary:Download/Music, parts[1] ends in tree/primary and parts[2] is
            // Download/Music. Picking the volume root, which ends in tree/primary:, yields only
            // two parts because split drops the trailing empty string.
            String decodedUri = Uri.decode(uri.toString());
                String[] parts = decodedUri.split(":");
                int size=parts.length;
                // This test runs before the externalstorage one because a primary-storage URI
                // contains that authority too. A primary pick stores the tree Uri and clears the
                // copy flag.
                if(StringUtils.containsIgnoreCase(parts[1],"primary")){
                    //disable copy flag
                    //sdcard string
                    String sdCard=fileUtils.getSdCard();
                    if(sdCard!=null){
                        //update treeUri
                        smartPreferences.updateTreeUri(uri.toString());
                        smartPreferences.updateCopyFile(false);
                        // A size of 2 means the volume root was picked, so the save path is the
                        // bare sdCard path. Otherwise the subfolder is appended, for example
                        // sdCard + "/Download/Music".
                        if(size==2){
                            savePath=sdCard;
                        }else{
                            savePath=sdCard+"/"+parts[2];
                        }
                        smartPreferences.updateSavePath(savePath);
                        //update view
                        pathsave.setText(savePath);
                    }else{
                        Toast.makeText(this,res.getString(R.string.general_error,"SdCard Null"),Toast.LENGTH_LONG).show();
                    }
            }else if(StringUtils.containsIgnoreCase(parts[1],"com.android.externalstorage.documents")){
                //sdcard string
                String extSdCard=fileUtils.getExtSdCard();
                // Any other externalstorage tree, where a volume id replaces primary, maps onto
                // the external SD card path.
                if(extSdCard!=null){
                    // Keeps only the read and write grant bits from the result, so
                    // takePersistableUriPermission keeps access to the tree across restarts.
                    final int takeFlags = resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                        context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }
                    //update treeUri
                    smartPreferences.updateTreeUri(uri.toString());
                    //enable copy flag
                    smartPreferences.updateCopyFile(true);
                    // Uses the same root-or-subfolder rule as the primary branch.
                    if(size==2){
                        savePath=extSdCard;
                    }else{
                        savePath=extSdCard+"/"+parts[2];
                    }
                    smartPreferences.updateSavePath(savePath);
                    //update view
                    pathsave.setText(savePath);
                }else{
                    Toast.makeText(this,res.getString(R.string.general_error,"extSdCard Null"),Toast.LENGTH_LONG).show();
                }

            }else{
                // A tree outside external storage gets a toast and the picker opens again. The
                // user stays in the picker until choosing a supported location or cancelling.
                Toast.makeText(this,res.getString(R.string.general_error,"Unknow result "+uri.toString()),Toast.LENGTH_LONG).show();
                //ask for the document tree again
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(i,42);
            }
        }
    }

    //on directory selected
    @Override
    public void onDirSelected(String dirSelected) {
        // The dialog is dismissed before the check so that it closes even when nothing usable was
        // picked; a null or empty result keeps the old path.
        if(directoryChooser.isAdded())directoryChooser.dismiss();
        if(dirSelected!=null && !dirSelected.isEmpty()){
            savePath=dirSelected;
            smartPreferences.updateSavePath(savePath);
            pathsave.setText(savePath);
        }
    }

    //on directory cancel
    @Override
    public void onDirCancel() {
        // Cancelling only closes the dialog; the path is unchanged.
        if(directoryChooser.isAdded())directoryChooser.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow finishes this screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //back key
    public void onBackPressed(){
        // Back finishes without calling super.
        finish();
    }

}
