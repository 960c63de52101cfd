/*
 * Android service that turns intents carrying a "fileid" extra into actions on per-file
 * DownloadThread objects, which it keeps in a map keyed by file id. onStartCommand picks the
 * handler by the intent's action. Start and resume create and start a thread when none is mapped.
 * Pause and stop act on the mapped thread, and finish drops the map entry. When no thread is
 * mapped, pause only writes the PAUSE state to DownloadDB and broadcasts an update, and stop
 * broadcasts a result saying the thread was not found.
 */
package com.dorvivia.sharedpremium.dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dorvivia.sharedpremium.db.DownloadDB;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadService extends Service {
	
	/**
	 * Action strings for incoming commands and outgoing broadcasts; DownloadThread also sends
	 * DOWNLOAD_UPDATE and DOWNLOAD_FINISH with the same "fileid" extra.
	 */
	public static String DOWNLOAD_START = "DOWNLOAD_START";
	public static String DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";
	public static String DOWNLOAD_STOP = "DOWNLOAD_STOP";
	public static String DOWNLOAD_PAUSE = "DOWNLOAD_PAUSE";
	public static String DOWNLOAD_RESUME = "DOWNLOAD_RESUME";
	public static String DOWNLOAD_STOP_RESULT = "DOWNLOAD_STOP_RESULT";
	public static String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";
	
	/**
	 * Created on the first command; an entry stays until stop or finish removes it, even after its
	 * thread's run has returned.
	 */
	private HashMap<String, DownloadThread> listDownload;
	private Context context;
	private final DownloadDB downloadDB;
	
	public DownloadService() {
		context = this;
		downloadDB = new DownloadDB(this);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (listDownload == null)
			listDownload = new HashMap<String, DownloadThread>();
		
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			String fileid = intent.getStringExtra("fileid");
			// Returning here keeps a null or empty key out of every handler and out of the map.
			if (fileid == null || fileid.isEmpty()) return Service.START_NOT_STICKY;
			
			if (StringUtils.equals(action, DOWNLOAD_START)) {
				startDownload(fileid);
			}
			
			if (StringUtils.equals(action, DOWNLOAD_PAUSE)) {
				pauseDownload(fileid);
			}
			
			if (StringUtils.equals(action, DOWNLOAD_RESUME)) {
				resumeDownload(fileid);
			}
			
			if (StringUtils.equals(action, DOWNLOAD_STOP)) {
				stopDownload(fileid);
			}
			
			if (StringUtils.equals(action, DOWNLOAD_FINISH)) {
				finishDownload(fileid);
			}
		}
		
		// With START_NOT_STICKY the system does not recreate the service after killing it, so the
		// map and its threads are not rebuilt.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	private void startDownload(String fileid) {
		// A second start for the same id does nothing while its thread is still in the map, unless
		// that download failed: its thread has ended, so a new one retries it.
		if (listDownload.get(fileid) == null || StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
			DownloadThread downloadThread = new DownloadThread(context, fileid);
			downloadThread.downloadStart();
			listDownload.put(fileid, downloadThread);
		}
	}
	
	/**
	 * Only forgets the thread; the thread itself is not touched.
	 */
	private void finishDownload(String fileid) {
		if (listDownload.get(fileid) != null) {
			listDownload.remove(fileid);
		}
	}
	
	/**
	 * With no live thread, only the stored state changes, so a later resume creates a fresh
	 * thread.
	 */
	private void pauseDownload(String fileid) {
		DownloadThread downloadThread = listDownload.get(fileid);
		if (downloadThread != null) downloadThread.downloadPause();
		else {
			downloadDB.updateState("PAUSE", fileid);
			updateIntent(fileid);
		}
	}
	
	/**
	 * A fresh thread continues from the bytes already on disk, because its constructor measures
	 * the existing file.
	 */
	private void resumeDownload(String fileid) {
		DownloadThread downloadThread = listDownload.get(fileid);
		if (downloadThread != null) downloadThread.downloadResume();
		else {
			downloadThread = new DownloadThread(context, fileid);
			downloadThread.downloadStart();
			listDownload.put(fileid, downloadThread);
		}
	}
	
	/**
	 * The thread is paused and forgotten rather than ended, and the caller gets a
	 * DOWNLOAD_STOP_RESULT broadcast whose "info" text says whether a thread was found.
	 */
	private void stopDownload(String fileid) {
		String info = "";
		DownloadThread downloadThread = listDownload.get(fileid);
		if (downloadThread != null) {
			downloadThread.downloadRemove();
			listDownload.remove(fileid);
			info += "Remove Thead Success\n";
		} else {
			info += "Thead not found\n";
		}
		
		Intent intent = new Intent(DOWNLOAD_STOP_RESULT);
		intent.putExtra("fileid", fileid);
		intent.putExtra("info", info);
		context.sendBroadcast(intent);
	}
	
	private void updateIntent(String fileid) {
		Intent intent = new Intent(DOWNLOAD_UPDATE);
		intent.putExtra("fileid", fileid);
		context.sendBroadcast(intent);
	}
}
