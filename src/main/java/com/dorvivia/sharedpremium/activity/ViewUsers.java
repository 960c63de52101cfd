/*
 * Shows one account's profile for the ownerId passed in the launching intent, through a chain of
 * asynchronous calls. getApi sends a viewUsers request with the stored token pair through
 * SmartConnection. Its reply supplies an X-Client value plus URL and oauth pairs for the profile
 * and the avatar. getProfile then fetches the profile through Api4shared and fills the views; when
 * a real picture exists, setThumb loads it and getAvatar fetches a redirect link for PhotoViews.
 * One ProgressInfo dialog is shown at the start, relabelled by each step and dismissed where the
 * chain ends, while failures go to setError (inline text) and reload (a restart dialog).
 */
package com.dorvivia.sharedpremium.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.utils.Api4shared;
import com.dorvivia.sharedpremium.utils.FacebookAds;
import com.dorvivia.sharedpremium.utils.FavoriteUtils;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;
import com.dorvivia.sharedpremium.utils.ProgressInfo;
import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.utils.SmartBitmap;
import com.dorvivia.sharedpremium.utils.SmartConnection;
import com.dorvivia.sharedpremium.utils.SmartLogin;
import com.dorvivia.sharedpremium.utils.SmartPreferences;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUsers extends Menu {
    
    private RippleView rippleview;
    /**
     * Filled in order: ownerId from the intent, the token pair from preferences, then xclient and
     * the avatar URL/oauth pair from getApi's reply. getAvatar reads those last three, so it works
     * only after that reply has arrived.
     */
    private String ownerId, oauth_token, oauth_token_secret, urlavatar, oauthavatar, xclient;
    private Context context;
    private Activity activity;
    private Resources res;
    private ProgressInfo progressInfo;
    private LinearLayout info, fbads;
    private TextView textinfo, userName, userInfo, folderName;
    private RelativeLayout relativeContent;
    private CardView cardview_thumb;
    private ImageView thumb;
    private FacebookAds facebookAds;
    private GlobalUtils globalUtils;
    private Toolbar toolbar;
    private Button addfavorite;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_users);
        
        context = this;
        activity = this;
        res = getResources();
        // Used only here, to read the token pair; the other methods keep the tokens in fields.
        SmartPreferences smartPreferences = new SmartPreferences(this);
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        toolbar.setTitle(res.getString(R.string.viewusers_title));
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        
        globalUtils = new GlobalUtils(context);
        globalUtils.setActivity(this);
        
        progressInfo = new ProgressInfo(this); 
        
        // Every status area starts hidden and is revealed by the path that runs: noinet when
        // offline, info through setError, relativeContent once a profile with an id arrives.
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        info = (LinearLayout) findViewById(R.id.info);
        info.setVisibility(View.GONE);
        textinfo = (TextView) findViewById(R.id.textinfo);
        relativeContent = (RelativeLayout) findViewById(R.id.relativeContent);
        relativeContent.setVisibility(View.GONE);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        cardview_thumb = (CardView) findViewById(R.id.cardview_thumb);
        // The picture card appears only when setThumb receives a bitmap.
        cardview_thumb.setVisibility(View.GONE);
        thumb = (ImageView) findViewById(R.id.thumb);
        userName = (TextView) findViewById(R.id.userName);
        userInfo = (TextView) findViewById(R.id.userInfo);
        rippleview = (RippleView) findViewById(R.id.rippleview);
        folderName = (TextView) findViewById(R.id.folderName);
        fbads = (LinearLayout) findViewById(R.id.fbads);
        addfavorite = (Button) findViewById(R.id.addfavorite);
        // The favorite button appears only when getProfile finds the account is not yet a
        // favorite.
        addfavorite.setVisibility(View.GONE); 
        
        if (!globalUtils.isOnline()) {
            // Offline, nothing is requested and facebookAds stays null, which is why onDestroy
            // checks it.
            noinet.setVisibility(View.VISIBLE); 
        } else {
            // googleLibs is a static field owned by MainActivity; when it is null, the ad and
            // analytics calls are skipped.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null && activity != null) {
                googleLibs.setActivity(activity);
                googleLibs.googleadmob(adView);
                googleLibs.LoadAds(); 
                googleLibs.analistycs(); 
                googleLibs.displayInterstitial();
            } 
            
            // Created before any request so that getProfile can attach a listener to its AdView.
            facebookAds = new FacebookAds(context, fbads, AdSize.RECTANGLE_HEIGHT_250);
            
            Intent intent = getIntent();
            if (intent != null) {
                ownerId = intent.getStringExtra("ownerId"); 
                if (ownerId != null) {
                    oauth_token = smartPreferences.get_oauth_token();
                    oauth_token_secret = smartPreferences.get_oauth_token_secret();
                    // A missing or empty token in the pair starts SmartLogin and shows both the
                    // reload dialog and the inline error; getApi is not called.
                    if (oauth_token == null || oauth_token.isEmpty() || oauth_token_secret == null || oauth_token_secret.isEmpty()) {
                        new SmartLogin(this, true);
                        reload("token null");
                        setError("token null");
                    } else {
                        getApi();
                    }
                } else {
                    setError("ownerId null");
                } 
            } else {
                setError("intent null");
            }
        }
    } 
    
    /**
     * Builds the request body from the owner id and token pair and sends it through
     * SmartConnection. On finish, all five string keys are required: a missing key goes to reload
     * instead of getProfile. The progress dialog stays open for getProfile to relabel.
     */
    private void getApi() {
        JSONObject json = new JSONObject(); 
        try {
            json.put("action","viewUsers");
            json.put("ownerId", ownerId);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);
            
            SmartConnection smartConnection = new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() { 
                @Override 
                public void onConnectionStart() {
                    progressInfo.setMsg(res.getString(R.string.viewusers_featchuserdata));
                    progressInfo.showing();
                }
                
                @Override
                public void onConnectionFinish(JSONObject content) { 
                    try {
                        // Kept in a field because both getProfile and getAvatar pass it to
                        // Api4shared.
                        xclient = content.getString("xclient"); // X-Client
                        final String urlprofile = content.getString("urlprofile");
                        final String oauthprofile = content.getString("oauthprofile");
                        urlavatar = content.getString("urlavatar");
                        oauthavatar = content.getString("oauthavatar");
                        getProfile(urlprofile, oauthprofile);
                    } catch (JSONException e) {
                        reload("getApi error");
                    } 
                }
            });
            smartConnection.execute();
        } catch (JSONException e) { 
            reload("getApi error");
        }
    }
    
    /**
     * Fetches the profile with the URL and oauth pair from getApi. A reply containing id is the
     * success case and fills the views; a reply without id reports an error. A null reply or a
     * parse failure shows both the reload dialog and the inline error.
     */
    private void getProfile(String urlprofile, String oauthprofile) {
        final Api4shared api4shared = new Api4shared(this, urlprofile, oauthprofile, xclient, new Api4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                progressInfo.setMsg(res.getString(R.string.viewusers_featchuserinfo));
            }
            
            @Override
            public void onApiFinish(JSONObject jsonData) {
                try {
                    if (jsonData != null) { 
                        Boolean error = false;
                        String msg = null;
                        // error defaults to false and msg is read only when error is true. Because
                        // success is judged by id alone, a reply carrying both error and id still
                        // renders the profile.
                        if (jsonData.has("error")) { 
                            error = jsonData.getBoolean("error");
                            if (error) {
                                msg = jsonData.getString("msg");
                            }
                        }
                        // The getString and getLong calls below throw JSONException when a key is
                        // absent, so any missing field drops to the catch. Only email is optional,
                        // and it stays null when absent or JSON null.
                        if (jsonData.has("id")) { 
                            relativeContent.setVisibility(View.VISIBLE);
                            String firstName = jsonData.getString("firstName");
                            String lastName = jsonData.getString("lastName");
                            final String description = jsonData.getString("description");
                            String email = null;
                            if (jsonData.has("email") && !jsonData.isNull("email")) {
                                email = jsonData.getString("email");
                            }
                            final String plan = jsonData.getString("plan");
                            final Long freeSpace = jsonData.getLong("freeSpace");
                            final Long totalSpace = jsonData.getLong("totalSpace");
                            final String rootFolderId = jsonData.getString("rootFolderId");
                            String profileImage = jsonData.getString("profileImage");
                            final String status = jsonData.getString("status");
                            final String created = jsonData.getString("created");
                            final String lastLogin = jsonData.getString("lastLogin");
                            
                            // An empty firstName falls back to the owner id, e.g. "Account 42".
                            // Otherwise the first and last names are joined with a space, even
                            // when lastName is empty.
                            String username = "Account " + ownerId;
                            if (!firstName.isEmpty()) {
                                username = firstName + " " + lastName;
                            }
                            
                            toolbar.setTitle(username);
                            userName.setText(username);
                            
                            // Starts from the formatted account-id line and appends each field in
                            // turn; only the description adds its own blank line after it.
                            String infoUser = res.getString(R.string.viewusers_accountid, ownerId);
                            
                            if (!description.isEmpty()) {
                                infoUser = infoUser + description + "\n\n";
                            }
                            if (email != null) {
                                infoUser = infoUser + res.getString(R.string.viewusers_email, email);
                            }
                            
                            infoUser = infoUser + res.getString(R.string.viewusers_plan, plan);
                            
                            // Byte counts are turned into readable sizes by globalUtils before
                            // being formatted into their resource strings.
                            infoUser = infoUser + res.getString(R.string.viewusers_freespace, globalUtils.readableFileSize(freeSpace));
                            infoUser = infoUser + res.getString(R.string.viewusers_totalspace, globalUtils.readableFileSize(totalSpace));
                            infoUser = infoUser + res.getString(R.string.viewusers_status, status);
                            infoUser = infoUser + res.getString(R.string.viewusers_create, convertDate(created));
                            infoUser = infoUser + res.getString(R.string.viewusers_lastlogin, convertDate(lastLogin));
                            
                            userInfo.setText(infoUser);

                            folderName.setText("Folder " + rootFolderId);                        
                            
                            // The root folder click is wired only after a successful profile and
                            // opens ViewFolder with rootFolderId as its parentId.
                            rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() { 
                                @Override 
                                public void onComplete(RippleView rippleView) {
                                    Intent viewFolder = new Intent(context, ViewFolder.class);
                                    viewFolder.putExtra("parentId", rootFolderId);
                                    startActivity(viewFolder);
                                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                }
                            });
                            
                            // An empty image, or one containing "noavatar", ends the chain here,
                            // so progress is dismissed now and the favorite entry stores an empty
                            // image. Otherwise getAvatar's callback dismisses progress later.
                            if (profileImage.isEmpty() || StringUtils.contains(profileImage, "noavatar")) {
                                profileImage = "";
                                progressInfo.diss();
                            } else {
                                setThumb(profileImage);
                                getAvatar();
                            }    
                            
                            final FavoriteUtils favoriteUtils = new FavoriteUtils(context);
                            // isExists and showAdd take no arguments, so they act on the entry
                            // given here, and addData has to run first.
                            favoriteUtils.addData(ownerId, "user", username, profileImage, "Account id : " + ownerId, "");
                            
                            if (!favoriteUtils.isExists()) {
                                addfavorite.setVisibility(View.VISIBLE); 
                                addfavorite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        favoriteUtils.showAdd();
                                    }
                                });
                            }
                            
                            // The ad listener is attached only after a successful profile: the ad
                            // container is shown when an ad loads and hidden on error.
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
                        } else { 
                            // setError adds the general_error prefix itself.
                            if (error && msg != null) {
                                // Without an id, the server's msg is shown when error is true;
                                // otherwise a fixed text is used.
                                setError(msg);
                            } else {
                                setError("id not found");
                            }
                        } 
                    } else {
                        reload("json data null");
                        setError("json data null");
                    }
                } catch (JSONException e) {
                    reload("getProfile " + e.getMessage());
                    setError("getProfile " + e.getMessage()); 
                }
            }
        });
        api4shared.execute();
    }
    
    /**
     * Loads the picture through SmartBitmap. When no bitmap comes back, errorMsg is ignored and
     * the card stays hidden. getAvatar, called right after, sets the same progress message.
     */
    private void setThumb(String thumbUrl) {
        progressInfo.setMsg(res.getString(R.string.viewusers_featchprofilepicture));
        SmartBitmap smartBitmap = new SmartBitmap(this, thumbUrl, true, new SmartBitmap.onBitmapResponse() { 
            @Override
            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                if (bitmap != null) {
                    cardview_thumb.setVisibility(View.VISIBLE);
                    thumb.setImageBitmap(bitmap);
                }
            }
        });   
        smartBitmap.execute(); 
    }
    
    /**
     * Uses the avatar URL, oauth pair and xclient saved from getApi's reply. Its finish dismisses
     * progress whether or not data arrived. When the reply has a redirectUrl, a click on the
     * picture card opens PhotoViews on that URL. Without one, or on a parse error, the card gets
     * no click action.
     */
    private void getAvatar() {
        Api4shared api4shared = new Api4shared(this, urlavatar, oauthavatar, xclient, new Api4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                progressInfo.setMsg(res.getString(R.string.viewusers_featchprofilepicture));
            }
            
            @Override
            public void onApiFinish(JSONObject jsonData) {
                progressInfo.diss();
                if (jsonData != null) { 
                    try {
                        if (jsonData.has("redirectUrl")) {
                            final String redirectUrl = jsonData.getString("redirectUrl");
                            cardview_thumb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent photoViews = new Intent(context, PhotoViews.class);
                                    photoViews.putExtra("thumbUrl", redirectUrl);
                                    startActivity(photoViews);
                                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                }
                            });
                        }
                    } catch (JSONException e) { }
                } 
            }
        });
        api4shared.execute();
    }
    
    /**
     * Input must be ISO-8601 text; otherwise the DateTime constructor throws
     * IllegalArgumentException. The result is shown in the device's default zone, and "HH" is the
     * 24-hour field.
     */
    private String convertDate(String date) {
        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTimeFormatter displayFormat = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
        // Any offset written in the text decides the instant; the device zone only sets how that
        // instant is expressed, and the formatter prints it in the same zone.
        DateTime datetime = new DateTime(date, timeZone);
        return displayFormat.print(datetime);
    }
    
    /**
     * Reveals the info panel; repeated calls overwrite the text, so the last message wins.
     */
    private void setError(String msg) { 
        info.setVisibility(View.VISIBLE);
        textinfo.setText(res.getString(R.string.general_error, msg)); 
    }
    
    /**
     * Dismisses progress first so it does not stay on screen behind the dialog. Reload finishes
     * this activity and starts it again with the same intent and ownerId, repeating the whole
     * chain; Close only dismisses the dialog.
     */
    private void reload(String msg) { 
        if (progressInfo != null) { 
            progressInfo.diss();
        } 
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle); 
        builder.setMessage(res.getString(R.string.general_error, msg)); 
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish(); 
                    Intent intent = getIntent();
                    intent.putExtra("ownerId", ownerId);
                    startActivity(intent);
                }
            }); 
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }); 
        AlertDialog alert = builder.create();
        // A dialog is not shown for an activity that is already finishing, since it would have no
        // live window to attach to.
        if (!isFinishing()) {
            alert.show();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen the same way back does.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    } 
    
    @Override
    protected void onDestroy() {
        // facebookAds is null when the screen opened offline; otherwise it is destroyed before the
        // superclass teardown.
        if (facebookAds != null) {
            facebookAds.destroy();
        }
        super.onDestroy();
    }
    
    @Override 
    public void onBackPressed() {
        // Back only finishes this screen.
        finish();
    }
}
