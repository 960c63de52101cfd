/*
 * Runs the app's main screen: it opens the database and preference helpers and registers a
 * receiver for download-service broadcasts. It then takes one path: an offline notice, a hand-off
 * to the tutorial, a locked forced-update screen, a server-error reload dialog, or normal mode
 * with login, permission request, update check and link entry. Several failure paths restart the
 * screen by finishing and relaunching its own intent with an added "errorServer" or "forceUpdate"
 * extra, and onCreate reads those extras to pick the next path. Typed or QR-scanned links go to
 * ValidationUrl, and progress broadcasts are forwarded to the static screen hooks when they are
 * set.
 */
package com.dorvivia.sharedpremium.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.DownloadListAdapter;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.db.FavoriteDB;
import com.dorvivia.sharedpremium.db.HistoryDB;
import com.dorvivia.sharedpremium.dm.DownloadService;
import com.dorvivia.sharedpremium.fragment.UpdateApp;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorvivia.sharedpremium.utils.FacebookAds;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;
import com.dorvivia.sharedpremium.utils.ProgressInfo;
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.SmartConnection;
import com.dorvivia.sharedpremium.utils.SmartLogin;
import com.dorvivia.sharedpremium.utils.SmartPreferences;
import com.dorvivia.sharedpremium.utils.ValidationUrl;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setDisableMenu and showExitDialog are not defined here and come from the Menu parent chain.
 */
public class MainActivity extends Menu {

    /**
     * Static hooks read by broadcastReceiver; each may be null, and the receiver checks before
     * every call, so a broadcast with no matching target is dropped for that target.
     */
    public static DownloadProgress downloadProgress = null;
    public static ViewFiles viewFiles = null;
    public static DownloadListAdapter downloadListAdapter = null;
    private Activity activity;
    /**
     * errorServer and forceUpdate are copied from the launch intent on a fresh launch, and
     * errorServer is also set by the login callback just before a relaunch; hasStoragePermission
     * is only computed on API 23 and up and stays false below that.
     */
    private boolean errorServer = false, forceUpdate = false, hasStoragePermission = false;
    private Resources res;
    private Context context;
    private LinearLayout info,adView,fbads;
    private TextView textinfo;
    private RelativeLayout layoutContent;
    private GlobalUtils globalUtils;
    private String transloadUrl;
    private EditText editTextTransload;
    private ImageView clear_txt;
    private RippleView buttonTransload, buttonqr;
    /**
     * Ties requestPermition to its case in onRequestPermissionsResult; results with any other
     * request code are ignored there.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private CharSequence pasteLink;
    /**
     * Static and only assigned on a fresh launch while online, so it stays null if the app has
     * only ever started offline.
     */
    public static GoogleLibs googleLibs;
    private FacebookAds facebookAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        res = getResources();
        context = this;
        activity = this;

        //Create the databases and preferences
        new FavoriteDB(this);
        new DownloadDB(this);
        new HistoryDB(this);
        new SmartPreferences(this);

