/*
 * Shows the contents of one remote folder, chosen by the "parentId" intent extra, as a chain of
 * network steps. onCreate checks connectivity and the stored OAuth pair, then getDataServer sends
 * a getFolder request and receives xclient plus URL/oauth pairs for the folder info, child folder
 * and file queries. getFolderInfo fills the info card, title, history and favorites and then
 * starts getChildFolder or getFiles, depending on the counts it reads. Folders and files build up
 * in the shared listitems list, which is shown in a RecyclerView with ad markers mixed in, while
 * media files are also sorted into video, audio and image lists that the floating menu uses to
 * open players. Further file pages load when the scroll view reaches the bottom, guarded by
 * offset, loadmore and onLoading; failures go to setError, which shows an inline message, or
 * reload, which shows a dialog that restarts the screen.
 */
package com.dorvivia.sharedpremium.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.FileListAdapter;
import com.dorvivia.sharedpremium.utils.Api4shared;
import com.dorvivia.sharedpremium.utils.FacebookAds;
import com.dorvivia.sharedpremium.utils.FacebookNative;
import com.dorvivia.sharedpremium.utils.FavoriteUtils;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;
import com.dorvivia.sharedpremium.utils.HistoryUtils;
import com.dorvivia.sharedpremium.utils.ProgressInfo;
import com.dorvivia.sharedpremium.utils.SmartConnection;
import com.dorvivia.sharedpremium.utils.SmartLogin;
import com.dorvivia.sharedpremium.utils.SmartPreferences;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields because each network callback in the chain fills in part of it for
 * the next step and for the menu dialog.
 */
public class ViewFolder extends Menu {

