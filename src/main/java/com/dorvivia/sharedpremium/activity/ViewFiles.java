/*
 * Shows one remote file's details and actions, chosen by the "fileid" extra. onCreate checks
 * connectivity and the stored OAuth pair, then getData asks the server for signed endpoints, and
 * getFileInfo calls the file API with them and fills the screen from the returned JSON: name,
 * date, size, owner and folder links, thumbnail, MIME type, EXIF or ID3 tags. The data* fields set
 * there are read later by the menu handlers that dialogMenu wires, which download through
 * DownloadDB and DownloadService, play or open the file, add a favorite, show a QR code, or pass a
 * verified local copy from filePath to other apps. The thumbnail, full-photo link, QR bitmap and
 * ads load asynchronously off the same response, and request failures go through reload, which
 * offers restarting the screen.
 */
package com.dorvivia.sharedpremium.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.dm.DownloadService;
import com.dorvivia.sharedpremium.fragment.QrCode;
import com.dorvivia.sharedpremium.utils.Api4shared;
import com.dorvivia.sharedpremium.utils.FacebookAds;
import com.dorvivia.sharedpremium.utils.FavoriteUtils;
import com.dorvivia.sharedpremium.utils.FileUtils;
import com.dorvivia.sharedpremium.utils.GlobalUtils;
import com.dorvivia.sharedpremium.utils.GoogleLibs;
import com.dorvivia.sharedpremium.utils.HistoryUtils;
import com.dorvivia.sharedpremium.utils.MD5File;
import com.dorvivia.sharedpremium.utils.ProgressInfo;
import com.dorvivia.sharedpremium.utils.SmartBitmap;
import com.dorvivia.sharedpremium.utils.SmartConnection;
import com.dorvivia.sharedpremium.utils.SmartIcon;
import com.dorvivia.sharedpremium.utils.SmartLogin;
import com.dorvivia.sharedpremium.utils.SmartPreferences;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.util.TextUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the file's metadata in fields so the asynchronous callbacks and menu click handlers, which
 * run long after getFileInfo returns, read the values it set.
 */
public class ViewFiles extends Menu {
	