        // Registration is unconditional, before any branch or early finish, so the
        // unregisterReceiver in onDestroy always has a matching registration.
        initBroadcastReceiver();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.main_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.toolbar_logo);
        }
        globalUtils = new GlobalUtils(context);
        globalUtils.setActivity(this);
        SmartPreferences mSettings = new SmartPreferences(this);

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        // Hidden by default and shown only when the connectivity check below fails.
        noinet.setVisibility(View.GONE);
        adView = (LinearLayout) findViewById(R.id.adView);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        info = (LinearLayout) findViewById(R.id.info);
        textinfo = (TextView) findViewById(R.id.textinfo);
        info.setVisibility(View.GONE);
        fbads = (LinearLayout) findViewById(R.id.fbads);
        clear_txt = (ImageView) findViewById(R.id.clear_txt);

        buttonTransload = (RippleView) findViewById(R.id.ripple_buttonTransload);
        // Starts disabled and is enabled only when the link text contains "4shared.com", either
        // through the clipboard prefill or through the text watcher in transloadPage.
        buttonTransload.setEnabled(false);
        buttonqr = (RippleView) findViewById(R.id.ripple_buttonqr);
        editTextTransload = (EditText) findViewById(R.id.editTextTransload);


        // Built before the connectivity branch so transloadPage and onDestroy always find an
        // instance; RECTANGLE_HEIGHT_250 sets the banner size.
        facebookAds = new FacebookAds(context,fbads,AdSize.RECTANGLE_HEIGHT_250);


        // Offline, only the menu is disabled: no ads, login, checks or link wiring run, so the
        // transload button stays disabled.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            setDisableMenu(true);
        } else if (savedInstanceState == null) {
            googleLibs = new GoogleLibs(context);
            if (googleLibs != null && activity != null) {
                googleLibs.setActivity(activity);
                googleLibs.googleadmob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }


            // The tutorial replaces this screen; finish runs before startActivity so this instance
            // does not stay on the back stack.
            if (mSettings.getFirstTutorial()) {
                // show the tutorial instead of the main screen
                this.finish();
                Intent i = new Intent(context, Tutorial.class);
                startActivity(i);

            } else {

                // Stays null if the intent carries no "updateMsg" extra, and is passed to
                // UpdateApp unchanged.
                String updateMsg = "";
                // react to the intent
                Intent i = this.getIntent();
                if (i != null) {
                    errorServer = i.getBooleanExtra("errorServer", false);
                    forceUpdate = i.getBooleanExtra("forceUpdate", false);
                    updateMsg = i.getStringExtra("updateMsg");
                }

                // The forced-update path hides the main content, disables the menu and shows the
                // update dialog; the link box is never wired in this state.
                if (forceUpdate) {
                    setError(res.getString(R.string.mainactivity_needupdate));
                    setDisableMenu(true);

                    final UpdateApp update = new UpdateApp();
                    if (update != null && !update.isAdded() && !isFinishing()) {
                        update.setData(updateMsg, getPackageName());
                        update.show(getFragmentManager(), "Update Info");
                    }


                } else {
                    // The server-error path shows the reload dialog, whose Reload button retries
                    // login through getTokenServer.
                    if (errorServer) {
                        setError(res.getString(R.string.errorserver));
                        reloadServer();
                        setDisableMenu(true);
                    } else {
                        // On a login error the callback sets errorServer and relaunches with
                        // "errorServer" true, so the new instance lands in the server-error branch
                        // above.
                        SmartLogin smartLogin = new SmartLogin(this, false);
                        smartLogin.setLoginResponse(new SmartLogin.LoginResponse() {
                            @Override
                            public void onConnectionFinish(boolean error, String content) {
                                if (error) {
                                    errorServer = true;
                                    finish();
                                    Intent i = getIntent();
                                    i.putExtra("errorServer", true);
                                    startActivity(i);
                                }
                            }
                        });

                        // errorServer is false on entry to this branch, so this check only skips
                        // the rest if the login callback has already set it by now.
                        if (!errorServer) {

                            // Runtime permissions exist only from API 23; below that they are
                            // granted at install, so no request is made.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                hasStoragePermission = ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission) {
                                requestPermition();
                            }

                            // Both run whatever the permission outcome, because requestPermissions
                            // only starts the system prompt and returns.
                            checkUpdate();
                            transloadPage();
                        }


                    }
                }
            }
        } else if (!getIntent().getBooleanExtra("errorServer", false) && !getIntent().getBooleanExtra("forceUpdate", false)) {
            // Made again (for example on rotation): login and checks already ran, but the new
            // views need the link box and buttons wired again.
            transloadPage();
        }
    }

    /**
     * Wires the ad listener, the clear button, the clipboard prefill, the text watcher and both
     * buttons; it needs the views found in onCreate and runs on a normal fresh launch and on
     * recreation.
     */
    private void transloadPage() {

            // The ad container is shown only once an ad loads and is hidden when loading fails.
            AdView adview = facebookAds.getAdView();
            adview.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {

                    fbads.setVisibility(View.GONE);

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    fbads.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAdClicked(Ad ad) {

                }
            });


        // Setting empty text fires the text watcher, which also disables the transload button.
        if (clear_txt != null) {
            clear_txt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editTextTransload.setText("");
                }

            });
        }

        // Reads only the first item of the primary clip, and only when the clip is plain text;
        // getText can still return null.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item != null) {
                    pasteLink = item.getText();
                }
            }
        }
        if(pasteLink != null && StringUtils.contains(pasteLink,"4shared.com")){
            editTextTransload.setText(pasteLink);
            // The watcher is added only afterwards, so setText above does not fire it and the
            // button has to be enabled here directly.
            buttonTransload.setEnabled(true);
        }

        editTextTransload.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
            }

            public void onTextChanged(CharSequence s, int p2, int p3, int p4) {

                // Re-evaluated on every edit, so deleting one letter of ".com" disables the button
                // again; String.valueOf turns a null sequence into "null", which fails the check.
                if (StringUtils.contains(String.valueOf(s), "4shared.com")) {
                    buttonTransload.setEnabled(true);
                } else {
                    buttonTransload.setEnabled(false);
                }

            }

            public void afterTextChanged(Editable p1) {
            }

        });

        buttonTransload.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

            @Override
            public void onComplete(RippleView rippleView) {
                // The link is read at tap time, and the return of isValid is not used here, so
                // what follows the check happens inside ValidationUrl.
                globalUtils.HideKeyboard(rippleView);
                transloadUrl = editTextTransload.getText().toString();

                ValidationUrl validationUrl = new ValidationUrl(context);
                validationUrl.addUrl(transloadUrl);
                validationUrl.isValid();
            }
        });


        buttonqr.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

            @Override
            public void onComplete(RippleView rippleView) {
                // initiateScan opens the scanner; the scanned text comes back through
                // onActivityResult.
                IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
                if (scanIntegrator != null) {
                    scanIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
                } else {
                    Toast.makeText(context, res.getString(R.string.mainactivity_qrnotwork), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * parseActivityResult returns null for results that are not from the scanner, so those are
     * ignored here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String contents = scanningResult.getContents();
            // Null contents, for example a cancelled scan, only shows a toast.
            if (contents != null) {
                transloadUrl = contents;
                // Scanned text skips the "4shared.com" check and goes straight to ValidationUrl;
                // setText still fires the watcher, which updates the button state.
                editTextTransload.setText(transloadUrl);
                ValidationUrl validationUrl = new ValidationUrl(context);
                validationUrl.addUrl(transloadUrl);
                validationUrl.isValid();
            } else {
                Toast.makeText(context, res.getString(R.string.mainactivity_qrerror), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Seven actions are registered, but the receiver acts only on DOWNLOAD_UPDATE,
     * DOWNLOAD_STOP_RESULT and DOWNLOAD_FINISH; the others arrive with no effect.
     */
    private void initBroadcastReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.DOWNLOAD_UPDATE);
        filter.addAction(DownloadService.DOWNLOAD_PAUSE);
        filter.addAction(DownloadService.DOWNLOAD_RESUME);
        filter.addAction(DownloadService.DOWNLOAD_STOP);
        filter.addAction(DownloadService.DOWNLOAD_START);
        filter.addAction(DownloadService.DOWNLOAD_FINISH);
        filter.addAction(DownloadService.DOWNLOAD_STOP_RESULT);

        registerReceiver(broadcastReceiver, filter);
    }


    /**
     * Compares the installed versionCode with the server's reply. For example, installed 12 and
     * server 13 with forceupdate true relaunches into the forced-update screen; with forceupdate
     * false only the dialog shows; server 12 does nothing.
     */
    private void checkUpdate() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            final int verCode = pInfo.versionCode;
            JSONObject jsonData = new JSONObject();
            jsonData.put("action", "checkUpdate");
            SmartConnection smartConnection = new SmartConnection(context, jsonData.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {

                }

                @Override
                public void onConnectionFinish(JSONObject response) {
                    if (response != null) {
                        try {
                            // The reply must carry msg, versionCode and forceupdate; a missing key
                            // throws JSONException and the whole reply is ignored.
                            String msg = response.getString("msg");
                            int versionCode = response.getInt("versionCode");
                            boolean forceupdate = response.getBoolean("forceupdate");
                            if(versionCode > verCode){
                                if(forceupdate){
                                    finish();
                                    Intent i = getIntent();
                                    i.putExtra("forceUpdate", true);
                                    i.putExtra("updateMsg", msg);
                                    startActivity(i);
                                }else{
                                    final UpdateApp update = new UpdateApp();
                                    if (update != null && !update.isAdded() && !isFinishing()) {
                                        update.setData(msg, getPackageName());
                                        update.show(getFragmentManager(), "Update Info");
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Swaps the main content for the info panel; nothing in this class restores the content
     * afterwards.
     */
    private void setError(String msg) {
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
        layoutContent.setVisibility(View.GONE);
    }

    /**
     * Reload retries login, and Exit hands over to the inherited exit dialog; the dialog is
     * skipped if the activity is already finishing.
     */
    private void reloadServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.errorserver));
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                getTokenServer();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showExitDialog();
            }
        });

        AlertDialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * On failure it reopens the reload dialog, so the user loops between retry and exit; on
     * success it relaunches with "errorServer" false so the new instance takes the normal branch.
     */
    private void getTokenServer() {
        final ProgressInfo progressInfo = new ProgressInfo(this);
        progressInfo.setMsg(res.getString(R.string.connectserverinfo));
        progressInfo.showing();
        SmartLogin smartLogin = new SmartLogin(context, false);
        smartLogin.setLoginResponse(new SmartLogin.LoginResponse() {
            @Override
            public void onConnectionFinish(boolean error, String content) {
                progressInfo.diss();
                if (error) {
                    reloadServer();
                } else {
                    finish();
                    Intent i = getIntent();
                    i.putExtra("errorServer", false);
                    startActivity(i);

                }
            }
        });
    }

    /**
     * Asks for three permissions under the one request code, although the code's name mentions
     * only write access.
     */
    private void requestPermition() {

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE},
                REQUEST_WRITE_STORAGE
        );

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty result array means the request was interrupted, and nothing happens
                // then.
                if (grantResults.length > 0) {
                    for (int permission : grantResults) {
                        if (permission == PackageManager.PERMISSION_DENIED) {
                            // Asks again only while the system still shows the request (not after
                            // "never ask again"), and tells the user once, not once per permission.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // A new request comes back into this callback, so each further
                                // denial shows the prompt and the toast again.
                                requestPermition();
                            }
                            Toast.makeText(this, res.getString(R.string.permittionerror), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }

        }
    }

    /**
     * Intents without a "fileid" extra are ignored entirely.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                String fileid = intent.getStringExtra("fileid");
                if (fileid != null) {
                    // Progress goes to both hooks, and either may be null.
                    if (StringUtils.equals(action, DownloadService.DOWNLOAD_UPDATE)) {
                        if (downloadProgress != null) {
                            downloadProgress.setProgressUpdate(fileid);
                        }
                        if (downloadListAdapter != null) {
                            downloadListAdapter.updateProgress(fileid);
                        }
                    }
                    // The "info" extra may be null and is passed on as it is.
                    if (StringUtils.equals(action, DownloadService.DOWNLOAD_STOP_RESULT)) {
                        String info = intent.getStringExtra("info");
                        if (viewFiles != null) {
                            viewFiles.downloadStop(fileid, info);
                        }
                        if (downloadListAdapter != null) {
                            downloadListAdapter.reportRemove(fileid, info);
                        }
                    }
                    // A finish broadcast is sent back to DownloadService as a start command
                    // carrying the same fileid.
                    if (StringUtils.equals(action, DownloadService.DOWNLOAD_FINISH)) {
                        Intent i = new Intent(context, DownloadService.class);
                        i.setAction(DownloadService.DOWNLOAD_FINISH);
                        i.putExtra("fileid", fileid);
                        startService(i);
                    }
                }
            }
        }
    };

    /**
     * The ad is destroyed before super.onDestroy, and the receiver is unregistered after it,
     * pairing with the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        if(facebookAds != null){
            facebookAds.destroy();
        }
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Back always opens the exit dialog instead of closing the screen directly.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }
}