    private Activity activity;
    private Context context;
    private Resources res;
    private RecyclerView recyclerView;
    private LinearLayout info, fbads, layoutOwner;
    private CardView cardview_info;
    private TextView folderinfo, textinfo;
    private ProgressInfo dialog;
    /**
     * listitems holds every row shown: folders first, then files in page order, each map tagged by
     * content as folder, files or adcontent. videoList, audioList and imageList hold only the
     * media files picked out in getFiles, and they feed the menu dialog.
     */
    private ArrayList<HashMap<String, String>> listitems, videoList, audioList, imageList;
    private GlobalUtils globalUtils;
    /**
     * parentId is the folder being shown, and xclient goes with every API call. folderInfoName and
     * folderLink are filled by getFolderInfo and used later as the share subject and text.
     */
    private String parentId, folderInfoName, folderLink, oauth_token, oauth_token_secret, xclient;
    /**
     * URL and oauth pairs for the child folder list and the first file page, taken from the
     * getFolder response and used later in the chain.
     */
    private String urlchildren, oauthchildren, urlfiles, oauthfiles;
    /**
     * Set by getFolderInfo when the folder reports files; getChildFolder reads it to decide
     * whether to go on to getFiles or stop.
     */
    private boolean hasFiles = false;
    /**
     * folderInfoNumFiles is the total reported by folder info, and countFiles counts the file
     * objects received over all pages; comparing the two decides whether another page is
     * requested.
     */
    private int folderInfoNumFiles, countFiles = 0;
    private FloatingActionButton menuOption;
    private Dialog menuDialog;
    /**
     * loadmore is true while files remain to fetch. onLoading is true from the start of a
     * next-page request until its files arrive or it fails, so the scroll listener cannot stack
     * duplicate requests.
     */
    private boolean loadmore = false, onLoading = false;
    /**
     * Offset sent with getNextPage. It grows by 100 after each page that adds files, so the first
     * next-page request sends 100.
     */
    private int offset = 0;
    /**
     * Stays null until the native ads manager reports loaded ads, so any adapter built before then
     * receives null for it.
     */
    private NativeAdsManager nativeAds;
    private NestedScrollView nestedScroll;
    private FavoriteUtils favoriteUtils;
    private FacebookAds facebookAds;
    private FacebookNative facebookNative;
    private Button ownerInfo, parentIdInfo;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** Set layout */
        setContentView(R.layout.view_folder);
        /** Set context */
        context = this;
        /** Set activity */
        activity = this;
        /** Set Resources */
        res = getResources();
        /** Create SmartPreferences */
        SmartPreferences smartPreferences = new SmartPreferences(this);
        /** Get Toolbar */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Generic title, replaced by the folder name once folder info arrives.
        toolbar.setTitle(res.getString(R.string.viewfolder_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        /** Create GlobalUtils */
        globalUtils = new GlobalUtils(context);
        /** Set activity to GlobalUtils */
        globalUtils.setActivity(this);
        /** Get layout No Internet Connection */
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        /** Get Layout Info */
        info = (LinearLayout) findViewById(R.id.info);
        info.setVisibility(View.GONE);
        /** Get TextView Info */
        textinfo = (TextView) findViewById(R.id.textinfo);
        /** Get CardView Info */
        cardview_info = (CardView) findViewById(R.id.cardview_info);
        cardview_info.setVisibility(View.GONE);
        /** Get TextView Folder Info */
        folderinfo = (TextView) findViewById(R.id.folderinfo);
        /** Get Layout Ads */
        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        /** Get RecyclerView */
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        /** Disable NestedScrollingEnabled */
        recyclerView.setNestedScrollingEnabled(false);
        /** Create listitems ArrayList */
        listitems = new ArrayList<HashMap<String, String>>();
        /** Get Button ownerInfo */
        ownerInfo = (Button) findViewById(R.id.ownerInfo);
        /** Get Button parentIdInfo */
        parentIdInfo = (Button) findViewById(R.id.parentIdInfo);
        /** Get Layout Owner */
        layoutOwner = (LinearLayout) findViewById(R.id.layoutOwner);
        /** Get NestedScrollView */
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        /** Get Layout FaceBook Ads */
        fbads = (LinearLayout) findViewById(R.id.fbads);
        // The native ad panel and the menu button stay hidden until folder info succeeds for a
        // public folder.
        fbads.setVisibility(View.GONE);
        /** Get FloatingActionButton Menu Option */
        menuOption = (FloatingActionButton) findViewById(R.id.menuOption);
        menuOption.setVisibility(View.GONE);
        /** Create ProgressInfo object */
        dialog = new ProgressInfo(this);
        /** Create Dialog object */
        menuDialog = new Dialog(this);
        // The menu dialog is built once here; menuDialog() only reconfigures its rows on each
        // button press.
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.menu_folder);
        /** Create ArrayList Data */
        videoList = new ArrayList<HashMap<String, String>>();
        audioList = new ArrayList<HashMap<String, String>>();
        imageList = new ArrayList<HashMap<String, String>>();
        /** Check connection */
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
        } else {
            // Taken from MainActivity's static field; when it is null, ad and analytics setup is
            // skipped and the folder still loads.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null && activity != null) {
                googleLibs.setActivity(activity);
                googleLibs.googleadmob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            /** Get Extra */
            Intent intent = getIntent();
            if (intent != null) {

                parentId = intent.getStringExtra("parentId");

                // A null or empty parentId ends at setError, because none of the requests can be
                // built without it.
                if (parentId != null && !parentId.isEmpty()) {

                    oauth_token = smartPreferences.get_oauth_token();
                    oauth_token_secret = smartPreferences.get_oauth_token_secret();

                    // Both token and secret must be non-empty. If either is missing, SmartLogin is
                    // started and the reload dialog and inline error are shown together, and no
                    // request is sent.
                    if (oauth_token != null && !oauth_token.isEmpty() && oauth_token_secret != null && !oauth_token_secret.isEmpty()) {

                        /** Get Data Server */
                        getDataServer();

                        /** Init FacebookNative */
                        facebookNative = new FacebookNative(this, 10);
                        // The folder request is already under way when native ads start loading.
                        // nativeAds is assigned only in onAdsLoaded, so an adapter built before
                        // then gets null, and a later setAdapterList call picks up the loaded
                        // manager.
                        final NativeAdsManager fbManager = facebookNative.get();
                        fbManager.setListener(new NativeAdsManager.Listener() {
                            @Override
                            public void onAdsLoaded() {
                                nativeAds = fbManager;
                            }

                            @Override
                            public void onAdError(AdError adError) {

                            }
                        });
                        fbManager.loadAds();

                        if (nestedScroll != null) {
                            nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                @Override
                                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                    // The last child of the scroll view is its content, and diff
                                    // is its bottom minus the visible bottom edge, so 0 means
                                    // fully scrolled down. Example: bottom 2400, height 800,
                                    // scrollY 1600 gives 0.
                                    View view = v.getChildAt(v.getChildCount() - 1);
                                    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                                    if (diff == 0) {
                                        // Both flags must agree: loadmore says files remain, and
                                        // onLoading blocks a repeat while one request is in
                                        // flight.
                                        if (ViewFolder.this.loadmore && !onLoading) {
                                            ViewFolder.this.getNextPage();
                                        }
                                    }
                                }
                            });
                        }

                    } else {
                        new SmartLogin(this, true);
                        reload("token null");
                        setError("token null");
                    }


                } else {
                    setError("parentId null");
                }

            } else {
                setError("intent null");
            }
        }


    }


    /**
     * Get Data Server
     */
    private void getDataServer() {
        try {

            JSONObject json = new JSONObject();
            json.put("action", "getFolder");
            json.put("parentId", parentId);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);

            SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    // The progress dialog is shown only here and in getNextPage. Later steps just
                    // change its message, and whichever step ends the chain dismisses it.
                    dialog.setMsg(res.getString(R.string.viewfolder_featchdata));
                    dialog.showing();
                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                    try {

                        // All seven keys are required. A missing one throws, leads to the reload
                        // dialog, and stops the chain before any folder request.
                        xclient = content.getString("xclient");
                        String urlfolder = content.getString("urlfolder");
                        String oauthfolder = content.getString("oauthfolder");
                        urlchildren = content.getString("urlchildren");
                        oauthchildren = content.getString("oauthchildren");
                        urlfiles = content.getString("urlfiles");
                        oauthfiles = content.getString("oauthfiles");

                        getFolderInfo(urlfolder, oauthfolder);

                    } catch (JSONException e) {
                        reload("SmartConnection " + e.getMessage());
                    }
                }
            });
            smartConnection.execute();

        } catch (JSONException e) {
            // Only building the request JSON can fail here; both the reload dialog and the inline
            // error are shown.
            reload("getDataServer " + e.getMessage());
            setError("getDataServer " + e.getMessage());
        }
    }

    /**
     * Get Folder Info
     *
     * @param urlfolder
     * @param oauthfolder
     */
    private void getFolderInfo(String urlfolder, String oauthfolder) {

        Api4shared api4shared = new Api4shared(context, urlfolder, oauthfolder, xclient, new Api4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                dialog.setMsg(res.getString(R.string.viewfolder_featchfolderinfo));
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                try {

                    if (jsonData != null) {

                        // error and msg come from an optional error flag; msg is read only when
                        // that flag is true, and it is used only when access is absent.
                        Boolean error = false;
                        String msg = null;

                        if (jsonData.has("error")) {
                            error = jsonData.getBoolean("error");
                            if (error) {
                                msg = jsonData.getString("msg");
                            }
                        }

                        // Without an access key, the server's message plus the folder id is shown
                        // when both the flag and msg exist; otherwise the private-folder message
                        // is shown.
                        if (jsonData.has("access")) {

                            String folderInfoAccess = jsonData.getString("access");

                            // Any access value other than public gets the private-folder message,
                            // and no list is fetched.
                            if (folderInfoAccess != null && StringUtils.equals(folderInfoAccess, "public")) {

                                // closeDialog stays true only when neither children nor files will
                                // be fetched; otherwise the last request in the chain dismisses
                                // the progress dialog. hasChildFolders decides which request
                                // starts the file listing.
                                boolean closeDialog = true;
                                boolean hasChildFolders = false;

                                int folderInfoNumChildren;
                                // Counts the parent and owner buttons that get a click handler;
                                // the count becomes the weight sum of their row.
                                int visibleButtonCount = 0;
                                String dateoutput;

                                String favoriteInfo = "";

                                cardview_info.setVisibility(View.VISIBLE);
                                String folderInfo = "Folder ID : " + parentId + "\n";

                                if (jsonData.has("parentId")) {

                                    final String folderInfoParentId = jsonData.getString("parentId");

                                    // An empty parent id or the literal text null means there is
                                    // no parent, so the parent button is hidden.
                                    if (folderInfoParentId != null && !folderInfoParentId.isEmpty() && !StringUtils.equals(folderInfoParentId, "null")) {

                                        visibleButtonCount++;
                                        parentIdInfo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Opens another instance of this same screen for the
                                                // parent folder, on top of the current one.
                                                Intent intent = new Intent(context, ViewFolder.class);
                                                intent.putExtra("parentId", folderInfoParentId);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                            }
                                        });

                                    } else {
                                        parentIdInfo.setVisibility(View.GONE);
                                    }

                                } else {
                                    parentIdInfo.setVisibility(View.GONE);
                                }

                                if (jsonData.has("ownerId")) {

                                    // The owner id is added to the info text even when empty; only
                                    // the button depends on it being non-empty.
                                    String folderInfoOwnerId = jsonData.getString("ownerId");
                                    folderInfo = folderInfo + "Owner ID : " + folderInfoOwnerId + "\n";

                                    if (folderInfoOwnerId != null && !folderInfoOwnerId.isEmpty()) {
                                        visibleButtonCount++;
                                        ownerInfo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent intent = new Intent(context, ViewUsers.class);
                                                intent.putExtra("ownerId", folderInfoOwnerId);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                                            }
                                        });


                                    } else {
                                        ownerInfo.setVisibility(View.GONE);
                                    }

                                } else {
                                    ownerInfo.setVisibility(View.GONE);
                                }

                                // With no button left, the whole row is hidden. Otherwise the
                                // weight sum equals the count: both buttons give 2, so each takes
                                // half; one button gives 1, so it fills the row.
                                if (visibleButtonCount == 0) {
                                    layoutOwner.setVisibility(View.GONE);
                                } else {
                                    layoutOwner.setWeightSum(visibleButtonCount);
                                }

                                if (jsonData.has("name")) {
                                    folderInfoName = jsonData.getString("name");
                                }

                                // Falls back to a name built from parentId, so the title, history,
                                // favorites and share subject always have text.
                                if (folderInfoName == null || folderInfoName.isEmpty()) {
                                    folderInfoName = "Folder " + parentId;
                                }

                                toolbar.setTitle(folderInfoName);
                                folderInfo = folderInfo + res.getString(R.string.viewfolder_foldername, folderInfoName);

                                // The share link is the server's folderLink when present, else a
                                // link built from parentId.
                                if (jsonData.has("folderLink")) {
                                    folderLink = jsonData.getString("folderLink");
                                } else {
                                    folderLink = "http://www.4shared.com/folder/" + parentId + "/folder.html";
                                }

                                if (jsonData.has("description")) {

                                    String folderInfoDescription = jsonData.getString("description");

                                    if (!folderInfoDescription.isEmpty()) {
                                        folderInfo = folderInfo + res.getString(R.string.viewfolder_folderdesc, folderInfoDescription);
                                    }
                                }

                                // favoriteInfo is the summary saved with history and favorites.
                                // For example, 3 children and 12 files give "Folder : 3 Files :
                                // 12" plus a line break, then the last-update line.
                                if (jsonData.has("numChildren")) {
                                    folderInfoNumChildren = jsonData.getInt("numChildren");
                                    folderInfo = folderInfo + res.getString(R.string.viewfolder_numChildren, folderInfoNumChildren);
                                    if (folderInfoNumChildren > 0) {

                                        closeDialog = false;
                                        hasChildFolders = true;

                                        favoriteInfo = favoriteInfo + "Folder : " + folderInfoNumChildren + " ";
                                        // getChildFolder starts before numFiles is read below; it
                                        // relies on hasFiles, set there, to continue with the
                                        // files.
                                        getChildFolder();

                                    } else {
                                        favoriteInfo = favoriteInfo + "Folder : 0 ";
                                    }
                                } else {
                                    favoriteInfo = favoriteInfo + "Folder : 0 ";
                                }

                                if (jsonData.has("numFiles")) {
                                    folderInfoNumFiles = jsonData.getInt("numFiles");
                                    folderInfo = folderInfo + res.getString(R.string.viewfolder_numFiles, folderInfoNumFiles);
                                    if (folderInfoNumFiles > 0) {

                                        closeDialog = false;
                                        hasFiles = true;

                                        favoriteInfo = favoriteInfo + "Files : " + folderInfoNumFiles + "\n";

                                        // When child folders exist, getChildFolder starts getFiles
                                        // itself after adding the folders, which keeps folders
                                        // ahead of files in the list; starting it here as well
                                        // would fetch the first page twice.
                                        if (!hasChildFolders) {
                                            getFiles(urlfiles, oauthfiles);
                                        }

                                    } else {
                                        favoriteInfo = favoriteInfo + "Files : 0\n";
                                    }
                                } else {
                                    favoriteInfo = favoriteInfo + "Files : 0\n";
                                }

                                if (jsonData.has("modified")) {

                                    String folderInfoModified = jsonData.getString("modified");

                                    // The modified value is parsed and printed in the device's
                                    // default zone, with the hour on a 24-hour clock.
                                    DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
                                    // The string is parsed as ISO-8601 text, and the device zone
                                    // is used when the text carries no offset.
                                    DateTime datetime = new DateTime(folderInfoModified, timeZone);
                                    dateoutput = formatter.print(datetime);

                                    folderInfo = folderInfo + res.getString(R.string.viewfolder_folderdate, dateoutput);
                                    favoriteInfo = favoriteInfo + "Last Update : " + dateoutput + "\n";

                                } else {
                                    favoriteInfo = favoriteInfo + "Last Update : unknow\n";
                                }

                                folderinfo.setText(folderInfo);

                                if (closeDialog) {
                                    dialog.diss();
                                }

                                /** Show Ads */
                                facebookAds = new FacebookAds(context, fbads, AdSize.BANNER_320_50);
                                // The banner panel becomes visible only when an ad loads, and is
                                // hidden again on an error.
                                AdView adView = facebookAds.getAdView();
                                adView.setAdListener(new AdListener() {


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

                                // The same id, type, name and summary go to both the history and
                                // favorites helpers; favoriteUtils is kept in a field for the
                                // menu's favorite row.
                                HistoryUtils historyUtils = new HistoryUtils(context);
                                historyUtils.addData(parentId, "folder", folderInfoName, "", favoriteInfo, "");

                                favoriteUtils = new FavoriteUtils(context);
                                favoriteUtils.addData(parentId, "folder", folderInfoName, "", favoriteInfo, "");
                                favoriteUtils.isExists();

                                /** Show FAB */
                                menuOption.setVisibility(View.VISIBLE);
                                // Each press rebuilds the menu rows from the current media lists,
                                // so files from later pages are included, then toggles the dialog
                                // between shown and dismissed.
                                menuOption.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        menuDialog();
                                        if (menuDialog.isShowing()) {
                                            menuDialog.dismiss();
                                        } else {
                                            menuDialog.show();
                                        }
                                    }
                                });

                            } else {
                                setError(res.getString(R.string.viewfolder_isprivate, parentId));
                            }

                        } else {

                            if (error && msg != null) {
                                setError(msg + "\nFolder ID : " + parentId);
                            } else {
                                setError(res.getString(R.string.viewfolder_isprivate, parentId));
                            }

                        }

                    } else {
                        // A null response is treated as a retryable failure, and the inline error
                        // is shown as well.
                        reload("folderInfo jsondata null");
                        setError("folderInfo jsondata null");
                    }

                } catch (JSONException e) {
                    reload("folderInfo " + e.getMessage());
                    setError("folderInfo " + e.getMessage());
                }
            }
        });
        api4shared.execute();

    }

    /**
     * Get Child Folder
     */
    private void getChildFolder() {
        Api4shared api4shared = new Api4shared(this, urlchildren, oauthchildren, xclient, new Api4shared.ApiResponse() {

            @Override
            public void onApiStart() {
                dialog.setMsg(res.getString(R.string.viewfolder_featchfolderlist));
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {

                try {
                    if (jsonData != null) {

                        if (jsonData.has("folders")) {

                            JSONArray folders = jsonData.getJSONArray("folders");

                            if (folders.length() > 0) {
                                for (int i = 0; i < folders.length(); i++) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject data = folders.getJSONObject(i);

                                    // Every key here is read with getString, so a folder object
                                    // missing any of them throws and ends the whole list in the
                                    // reload dialog. The counts are stored as text.
                                    String access = data.getString("access");
                                    String numChildren = data.getString("numChildren");
                                    String numFiles = data.getString("numFiles");
                                    String id = data.getString("id");
                                    String name = data.getString("name");
                                    String description = data.getString("description");
                                    String modified = data.getString("modified");

                                    map.put("content", "folder");
                                    map.put("access", access);
                                    map.put("numChildren", numChildren);
                                    map.put("numFiles", numFiles);
                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("description", description);
                                    map.put("modified", modified);

                                    listitems.add(map);

                                    // An ad marker is appended whenever the list size, markers
                                    // included, reaches a multiple of 10. After the 10th row the
                                    // size is 11, so the next marker comes after 9 more rows, at
                                    // size 20.
                                    if (listitems.size() % 10 == 0) {
                                        HashMap<String, String> admap = new HashMap<String, String>();
                                        admap.put("content", "adcontent");
                                        listitems.add(admap);
                                    }

                                }

                            }

                            // When files are pending, the adapter is set by getFiles instead, so
                            // folders and the first file page appear together.
                            if (!hasFiles) {
                                setAdapterList();
                            }

                            // hasFiles is read here, after the folder info response set it, to
                            // continue the chain with the first file page.
                            if (hasFiles) {
                                getFiles(urlfiles, oauthfiles);

                            } else {
                                dialog.diss();
                            }

                        } else {
                            // A response without a folders key gets the reload dialog, which also
                            // closes the progress dialog.
                            reload("Folder string not found");
                        }

                    } else {
                        reload("data null");
                    }

                } catch (JSONException e) {
                    reload("get folder " + e.getMessage());
                }

            }
        });
        api4shared.execute();
    }

    /**
     * Get Next Page of Files
     */
    private void getNextPage() {
        JSONObject json = new JSONObject();
        try {

            json.put("action", "getFileInFolder");
            json.put("parentId", parentId);
            json.put("offset", offset);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);

            SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    dialog.setMsg(res.getString(R.string.viewfolder_featchdata));
                    dialog.showing();
                    // Set at request start so later scroll events are ignored until getFiles or
                    // the failure branch clears it.
                    onLoading = true;
                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                    try {

                        String apiurl = content.getString("apiurl");
                        String oauth = content.getString("oauth");
                        getFiles(apiurl, oauth);
                    } catch (JSONException e) {
                        // When apiurl or oauth is missing, the dialog closes and loading is
                        // unlocked, so the next scroll to the bottom retries the same offset.
                        dialog.diss();
                        onLoading = false;
                    }
                }
            });
            smartConnection.execute();

        } catch (JSONException e) {
        }
    }

    /**
     * Get Files
     */
    private void getFiles(String url_files, String oauth_files) {
        Api4shared api4shared = new Api4shared(this, url_files, oauth_files, xclient, new Api4shared.ApiResponse() {

            @Override
            public void onApiStart() {
                dialog.setMsg(res.getString(R.string.viewfolder_featchfilelist));
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                // The dialog is dismissed and loading unlocked before parsing, so a null or
                // malformed response still leaves paging usable.
                dialog.diss();
                onLoading = false;

                try {
                    if (jsonData != null) {

                        // Without a files key nothing changes: the list is not redrawn, and
                        // loadmore keeps its previous value.
                        if (jsonData.has("files")) {

                            JSONArray files = jsonData.getJSONArray("files");

                            if (files.length() > 0) {
                                for (int i = 0; i < files.length(); i++) {
                                    // Counts each file object received, over all pages; this count
                                    // is compared with folderInfoNumFiles below.
                                    countFiles++;
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject data = files.getJSONObject(i);

                                    String id = data.getString("id");
                                    String name = data.getString("name");
                                    // id, name, size, modified and downloads are required.
                                    // mimeType, thumbnailUrl and previewUrl default to empty text,
                                    // and a JSON null thumbnail or preview also counts as empty.
                                    String size = data.getString("size");
                                    String modified = data.getString("modified");
                                    String hits = data.getString("downloads");
                                    String mimeType = "";
                                    if (data.has("mimeType")) {
                                        mimeType = data.getString("mimeType");
                                    }
                                    String thumbnailUrl = "";
                                    if (data.has("thumbnailUrl") && !data.isNull("thumbnailUrl")) {
                                        thumbnailUrl = data.getString("thumbnailUrl");
                                    }

                                    String previewUrl = "";
                                    if (data.has("previewUrl") && !data.isNull("previewUrl")) {
                                        previewUrl = data.getString("previewUrl");
                                    }

                                    // A file goes to at most one media list, chosen by its mime
                                    // prefix ignoring case: video and audio need a preview URL,
                                    // and images need a thumbnail. For example, VIDEO/mp4 with a
                                    // preview goes to videoList, while image/png without a
                                    // thumbnail goes to none. Every file still gets a list row
                                    // below.
                                    if (!mimeType.isEmpty()) {
                                        if (StringUtils.startsWithIgnoreCase(mimeType, "video/") && !previewUrl.isEmpty()) {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("videoId", id);
                                            hashMap.put("videoUrl", previewUrl);
                                            hashMap.put("fileName", name);
                                            hashMap.put("thumbUrl", thumbnailUrl);
                                            videoList.add(hashMap);

                                        } else if (StringUtils.startsWithIgnoreCase(mimeType, "audio/") && !previewUrl.isEmpty()) {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("audioID", id);
                                            hashMap.put("audioUrl", previewUrl);
                                            hashMap.put("audioTitle", name);
                                            hashMap.put("audioThumb", thumbnailUrl);
                                            audioList.add(hashMap);

                                        } else if (StringUtils.startsWithIgnoreCase(mimeType, "image/") && !thumbnailUrl.isEmpty()) {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("fileid", id);
                                            hashMap.put("filename", name);
                                            imageList.add(hashMap);

                                        }
                                    }

                                    map.put("content", "files");
                                    map.put("id", id);
                                    map.put("name", name);
                                    map.put("size", size);
                                    map.put("modified", modified);
                                    map.put("mimeType", mimeType);
                                    map.put("thumbnailUrl", thumbnailUrl);
                                    map.put("hits", hits);

                                    listitems.add(map);

                                    // Same marker rule as for folders, counted over the shared
                                    // list, so folders and files share one spacing.
                                    if (listitems.size() % 10 == 0) {
                                        HashMap<String, String> admap = new HashMap<String, String>();
                                        admap.put("content", "adcontent");
                                        listitems.add(admap);
                                    }


                                }

                                // Example: with 250 files reported and 100 per page, the first
                                // page leaves countFiles 100 < 250, so loadmore is true and offset
                                // becomes 100. After the third page countFiles reaches 250 and
                                // loadmore turns false. The offset grows by 100 whatever the page
                                // size.
                                if (folderInfoNumFiles > countFiles) {
                                    loadmore = true;
                                    offset = offset + 100;
                                } else {
                                    loadmore = false;
                                }


                            } else {
                                // An empty page stops further paging.
                                loadmore = false;
                            }

                            // The adapter is rebuilt over the whole list after each page, picking
                            // up nativeAds if it has loaded since.
                            setAdapterList();

                        }


                    } else {
                        reload("file json null");
                    }

                } catch (JSONException e) {
                    reload("get file " + e.getMessage());
                }

            }
        });
        api4shared.execute();
    }


    /**
     * Set Adapter
     */
    private void setAdapterList() {
        if (listitems != null) {
            if (listitems.size() > 0) {
                FileListAdapter adapter = new FileListAdapter(this, listitems, globalUtils, res, nativeAds, facebookNative);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Reconfigures the rows of the prebuilt menu dialog. Each media row shows only when its list
     * has entries, and its click dismisses the menu and opens a player or slider with the list
     * turned into JSON text. The favorite row shows only when favoriteUtils reports the folder is
     * not stored, and the share row is always wired.
     */
    private void menuDialog() {

        RelativeLayout contentVideo = (RelativeLayout) menuDialog.findViewById(R.id.contentVideo);

        if (videoList.size() > 0) {

            try {
                contentVideo.setVisibility(View.VISIBLE);
                // The JSON is built when the menu opens and captured by the click listener, so it
                // reflects the files loaded up to this press.
                final JSONObject videoData = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < videoList.size(); i++) {

                    HashMap<String, String> map = videoList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("videoId", map.get("videoId"));
                    jsonObject.put("videoUrl", map.get("videoUrl"));
                    jsonObject.put("fileName", map.get("fileName"));
                    jsonObject.put("thumbUrl", map.get("thumbUrl"));
                    jsonArray.put(jsonObject);

                }

                if (jsonArray.length() > 0) {
                    // The array is wrapped under videoList, sent as text in the videoList extra,
                    // and playback starts at position 0.
                    videoData.put("videoList", jsonArray);

                    contentVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (menuDialog.isShowing()) {
                                menuDialog.dismiss();
                            }

                            Intent intent = new Intent(context, MoviePlayer.class);
                            intent.putExtra("videoList", videoData.toString());
                            intent.putExtra("videoPosition", 0);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    });

                } else {
                    contentVideo.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                contentVideo.setVisibility(View.GONE);
            }

        } else {
            contentVideo.setVisibility(View.GONE);
        }

        RelativeLayout contentAudio = (RelativeLayout) menuDialog.findViewById(R.id.contentAudio);
        if (audioList.size() > 0) {

            try {
                contentAudio.setVisibility(View.VISIBLE);
                final JSONObject audioData = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < audioList.size(); i++) {

                    HashMap<String, String> map = audioList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("audioID", map.get("audioID"));
                    jsonObject.put("audioUrl", map.get("audioUrl"));
                    jsonObject.put("audioTitle", map.get("audioTitle"));
                    jsonObject.put("audioThumb", map.get("audioThumb"));
                    jsonArray.put(jsonObject);

                }

                if (jsonArray.length() > 0) {
                    // Audio entries are wrapped under audioData but sent in the audioList extra,
                    // starting at position 0.
                    audioData.put("audioData", jsonArray);

                    contentAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (menuDialog.isShowing()) {
                                menuDialog.dismiss();
                            }

                            Intent intent = new Intent(context, MusicPlayer.class);
                            intent.putExtra("audioList", audioData.toString());
                            intent.putExtra("audioPosition", 0);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    });

                } else {
                    contentAudio.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                contentAudio.setVisibility(View.GONE);
            }

        } else {
            contentAudio.setVisibility(View.GONE);
        }

        RelativeLayout contentImage = (RelativeLayout) menuDialog.findViewById(R.id.contentImage);
        if (imageList.size() > 0) {

            try {
                contentImage.setVisibility(View.VISIBLE);
                final JSONObject imageData = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < imageList.size(); i++) {

                    HashMap<String, String> map = imageList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fileid", map.get("fileid"));
                    jsonObject.put("filename", map.get("filename"));
                    jsonArray.put(jsonObject);

                }

                if (jsonArray.length() > 0) {
                    // Images are sent with only id and file name, wrapped under imageData in the
                    // imageList extra.
                    imageData.put("imageData", jsonArray);

                    contentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (menuDialog.isShowing()) {
                                menuDialog.dismiss();
                            }

                            Intent intent = new Intent(context, ImageSlider.class);
                            intent.putExtra("imageList", imageData.toString());
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    });

                } else {
                    contentImage.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                contentImage.setVisibility(View.GONE);
            }

        } else {
            contentImage.setVisibility(View.GONE);
        }

        RelativeLayout contentFavorite = (RelativeLayout) menuDialog.findViewById(R.id.contentFavorite);
        // favoriteUtils is assigned only after folder info succeeds, which is also when the menu
        // button becomes visible, so it is set before this can run.
        if (!favoriteUtils.isExists()) {
            contentFavorite.setVisibility(View.VISIBLE);

            contentFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuDialog.isShowing()) {
                        menuDialog.dismiss();
                    }
                    favoriteUtils.showAdd();
                }
            });

        } else {
            contentFavorite.setVisibility(View.GONE);
        }

        RelativeLayout contentShare = (RelativeLayout) menuDialog.findViewById(R.id.contentShare);


        // Share sends folderLink as plain text through a chooser; any exception while starting it
        // shows a toast instead.
        contentShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }

                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, "Share " + folderInfoName);
                    share.putExtra(Intent.EXTRA_TEXT, folderLink);
                    startActivity(Intent.createChooser(share, "Share URL!"));
                } catch (Exception e) {
                    Toast.makeText(context, res.getString(R.string.viewfolder_shareerror), Toast.LENGTH_LONG).show();
                }

            }
        });


    }

    /**
     * Set Error Message
     *
     * @param msg
     */
    private void setError(String msg) {
        if (dialog != null) {
            dialog.diss();
        }
        info.setVisibility(View.VISIBLE);
        textinfo.setText(res.getString(R.string.general_error, msg));
    }

    /**
     * Show Dialog Reload
     *
     * @param msg
     */
    private void reload(String msg) {
        if (dialog != null) {
            dialog.diss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.general_error, msg));
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                ViewFolder.this.finish();
                Intent intent = ViewFolder.this.getIntent();
                // parentId is put back on the intent so the new instance loads the same folder.
                intent.putExtra("parentId", parentId);
                ViewFolder.this.startActivity(intent);
            }
        });

        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });

        AlertDialog alert = builder.create();

        // The dialog is not shown if the activity is already finishing.
        if (!isFinishing()) {
            alert.show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen, like back does.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only the banner helper is released; it is still null when folder info never succeeded.
        if (facebookAds != null) {
            facebookAds.destroy();
        }
        super.onDestroy();
    }

}