	private Activity activity;
	private Context context;
	private Resources res;
	private GlobalUtils globalUtils;
	private Toolbar toolbar;
	private TextView title,textinfo,exifContent,exifTitle;
	private ImageView thumb,imageIcon;
	private CardView cardview_thumb;	
	/**
	 * fileid comes from the launching intent and is reused by every DownloadDB call and by reload;
	 * the OAuth pair comes from preferences and xclient from the getData response.
	 */
	private String fileid,oauth_token,oauth_token_secret,xclient;	
	/**
	 * Signed endpoints returned by getData: the file info call, the large thumbnail call and the
	 * QR image; photoUrl is filled later from the thumbnail call's redirect.
	 */
	private String filesUrl, filesOauth, url_thumb, oauth_thumb, url_qrcode, photoUrl;		
	private TextView fileinfo;
	private FloatingActionButton menuOption;
	/**
	 * Metadata parsed in getFileInfo; dataThumbnailUrl and dataMd5 are reset to empty there, so
	 * later isEmpty checks on them never see null after a successful load.
	 */
	private String dataName,dataDesc,dataExt,dataIcon,dataDate,dataOwnerId,dataParentId,dataThumbnailUrl;
	/**
	 * legalName is the display name with path-unsafe characters replaced, and it is the file name
	 * used for downloads and for the existing-file check.
	 */
	private String dataDownloadUrl,dataPreviewUrl,dataMd5,dataMimeType,legalName;
	private long dataSize;
	private int dataDownloads;
	/**
	 * Stay null unless the response carries exif or id3; both the ad choice in getFileInfo and
	 * setThumb's callback test them.
	 */
	private JSONObject dataExif,dataID3;
	/**
	 * Null until getQRCode's load completes; the QR menu item shows an error toast until then.
	 */
	private Bitmap bitmapQRCode;
	private Dialog menuDialog;
	/**
	 * Read once in onCreate from preferences; downloadStop uses copyFile and tmpPath to decide
	 * which copy to delete.
	 */
	private boolean copyFile;
	private String savePath,tmpPath;
	/**
	 * Last ad view created by fbSmall or fbLarge; onDestroy destroys only the one held here.
	 */
	private AdView adview;
	private LinearLayout fbsmall,fblarge,layoutOwner,info,layoutinfoexif;
	private RelativeLayout relativeContent;
	private Button ownerInfo,parentIdInfo;
	/**
	 * Progress dialog opened by getData and closed by setThumb's callback, the no-thumbnail
	 * branch, or setError.
	 */
	private ProgressInfo dialog;
	private FacebookAds facebookAds;
	private DownloadDB downloadDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewfiles);
		
		// context and activity both point at this instance; inner listeners use them because this
		// there refers to the listener.
		context = this;
		activity = this;
		res = getResources();
		downloadDB = new DownloadDB(this);
		SmartPreferences smartPreferences = new SmartPreferences(this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.viewfile_title));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		globalUtils = new GlobalUtils(context);
		globalUtils.setActivity(this);
		// Publishes this instance through a static field so other code can reach downloadStop;
		// onDestroy clears it again.
		MainActivity.viewFiles = this;
		// Every status panel starts hidden; only the branch that applies below reveals one.
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet); noinet.setVisibility(View.GONE);
		info = (LinearLayout) findViewById(R.id.info); info.setVisibility(View.GONE);
		textinfo = (TextView) findViewById(R.id.textinfo);
		relativeContent = (RelativeLayout) findViewById(R.id.relativeContent); relativeContent.setVisibility(View.GONE);
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		cardview_thumb = (CardView) findViewById(R.id.cardview_thumb); cardview_thumb.setVisibility(View.GONE);
		thumb = (ImageView) findViewById(R.id.thumb);
		imageIcon = (ImageView) findViewById(R.id.imageIcon);
		title = (TextView) findViewById(R.id.title);
		fileinfo = (TextView) findViewById(R.id.fileinfo);
		layoutinfoexif = (LinearLayout) findViewById(R.id.layoutinfoexif); layoutinfoexif.setVisibility(View.GONE);
		exifTitle = (TextView) findViewById(R.id.exifTitle);
		exifContent = (TextView) findViewById(R.id.exifContent);
		menuOption = (FloatingActionButton) findViewById(R.id.menuOption);
		menuOption.setVisibility(View.GONE);
		
		layoutOwner = (LinearLayout) findViewById(R.id.layoutOwner);
		ownerInfo = (Button) findViewById(R.id.ownerInfo);
		parentIdInfo = (Button) findViewById(R.id.parentIdInfo);
		
		fbsmall = (LinearLayout) findViewById(R.id.fbsmall); fbsmall.setVisibility(View.GONE);
		fblarge = (LinearLayout) findViewById(R.id.fblarge); fblarge.setVisibility(View.GONE);
		
		// The menu dialog is built once and reused; its items are wired only in dialogMenu after
		// the file info arrives, and menuOption stays hidden until then so it cannot be opened
		// unwired.
		dialog = new ProgressInfo(this);
		menuDialog = new Dialog(this);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setContentView(R.layout.menu_file);
		
		savePath = smartPreferences.getSavePath();
		copyFile = smartPreferences.getCopyFile();
		// The shared Downloads folder; it matters only when copyFile is set, in downloadStop.
		tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		
		// Offline ends here with only the notice shown: no request is made and the content area
		// stays hidden.
		if(!globalUtils.isOnline()){
			noinet.setVisibility(View.VISIBLE);			
		} else {
			//Show Google Ads
			GoogleLibs googleLibs = MainActivity.googleLibs;
			// Ads and analytics run only when the main activity has already created the shared
			// helper.
			if (googleLibs != null && activity != null){
				googleLibs.setActivity(activity);
				googleLibs.googleadmob(adView);
				googleLibs.LoadAds();
				googleLibs.analistycs();
				googleLibs.displayInterstitial();
			}
			Intent intent = getIntent();
			if(intent != null){
				fileid = intent.getStringExtra("fileid");
				// A missing or empty id ends at setError, which shows the message inline without a
				// reload dialog.
				if(fileid != null && !fileid.isEmpty()) {
					
					oauth_token = smartPreferences.get_oauth_token();
					oauth_token_secret = smartPreferences.get_oauth_token_secret();
					// Both tokens must be non-empty to query; otherwise the error dialog is shown
					// and SmartLogin is started at the same time.
					if(oauth_token != null && !oauth_token.isEmpty() && oauth_token_secret != null && !oauth_token_secret.isEmpty()){
						getData();
					} else {
						reload("token null",false);
						new SmartLogin(this, true);
					}
					
				} else {
					setError("fileid null/empty");
				}				
			} else {
				setError("Intent null");
			}						
		}				
	}	
	
	/**
	 * First request: sends the action, file id and OAuth pair as JSON and expects back the client
	 * value plus signed URLs and headers for the next calls. Every key is read with getString, so
	 * a response missing any one of the six throws and ends in reload rather than leaving a
	 * partial state.
	 */
	private void getData(){		
		JSONObject json = new JSONObject();
		try {
			json.put("action", "viewFiles");
			json.put("fileid", fileid);
			json.put("oauth_token", oauth_token);
			json.put("oauth_token_secret", oauth_token_secret);
			SmartConnection smartConnection = new SmartConnection(context, json.toString(), new SmartConnection.SmartResponse() {
				
				@Override
				public void onConnectionStart() {
					// The progress dialog opened here stays up through getFileInfo until a
					// thumbnail outcome or an error closes it.
					dialog.setMsg(res.getString(R.string.viewfile_progress1));
					dialog.showing();					
				}
				
				@Override
				public void onConnectionFinish(JSONObject content) {
					try {
						xclient = content.getString("xclient");
						filesUrl = content.getString("url");
						filesOauth = content.getString("oauth");
						url_thumb = content.getString("url_thumb");
						oauth_thumb = content.getString("oauth_thumb");
						url_qrcode = content.getString("url_qrcode");
						// Chained only after all six values are stored, because getFileInfo,
						// getThumbLarge and getQRCode read them.
						getFileInfo();					
					} catch (JSONException e) {
						reload("getData 1"+e.getMessage(),false);
					}										
				}
			});
			smartConnection.execute();
		} catch (JSONException e) {
			// Only put can throw here; a failure building the request skips the network call
			// entirely.
			reload("getData 2 "+e.getMessage(),false);
		}			
	}
	
	/**
	 * Second request: calls the file API with the signed URL and header from getData and fills the
	 * screen from its JSON. A body holding an error or redirectUrl key is treated as a
	 * server-reported failure and shown with its code and message, with the dialog offering the
	 * file's web page; missing URL or header goes straight to reload.
	 */
	private void getFileInfo(){
		if(filesUrl != null && !filesUrl.isEmpty() && filesOauth != null && !filesOauth.isEmpty()){
			Api4shared api4shared = new Api4shared(context, filesUrl, filesOauth, xclient, new Api4shared.ApiResponse() {
				
				@Override
				public void onApiStart() {
					dialog.setMsg(res.getString(R.string.viewfile_progress2));								
				}
				
				@Override
				public void onApiFinish(JSONObject jsonData) {
					try {
						if(jsonData != null){
							if(!jsonData.has("error") && !jsonData.has("redirectUrl")){
								
								relativeContent.setVisibility(View.VISIBLE);
								
								// Counts the owner and folder buttons kept visible so the row
								// splits its width evenly, e.g. both present gives a weight sum of
								// 2, one gives 1.
								int visibleButtonCount = 0;
								String historyInfo = "";
								dataName = jsonData.getString("name");
								dataExt = FilenameUtils.getExtension(dataName);
								
								// Long names are cut to 100 characters with the extension
								// re-appended, e.g. a 120-character name ending in .mp4 becomes
								// its first 100 characters plus .mp4, 104 in all.
								if(dataName.length() > 100){
									if(dataExt != null && !dataExt.isEmpty()) dataName = dataName.substring(0, 100)+"."+dataExt;
									else dataName = dataName.substring(0, 100);
								}
								
								toolbar.setTitle(dataName);
								// Replaces each character in the class with an underscore, e.g.
								// a/b:c.mp4 becomes a_b_c.mp4, so the name can be used as a file
								// name on disk.
								legalName = dataName.replaceAll("[|?*<\":>+\\[\\]/']", "_");
								title.setText(dataName);
								
								String infofile = "";
								if(!jsonData.isNull("description")) {
									dataDesc = jsonData.getString("description");
									infofile += dataDesc+"\n";
								}								
								
								// Parses the server timestamp and prints it in the device's zone,
								// e.g. 2015-03-01T10:00:00Z on a UTC+7 device shows 01-03-2015
								// 17:00:00.
								dataDate = jsonData.getString("modified");
								DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
								DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
								DateTime datetime = new DateTime(dataDate, timeZone);
								String dateoutput = formatter.print(datetime);
								infofile += "Date : "+dateoutput+"\n";
								
								dataSize = jsonData.getLong("size");
								String filesize = globalUtils.readableFileSize(dataSize);
								infofile += "Size : "+filesize+"\n";
								
								// Needs both has and isNull since an absent key and a JSON null
								// each hide the owner button; the click opens the owner screen
								// with the id.
								if (jsonData.has("ownerId") && !jsonData.isNull("ownerId")) {
									dataOwnerId = jsonData.getString("ownerId");
									visibleButtonCount++;
									ownerInfo.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view){
											Intent intent = new Intent(context, ViewUsers.class);
											intent.putExtra("ownerId", dataOwnerId);										
											startActivity(intent);
											overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
										}
									});
								} else {
									ownerInfo.setVisibility(View.GONE);
								}
								
								// isNull is also true for a missing key, so parentId needs no
								// separate has check; the click opens the folder screen.
								if(!jsonData.isNull("parentId")){
									dataParentId = jsonData.getString("parentId");
									visibleButtonCount++;
									parentIdInfo.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view){
											Intent intent = new Intent(context, ViewFolder.class);
											intent.putExtra("parentId", dataParentId);										
											startActivity(intent);
											overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
										}
									});
								} else {
									parentIdInfo.setVisibility(View.GONE);
								}
								
								// With neither link the whole row is hidden rather than given a
								// zero weight sum.
								if(visibleButtonCount == 0){
									layoutOwner.setVisibility(View.GONE);
								} else {
									layoutOwner.setWeightSum(visibleButtonCount);
								}
								
								// Reset to empty so the ad choice and the history entry below can
								// call isEmpty on it safely across reloads of the same instance's
								// data.
								dataThumbnailUrl = "";
								// With a thumbnail, closing the progress dialog is left to
								// setThumb's callback; without one it closes now.
								if(!jsonData.isNull("thumbnailUrl")){
									dataThumbnailUrl = jsonData.getString("thumbnailUrl");
									setThumb(dataThumbnailUrl);
									getThumbLarge();
								} else {
									dialog.diss();
								}				
								
								if(!jsonData.isNull("previewUrl")) dataPreviewUrl = jsonData.getString("previewUrl");							
								if(!jsonData.isNull("downloadUrl")) dataDownloadUrl = jsonData.getString("downloadUrl");
								
								// The MIME type picks a drawable by name; getIdentifier returns 0
								// for a name with no drawable, and then the layout's default icon
								// stays.
								if(!jsonData.isNull("mimeType")) {
									dataMimeType = jsonData.getString("mimeType");
									historyInfo += "File type : "+dataMimeType+"\n";
									infofile += "File Type : "+dataMimeType+"\n";
									SmartIcon smartIcon = new SmartIcon(context, dataName, dataMimeType, true);
									dataIcon = smartIcon.getIcon();
									int resID = getResources().getIdentifier(dataIcon , "drawable", getPackageName());
									if(resID != 0) imageIcon.setImageResource(resID);
								} else {
									historyInfo += "File type : application/octet-stream\n";
									dataMimeType = "text/plain";
									dataIcon = "file_unknown";
								}
																
								if(!jsonData.isNull("downloads")){
									dataDownloads = jsonData.getInt("downloads");
									infofile += "Hist : "+dataDownloads+"\n";
								}
								
								// Empty when absent; the existing-file check in the download
								// handler and filePath compare against this value.
								dataMd5 = "";
								if(!jsonData.isNull("md5")) {
									dataMd5 = jsonData.getString("md5");
									infofile += "Md5 : "+dataMd5+"\n";
								}
								
								//{"dimension":"1295x960","height":"960","orientation":"1","width":"1295","make":"HTC","model":"HTC Butterfly"}
								if(!jsonData.isNull("exif")){
									//exifInfo
									dataExif = jsonData.getJSONObject("exif");
									layoutinfoexif.setVisibility(View.VISIBLE);
									String exifinfo = ""; exifTitle.setText("Image Exif Info");
									for(Iterator iterator = dataExif.keys();iterator.hasNext();){									    
									    String currentDynamicKey = (String)iterator.next();
									    String currentDynamicValue = dataExif.getString(currentDynamicKey);
									    // Skips empty values and the literal strings null and
									    // false; keys are capitalized, so make: HTC is shown as
									    // Make : HTC.
									    if (currentDynamicValue.length() != 0 && !"null".equals(currentDynamicValue) && !"false".equals(currentDynamicValue)){									    	
									    	String currentKey = WordUtils.capitalize(currentDynamicKey);
									    	exifinfo += currentKey+" : "+currentDynamicValue+"\n";
									    }								    
									}
									exifContent.setText(exifinfo);
								}
								
								//{"author":"Author artist","disc":"01/02","album":"Album","bitrate":"320","blocksize":"1152",
								//"samplerate":"44100","genre":"Genre","length":"405","year":"2015","title":"Title"}
								if(!jsonData.isNull("id3")){
									// Shares the panel with EXIF: when both are present, the ID3
									// title and text replace the EXIF ones.
									dataID3 = jsonData.getJSONObject("id3");
									layoutinfoexif.setVisibility(View.VISIBLE);
									String exifinfo = ""; exifTitle.setText("ID3 Tag Info");
									for(Iterator iterator = dataID3.keys();iterator.hasNext();){									    
									    String currentDynamicKey = (String)iterator.next();
									    String currentDynamicValue = dataID3.getString(currentDynamicKey);
									    if (currentDynamicValue.length() != 0){
									    	String currentKey = WordUtils.capitalize(currentDynamicKey);
									    	String currentValue;
									    	// Per-key formatting: bitrate 320 shows as 320 kbps, a
									    	// year shorter than four characters such as 15 is
									    	// blanked, samplerate is relabelled Sample Rate, and
									    	// length in seconds goes through the helper's time
									    	// conversion.
									    	if("bitrate".equals(currentDynamicKey)){
									    		currentValue = currentDynamicValue+" kbps";
									    	} else {
									    		currentValue = currentDynamicValue;
									    	}
									    	if("year".equals(currentDynamicKey) && currentDynamicValue.length()<4){
									    		currentValue = "";
									    	}
									    	if("samplerate".equals(currentDynamicKey)){
									    		currentKey = "Sample Rate";
									    	}
									    	if("length".equals(currentDynamicKey)){
									    		currentValue = globalUtils.ConvertSecondToHHMMString(Integer.parseInt(currentValue));
									    	}								    	
									    	// Values blanked above, such as a short year, are left
									    	// out of the text.
									    	if (!TextUtils.isEmpty(currentValue)) {
									    		exifinfo += currentKey+" : "+currentValue+"\n";
									    	}											    	
									    }								    
									}
									exifContent.setText(exifinfo);
								}
								
								fileinfo.setText(infofile);
								// The menu button appears only once the data it acts on is loaded;
								// each tap toggles the dialog open or closed.
								menuOption.setVisibility(View.VISIBLE);								
								menuOption.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view){
										if(menuDialog.isShowing()) menuDialog.dismiss();
										else menuDialog.show();
									}
								});
								
								// The QR image loads in the background; the menu's QR item only
								// toasts an error until it arrives.
								if(url_qrcode != null && !url_qrcode.isEmpty()) getQRCode();
								//If dataThumbnailUrl empty or not available and dataExif and dataID3 null
								if(dataThumbnailUrl.isEmpty() && dataExif == null && dataID3 == null){
									fbLarge();
								} else {
									if(dataExif != null || dataID3 != null){
										fbSmall();
									}
								}
								
								// Wired here rather than in onCreate since the handlers need
								// fileid, legalName and the URLs set above.
								dialogMenu();
								
								// The history entry is written through HistoryUtils on every
								// successful load, with the type line and size line built above.
								historyInfo += "Size : "+globalUtils.readableFileSize(dataSize);
								HistoryUtils historyUtils = new HistoryUtils(context);
								historyUtils.addData(fileid, "file", dataName, dataThumbnailUrl, historyInfo, dataIcon);
							} else {
								// msg and code are read with getString and getInt, so an error
								// body lacking either throws and falls to the generic reload
								// without the web page option.
								String msg = jsonData.getString("msg");
								int code = jsonData.getInt("code");
								reload("File id "+fileid+"\nError Code : "+code+"\n"+msg,true);								
							}
						} else {
							reload("jsonData null",false);
						}
					} catch (JSONException e) {
						reload("jsonData "+e.getMessage(),false);
					}					
				}
			});
			api4shared.execute();			
		} else reload("file oauth null",false);
	}
	
	/**
	 * Loads a 320x50 banner into fbsmall, revealing the container only once an ad arrives and
	 * hiding it on error.
	 */
	private void fbSmall(){
		// A banner already there (exif or id3 and then the thumbnail both ask for one) is kept.
		if(adview != null) return;
		facebookAds = new FacebookAds(context, fbsmall, AdSize.BANNER_320_50);
		// The banner's view is kept in the field that onDestroy destroys.
		adview = facebookAds.getAdView();
		adview.setAdListener(new AdListener() {
			
			@Override
			public void onError(Ad ad, AdError adError) {
				fbsmall.setVisibility(View.GONE);
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
				fbsmall.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAdClicked(Ad ad) {}
		});
	}
	
	/**
	 * Loads a 250-high rectangle into fblarge. Its view is kept in the same field as the banner's,
	 * for onDestroy.
	 */
	private void fbLarge(){		
		facebookAds = new FacebookAds(context, fblarge, AdSize.RECTANGLE_HEIGHT_250);
		adview = facebookAds.getAdView();
		adview.setAdListener(new AdListener() {
			
			@Override
			public void onError(Ad ad, AdError adError) {
				// Hiding on failure leaves no empty 250-high gap under the content.
				fblarge.setVisibility(View.GONE);				
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
				fblarge.setVisibility(View.VISIBLE);				
			}
			
			@Override
			public void onAdClicked(Ad ad) {}
		});
	}
	
	/**
	 * Attaches a listener to each item of the menu dialog. Download and play work from the server
	 * URLs; the sharing items need a verified local copy from filePath and otherwise toast that a
	 * download is needed first. Each handler dismisses the dialog only on the path where it goes
	 * on to act.
	 */
	private void dialogMenu(){
		
		//Download
		TextView menu_download = (TextView) menuDialog.findViewById(R.id.menu_download);
		menu_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// Both the URL and the sanitized name are needed to create a download record;
				// without them only a toast appears.
				if(dataDownloadUrl != null && legalName != null){
					if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
					Boolean dwlFinish = false;
					Boolean invalidFile = false;
					// A known record counts as done only if marked FINISHED and its file still
					// exists; a FINISHED record whose file is gone is removed, so below it is
					// added afresh and restarted. A record in any other state keeps its row and
					// only gets the current URL before restarting.
					if(downloadDB.check(fileid)){
						HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
						String dataFilename = dataFile.get("filename");
						String dataFilepath = dataFile.get("filepath");
						if(StringUtils.equals(dataFile.get("state"), "FINISHED")){
							File file = new File(dataFilepath+"/"+dataFilename);
							if(!file.exists()) downloadDB.removeDownload(fileid);
							else dwlFinish = true;
						}
					} else {										
						// No record: a file already at the target path is adopted if its MD5
						// matches, or failing that if its length equals the reported size, e.g.
						// 1048576 bytes against a size of 1048576. With an empty server MD5
						// neither test runs, so an existing file is reported invalid.
						File file = new File(savePath+"/"+legalName);
						if(file.exists()){
							boolean validToAdd = false;
							long fsize = file.length();
							if(!dataMd5.isEmpty()){
								String md5File = MD5File.calculateMD5(file);								
								if(StringUtils.equals(dataMd5, md5File)){
									validToAdd = true;
									invalidFile = false;
								} else if(StringUtils.equals(String.valueOf(dataSize), String.valueOf(fsize))){
									validToAdd = true;
									invalidFile = false;
								}
							}
							if(validToAdd){
								// Adopting registers the file as a finished download and sends
								// DOWNLOAD_UPDATE for this id, so the service learns of it without
								// transferring anything.
								downloadDB.add(fileid, dataDownloadUrl, legalName, dataThumbnailUrl, fsize, dataIcon, savePath, dataMimeType, dataMd5);
								downloadDB.updateState("FINISHED", fileid);
								Intent intent = new Intent(context, DownloadService.class);
								intent.setAction(DownloadService.DOWNLOAD_UPDATE);
								intent.putExtra("fileid", fileid);
								startService(intent);
								dwlFinish = true;
							} else  invalidFile = true;						
						}
					}		
					
					// An invalid existing file is only reported: nothing is added or started, no
					// progress window opens, and the file stays where it is.
					if(invalidFile) Toast.makeText(context, res.getString(R.string.viewfile_invalidfile,legalName,savePath+"/"+legalName), Toast.LENGTH_LONG).show();
					else if(!dwlFinish) {						
						// Either a fresh record or a refreshed URL on the existing one, then
						// DOWNLOAD_START for this id; a failure to start the service is shown as a
						// toast.
						if(!downloadDB.check(fileid)) downloadDB.add(fileid, dataDownloadUrl, legalName, dataThumbnailUrl, dataSize, dataIcon, savePath, dataMimeType, dataMd5);
						else downloadDB.updateUrl(fileid, dataDownloadUrl);
						try {
							Intent intent = new Intent(context, DownloadService.class);
							intent.setAction(DownloadService.DOWNLOAD_START);
							intent.putExtra("fileid", fileid);
							startService(intent);
						} catch (Exception e) {
							Toast.makeText(context, res.getString(R.string.viewfile_startdwlfailed,e.getMessage()), Toast.LENGTH_LONG).show();
						}												
					}	
					
					// The progress window opens for new, resumed and already finished downloads
					// alike.
					if(!invalidFile){
						DownloadProgress downloadProgress = new DownloadProgress(context, fileid);
						if(downloadProgress != null) downloadProgress.show();
					}									
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_downloadurlnull), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//Play
		TextView menu_play = (TextView) menuDialog.findViewById(R.id.menu_play);
		menu_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// Playing needs a preview URL even when a local copy exists; the verified local
				// path is then preferred over streaming.
				if(dataPreviewUrl != null){
					if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
					String playPath;
					String filePath = filePath();
					if(filePath != null) playPath = filePath;
					else playPath = dataPreviewUrl;
					
					// Video and audio go to the in-app players with the path, name and thumbnail
					// as extras; everything else goes to any app that handles ACTION_VIEW.
					if(StringUtils.startsWithIgnoreCase(dataMimeType, "video")){
						
						Intent intent = new Intent(context, MoviePlayer.class);
						intent.putExtra("videoUrl", playPath);
						intent.putExtra("fileName", dataName);
						intent.putExtra("thumbUrl", dataThumbnailUrl);
						startActivity(intent);
						overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
						
					} else if(StringUtils.startsWithIgnoreCase(dataMimeType, "audio")){
						
						Intent intent = new Intent(context, MusicPlayer.class);
						intent.putExtra("audioUrl", playPath);
						intent.putExtra("audioTitle", dataName);
						intent.putExtra("audioThumb", dataThumbnailUrl);
						startActivity(intent);
						overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
						
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data;
						// Only a local copy is a file; otherwise playPath is the preview URL itself.
						if(!StringUtils.equals(dataIcon, "file_unknown")){
							File file = new File(playPath);
							data = filePath != null ? FileUtils.getContentUri(context, file) : Uri.parse(playPath);
							String[] mimeParts = dataMimeType.split("/");
							intent.setDataAndType(data, mimeParts[0]+"/*");
						} else {
							// For file_unknown no MIME type is set, so the viewer is chosen from
							// the URI alone.
							data = filePath != null ? FileUtils.getContentUri(context, new File(playPath)) : Uri.parse(playPath);
							intent.setData(data);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						// Read permission lets the chosen app open a content URI from FileUtils; a
						// missing handler ends in a toast instead of an uncaught exception.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, res.getString(R.string.noapphandle, dataName), Toast.LENGTH_LONG).show();
						}
					}					
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_playnotallow), Toast.LENGTH_LONG).show();
				}				
			}
		});
		
		//Favorite
		TextView menu_favorite = (TextView) menuDialog.findViewById(R.id.menu_favorite);
		menu_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){				
				// The favorite has the same shape as the history entry: id, name, thumbnail and
				// icon, with size and type lines.
				String favoriteInfo = "Size : "+globalUtils.readableFileSize(dataSize)+"\nFile Type : "+dataMimeType;
				FavoriteUtils favoriteUtils = new FavoriteUtils(context);
				favoriteUtils.addData(fileid, "file", dataName, dataThumbnailUrl, favoriteInfo, dataIcon);
				// Only a favorite not already stored closes the menu and shows the add prompt; an
				// existing one gives a toast naming the file.
				if(!favoriteUtils.isExists()){
					if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
					favoriteUtils.showAdd();
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_favoriteexists, dataName), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//qrcode
		TextView menu_qrcode = (TextView) menuDialog.findViewById(R.id.menu_qrcode);
		menu_qrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// Shows the QR image in a dialog fragment; before the image has loaded the item
				// only toasts an error.
				if(bitmapQRCode != null){									
					QrCode qrCode = new QrCode();
					qrCode.setBitmap(bitmapQRCode);
					if(qrCode != null && !qrCode.isAdded()){
						if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
						qrCode.show(getFragmentManager(), "QR Code");
					} else {
						Toast.makeText(context, res.getString(R.string.viewfile_qrerror), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_qrerror), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//menu_uploadfb
		TextView menu_uploadfb = (TextView) menuDialog.findViewById(R.id.menu_uploadfb);
		menu_uploadfb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				String filePath;
				// Only video and image types are offered here; the copy must be downloaded and
				// verified, and the target app installed, or an install prompt appears instead.
				if(StringUtils.startsWithIgnoreCase(dataMimeType, "video") || StringUtils.startsWithIgnoreCase(dataMimeType, "image")){
					filePath = filePath();
					if(filePath != null) {
						if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();						
						if(globalUtils.isPackageInstalled("com.facebook.katana")){
							try {
								Intent fb = new Intent();
								fb.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
								fb.setAction(Intent.ACTION_SEND);
								if(StringUtils.startsWithIgnoreCase(dataMimeType, "video")){
									fb.setType("video/*");
								} else {
									fb.setType("image/*");
								}						
								fb.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath));
								startActivity(fb);
							} catch (Exception e) {
								Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
							}
						} else {
							globalUtils.dialogInstall("com.facebook.katana", "Facebook");
						}
					} else {
						Toast.makeText(context, res.getString(R.string.viewfile_needdownload,"Facebook"), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_fbnotallow), Toast.LENGTH_LONG).show();
				}				
			}
		});
		
		//menu_sendmsg
		TextView menu_sendmsg = (TextView) menuDialog.findViewById(R.id.menu_sendmsg);
		menu_sendmsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				String filePath = filePath();
				if(filePath != null) {
					if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();						
					if(globalUtils.isPackageInstalled("com.facebook.orca")){
						try {
							Intent msg = new Intent();
							msg.setClassName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler");						
							msg.setAction(Intent.ACTION_SEND);
							if(StringUtils.startsWithIgnoreCase(dataMimeType, "video")){
								msg.setType("video/*");
							} else if(StringUtils.startsWithIgnoreCase(dataMimeType, "audio")){
								msg.setType("audio/*");
							} else if(StringUtils.startsWithIgnoreCase(dataMimeType, "image")){
								msg.setType("image/*");
							} else {
								msg.setType("text/plain");
							}						
							msg.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
							startActivity(msg);
						} catch (Exception e) {
							Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
						}
					} else {
						globalUtils.dialogInstall("com.facebook.orca", "Messenger");
					}
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_needdownload,"Messenger"), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//menu_uploadyt
		TextView menu_uploadyt = (TextView) menuDialog.findViewById(R.id.menu_uploadyt);
		menu_uploadyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				String filePath;
				// Only video qualifies, and it must be downloaded and verified before the upload
				// screen of the target app is opened.
				if(StringUtils.startsWithIgnoreCase(dataMimeType, "video")){
					filePath = filePath();
					if(filePath != null) {
						if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
						if(globalUtils.isPackageInstalled("com.google.android.youtube")){
							try {
								Intent yt = new Intent();
								yt.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
								yt.setAction(Intent.ACTION_SEND);
								yt.setType("video/*");
								yt.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath));
								startActivity(yt);
							} catch (Exception e) {
								Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
							}
						} else {
							globalUtils.dialogInstall("com.google.android.youtube", "Youtube");
						}
					} else {
						Toast.makeText(context, res.getString(R.string.viewfile_needdownload,"Youtube"), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_ytnotallow), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//menu_uploaddrive
		TextView menu_uploaddrive = (TextView) menuDialog.findViewById(R.id.menu_uploaddrive);
		menu_uploaddrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				String filePath = filePath();
				if(filePath != null) {
					if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
					if(globalUtils.isPackageInstalled("com.google.android.apps.docs")){
						try {
							Intent drive;
							ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
							builder.setType("*/*");
							builder.setStream(Uri.parse("file://"+filePath));							
							drive = builder.getIntent();
							drive.setPackage("com.google.android.apps.docs");
							startActivity(drive);						
						} catch (Exception e) {
							Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
						}
					} else {
						globalUtils.dialogInstall("com.google.android.apps.docs", "Google Drive");
					}
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_needdownload,"Google Drive"), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//menu_uploaddropbox
		TextView menu_uploaddropbox = (TextView) menuDialog.findViewById(R.id.menu_uploaddropbox);
		menu_uploaddropbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				String filePath = filePath();
				if(filePath != null) {
					if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();						
					if(globalUtils.isPackageInstalled("com.dropbox.android")){
						try {
							Intent dropbox = new Intent();
							dropbox.setClassName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");						
							dropbox.setAction(Intent.ACTION_SEND);
							if(StringUtils.startsWithIgnoreCase(dataMimeType, "video")){
								dropbox.setType("video/*");
							} else if(StringUtils.startsWithIgnoreCase(dataMimeType, "audio")){
								dropbox.setType("audio/*");
							} else if(StringUtils.startsWithIgnoreCase(dataMimeType, "image")){
								dropbox.setType("image/*");
							} else if(StringUtils.startsWithIgnoreCase(dataMimeType, "text")){
								dropbox.setType("text/*");
							} else {
								dropbox.setType("application/*");
							}
							dropbox.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath));
							startActivity(dropbox);
						} catch (Exception e) {
							Toast.makeText(context, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
						}
					} else {
						globalUtils.dialogInstall("com.dropbox.android", "Dropbox");
					}
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_needdownload,"Dropbox"), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//menu_sharefile
		TextView menu_sharefile = (TextView) menuDialog.findViewById(R.id.menu_sharefile);
		menu_sharefile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				
				// Opens the verified local copy with ACTION_VIEW through a content URI and the
				// file's major type, letting the user pick any app that can handle it.
				String filePath = filePath();
				if(filePath != null) {
					if(menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File file = new File(filePath);
						Uri data = FileUtils.getContentUri(context, file);
						String[] mimeParts = dataMimeType.split("/");
						intent.setDataAndType(data, mimeParts[0]+"/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, res.getString(R.string.noapphandle, dataName), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, res.getString(R.string.viewfile_needdownload,"other Apps"), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Returns the full local path only when a download record exists, its file is present and
	 * MD5File.checkMD5 accepts it against the server hash; every other case gives null, which
	 * callers treat as not downloaded. The check runs again on each call, so each play or share
	 * tap re-verifies the copy.
	 */
	private String filePath(){
		String filePath = null;
		if(downloadDB.check(fileid)){
			HashMap<String, String> dataFile = downloadDB.getDataDownload(fileid);
			String dataFilename = dataFile.get("filename");
			String dataFilepath = dataFile.get("filepath");
			File file = new File(dataFilepath+"/"+dataFilename);
			if(file.exists() && MD5File.checkMD5(dataMd5, file)) filePath = dataFilepath+"/"+dataFilename;
			else filePath = null;			
		} else {
			filePath = null;
		}
		return filePath;
	}
	
	/**
	 * Loads the QR image from url_qrcode in the background and keeps it only when loading
	 * succeeded; a failed load leaves bitmapQRCode null.
	 */
	private void getQRCode(){
		SmartBitmap smartBitmap = new SmartBitmap(context, url_qrcode, false, new SmartBitmap.onBitmapResponse() {
			
			@Override
			public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
				if (bitmap != null) bitmapQRCode = bitmap;
			}
		});
		smartBitmap.execute();
	}
	
	/**
	 * Third API call, using the thumbnail URL and header from getData; a response with redirectUrl
	 * becomes photoUrl and makes the thumbnail card open the photo viewer. Without both values, or
	 * without a redirect, the card gets no click action.
	 */
	private void getThumbLarge(){
		if(url_thumb != null && !url_thumb.isEmpty() && oauth_thumb != null && !oauth_thumb.isEmpty()){
			Api4shared api4shared = new Api4shared(context, url_thumb, oauth_thumb, xclient, new Api4shared.ApiResponse() {				
				@Override
				public void onApiStart() {}				
				@Override
				public void onApiFinish(JSONObject jsonData) {
					if(jsonData != null && jsonData.has("redirectUrl")){
						try {
							photoUrl = jsonData.getString("redirectUrl");
							cardview_thumb.setOnClickListener(new View.OnClickListener() {					
								@Override
								public void onClick(View view) {
									String imageUrl = photoUrl;
									// Decided at click time: for images a verified local copy, if
									// one exists by then, replaces the remote photo URL.
									if(StringUtils.startsWithIgnoreCase(dataMimeType, "image")){
										String localFile = filePath();
										if(localFile != null) imageUrl = localFile;
									}
									Intent intent = new Intent(context, PhotoViews.class);
									intent.putExtra("thumbUrl", imageUrl);
									startActivity(intent);
									overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
								}
							});
						} catch (JSONException e) {}
					}					
				}
			});
			api4shared.execute();
		}
	}
	
	/**
	 * Downloads the small thumbnail and settles both the progress dialog and the ad choice. The
	 * callback reads dataExif and dataID3, which getFileInfo assigns only after calling this
	 * method, so it sees whatever values are in place when the load finishes.
	 */
	private void setThumb(String thumbUrl){
		if(thumbUrl != null && !thumbUrl.isEmpty()) {
			dialog.setMsg(res.getString(R.string.viewfile_progress3));
			SmartBitmap smartBitmap = new SmartBitmap(context, thumbUrl, true, new SmartBitmap.onBitmapResponse() {				
				@Override
				public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
					dialog.diss();
					if (bitmap != null) {
						cardview_thumb.setVisibility(View.VISIBLE);
						thumb.setImageBitmap(bitmap);
						// A shown thumbnail always goes with the banner; fbSmall skips it if the
						// tags already created one.
						fbSmall();
					} else {
						// A failed thumbnail with tags keeps the banner chosen in getFileInfo;
						// with no tags the rectangle fills the space instead.
						if(dataExif == null && dataID3 == null) fbLarge();						
					}
				}
			});
			smartBitmap.execute();
		} else {
			dialog.diss();
		}					
	}
	
	/**
	 * Closes progress and shows the general error text in the inline panel; used alone for bad
	 * launch data and by reload for request failures.
	 */
	private void setError(String msg){
		if(dialog != null) dialog.diss();
		info.setVisibility(View.VISIBLE);
		textinfo.setText(res.getString(R.string.general_error,msg));
	}
	
	/**
	 * Shows the error inline and in a dialog whose reload button finishes this screen and starts
	 * it again with the same intent and fileid. checkfile adds a button opening the file's public
	 * web page, used only for errors the file API reported; Close just dismisses, leaving the
	 * inline error visible.
	 */
	private void reload(String msg, boolean checkfile){
		if(dialog != null) dialog.diss();
		setError(msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
		builder.setMessage(res.getString(R.string.general_error,msg));
		builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
				Intent intent = getIntent();
				intent.putExtra("fileid", fileid);
				startActivity(intent);
			}
		});
		if(checkfile){
			builder.setNegativeButton(res.getString(R.string.checkfile), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://www.4shared.com/file/"+fileid+"/file.html"));
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, res.getString(R.string.noapphandle, "http://www.4shared.com/file/"+fileid+"/file.html"), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		// Showing an alert on a finishing activity would fail to attach its window, so it is
		// skipped when a callback arrives during teardown.
		if(!isFinishing()) alert.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		// The toolbar's up arrow just closes this screen rather than navigating to a parent.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// Back always just finishes this screen, without calling the superclass.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the ad kept in the field before the activity is torn down, and stops download
		// results from reaching this screen once it is gone.
		if(adview != null) adview.destroy();
		// Cleared only if it still points here: after a reload the new instance may have
		// registered itself before this one is destroyed.
		if(MainActivity.viewFiles == this) MainActivity.viewFiles = null;
		super.onDestroy();
	}
	
	/**
	 * Public entry for stopping a download of the given id: deletes its file, drops its record and
	 * toasts a summary appended to info. The file is looked for in the shared Downloads folder
	 * when copyFile is on and in the recorded folder otherwise, e.g. movie.mp4 with copyFile on is
	 * looked for under the Downloads directory.
	 */
	public void downloadStop(String fileid, String info){
		if(downloadDB.check(fileid)) {
			HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
			String dataFilename = dataFile.get("filename");
			String dataFilepath = dataFile.get("filepath");
			File file;
			if(copyFile) file = new File(tmpPath+"/"+dataFilename);
			else file = new File(dataFilepath+"/"+dataFilename);
			if(file.exists()) {
				if(file.delete()) info += "Delete "+dataFilename+" Success\n";
				else info += "Delete "+dataFilename+" Failed\n";
			} else {
				info += "File "+dataFilename+" not exists\n";
			}
			// The record is removed whether the file was deleted, failed to delete or did not
			// exist.
			downloadDB.removeDownload(fileid);
		} else {
			info += "Data "+fileid+" not founnd\n";
		}
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}
}
