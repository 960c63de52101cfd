/*
 * Downloads one file recorded in DownloadDB under its id, resumes from bytes already on disk and
 * checks the result against the stored MD5. The constructor reads preferences and the DB row; if
 * data is missing it sets error and errorMsg, and otherwise processData locates the partial file
 * and builds the Thread that downloadStart starts. run either finishes at once when the existing
 * file's MD5 already matches, or resolves one redirect, requests the remaining byte range and
 * writes chunks while broadcasting progress. downloadPause, downloadResume and downloadRemove use
 * pauseLock to block and wake that loop. With the copy-file preference set, the file lands in the
 * public Downloads folder and copyFile moves it into the folder granted by treeUri.
 */
package com.dorvivia.sharedpremium.dm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.utils.MD5File;
import com.dorvivia.sharedpremium.utils.ReportLimit;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadThread implements Runnable {
	
	private final String fileid;
	private String errorMsg;
	private boolean error;
	private String url;
	private String filename;
	/**
	 * Expected length in bytes from the DB row; it is the divisor of every percent figure and the
	 * end of the Range header.
	 */
	private Long size;
	private String path;
	private File filePath;
	private RandomAccessFile accessFile;
	private FileOutputStream fileStream;
	/**
	 * Bytes already in the file; used as the Range start and to choose between appending and
	 * overwriting.
	 */
	private long downloaded = 0;
	private HttpURLConnection conn;
	private final Context context;
	private boolean copyFile;
	private final String treeUri;
	private final String defaultPath;
	/**
	 * Set by checkSum on an MD5 match; the read loop stops at its next chunk.
	 */
	private boolean finished;
	private String md5File;
	private String md5;
	/**
	 * Replaced by the row's "mime" value whenever the DB row is loaded.
	 */
	private String mime = "text/plain";
	/**
	 * Only processData creates this, so it stays null when the constructor set error, and
	 * downloadStart then starts nothing.
	 */
	private Thread thread;
	private boolean paused;
	/**
	 * Guards paused; the read loop waits on it, and pause, resume and remove take it to change the
	 * flag.
	 */
	private final Object pauseLock;
	private DownloadDB downloadDB;
	
	public DownloadThread(Context context, String fileid) {
		finished = false;
		error = false;
		this.context = context;
		this.fileid = fileid;
		
		downloadDB = new DownloadDB(context);
		
		SmartPreferences smartPreferences = new SmartPreferences(context);
		copyFile = smartPreferences.getCopyFile();
		treeUri = smartPreferences.getTreeUri();
		
		File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		defaultPath = downloadPath.getAbsolutePath();
		pauseLock = new Object();
		
		// mkdir makes only the last folder level, so a missing parent leaves error set.
		if (!downloadPath.exists() && !downloadPath.mkdir()) {
			error = true;
			errorMsg = "Cannot create default download folder\n" + defaultPath;
		}
		
		if (!error) {
			if (fileid == null || fileid.isEmpty()) {
				error = true;
				errorMsg =  "File ID is null or empty";
			} else if (downloadDB.check(fileid)) {
				HashMap<String, String> dwlData = downloadDB.getDataDownload(fileid);
				if (dwlData == null || dwlData.size() == 0) {
					error = true;
					errorMsg =  "Cannot get data from file id " + fileid;
				} else {
					url = dwlData.get("url");
					filename = dwlData.get("filename");
					String filesize = dwlData.get("size");
					path = dwlData.get("filepath");
					mime = dwlData.get("mime");
					md5 = dwlData.get("md5");
					// A size of "0" is rejected because size later divides the byte count for the
					// progress percent.
					if (url == null || url.isEmpty() || filename == null || filename.isEmpty() || filesize == null || filesize.isEmpty() || path == null || path.isEmpty() || StringUtils.equalsIgnoreCase(filesize, "0")) {
						error = true;
						errorMsg = "Missing Download Data" +
								"\nUrl : " + url +
								"\nfilename : " + filename +
								"\nfilesize : " + filesize +
								"\nfilepath : " + path;
					} else {
						size = Long.valueOf(filesize);
						processData();
					}
				}
			} else {
				error = true;
				errorMsg = "File ID " + fileid + " not found in Download DB";
			}
		}
	}
	
	/**
	 * The directory depends on copyFile: the public Downloads folder or the stored path. A
	 * non-empty existing file sets the resume offset, and its MD5 lets run skip the network when
	 * the file is already complete.
	 */
	private void processData() {
		if (copyFile) {
			filePath = new File(defaultPath + "/" + filename);
			if (filePath.exists() && filePath.length() != 0) {
				downloaded = filePath.length();
				md5File = MD5File.calculateMD5(filePath);
			}
		} else {
			filePath = new File(path + "/" + filename);
			if (filePath.exists() && filePath.length() != 0) {
				downloaded = filePath.length();
				md5File = MD5File.calculateMD5(filePath);
			}
		}
		
		// The thread is named after the file id.
		thread = new Thread(this, fileid);
	}
	
	// Resolves a single redirect by hand; returns null when the URL gives neither 2xx nor 3xx with a Location
	private String getUrlDirect() {
		String redirectUrl = null;
		try {
			URL connurl = new URL(url);
			HttpURLConnection con = (HttpURLConnection) connurl.openConnection();
			con.setRequestProperty("User-Agent", "Android");
			con.setRequestMethod("GET");
			con.setInstanceFollowRedirects(false);
			con.connect();
			Integer httpCode = con.getResponseCode();
			// Codes match on their first two digits: 200 or 206 keep the original URL, and 301 or
			// 302 take Location as it is, following only one hop. Exceptions are swallowed and
			// yield null, which run reports as "Redirect URL is null".
			if (StringUtils.startsWith(httpCode.toString(), "20")) redirectUrl = url;
			else if (StringUtils.startsWith(httpCode.toString(), "30")) {
				String tempUrl = con.getHeaderField("Location");
				if (tempUrl != null) {
					redirectUrl = tempUrl;
				}
			}
			con.disconnect();
		} catch (MalformedURLException e) {
		} catch (ProtocolException e) {
		} catch (IOException e) {
		}
		return redirectUrl;
	}
	
	@Override
	public void run() {
		if (error) {
			if (downloadDB.check(fileid)) {
				downloadDB.updateMsg(fileid, errorMsg);
				downloadDB.updateState("FAILED", fileid);
			}
			
			Toast.makeText(context,context.getResources().getString(R.string.general_error, errorMsg), Toast.LENGTH_LONG).show();
			updateIntent();
		} else if (md5File != null && md5 != null && StringUtils.equals(md5File, md5)) {
			if (copyFile) copyFile();
			else {
				downloadDB.updateState("FINISHED", fileid);
				updateIntent();
				refreshMedia(path + "/" + filename);
			}
		} else {
			String newUrl = getUrlDirect();
			if (newUrl != null) {
				Integer lastPercent = 0;
				boolean checkingsum = false;
				try {
					URL connurl = new URL(newUrl);
					conn = (HttpURLConnection) connurl.openConnection();
					conn.setRequestProperty("User-Agent", "Android");
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					// Example: with 4000 bytes on disk and size 10000, the header is
					// "bytes=4000-10000".
					if (downloaded != 0) conn.setRequestProperty("Range", "bytes=" + downloaded + "-" + size);
					conn.connect();
					int responseCode = conn.getResponseCode();
					String contentType = conn.getContentType();
					
					if (!StringUtils.startsWith(String.valueOf(responseCode), "20")) {
						error = true; errorMsg = "ResponseCode : " + responseCode + "\nurl : " + url;
						downloadDB.updateMsg(fileid, errorMsg);
						downloadDB.updateState("FAILED", fileid);
						updateIntent();
					} else if (StringUtils.startsWithIgnoreCase(contentType, "text/html")) {
						error = true;
						errorMsg = "Content Type : " + contentType + "\nResponseCode : " + responseCode + "\nurl : " + url;
						downloadDB.updateMsg(fileid, errorMsg);
						downloadDB.updateState("FAILED", fileid);
						updateIntent();
						new ReportLimit(context);
					} else {
						downloadDB.updateState("DOWNLOADING", fileid);
						// A server that ignores the Range sends the whole file (200, not 206), so
						// the file is written again from its start instead of appended to.
						if (responseCode != HttpURLConnection.HTTP_PARTIAL) downloaded = 0;
						ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());
						// Writes go through fileStream, not accessFile. fileStream appends when
						// downloaded is non-zero and truncates the file otherwise.
						accessFile = new RandomAccessFile(filePath, "rwd");
						accessFile.seek(downloaded);
						fileStream = new FileOutputStream(filePath, downloaded != 0);
						ByteBuffer buffer = ByteBuffer.allocate(1024);
						int bytesRead;
						// Ends when read returns 0 or -1, or when a matching checksum has set
						// finished.
						while ((bytesRead = rbc.read(buffer)) > 0 && !finished) {
							byte[] data = new byte[bytesRead];
							System.arraycopy(buffer.array(), 0, data, 0, bytesRead);
							buffer.clear();
							downloaded += bytesRead;
							fileStream.write(data, 0, bytesRead);
							// Rounded percent: 4995 of 10000 bytes gives 49.95 + 0.5, which
							// truncates to 50. A broadcast goes out only when this value changes.
							int percen = (int) ((downloaded * 100.0) / size + 0.5);
							if (lastPercent != percen) {
								lastPercent = percen;
								updateIntent();
								// At 100 percent the MD5 is checked early, and a match sets
								// finished, which ends the loop.
								if (percen == 100 && !checkingsum) if (checkSum(false))checkingsum = true;
							}
							// wait releases pauseLock, so downloadResume can take it and notify.
							// An interrupt is ignored and paused is tested again.
							synchronized (pauseLock) {
								while(paused) {
									try {
										updateIntent();
										pauseLock.wait();
									} catch (InterruptedException ignored) {}
								}
							}
						}
						fileStream.flush();
						// Skipped when the check inside the loop already matched and finished it.
						if (!checkingsum && checkSum(false))checkingsum = true;
					}
				} catch (MalformedURLException e) {
					// A message containing "end of stream" is not recorded as a failure; the final
					// checksum in finally decides the outcome.
					if (!StringUtils.containsIgnoreCase(e.getMessage(), "end of stream")) {
						// error keeps the final checksum from replacing this message.
						error = true;
						downloadDB.updateState("FAILED", fileid);
						downloadDB.updateMsg(fileid, "#1 " + e.getMessage());
						updateIntent();
					}
				} catch (IOException e) {
					if (!StringUtils.containsIgnoreCase(e.getMessage(), "end of stream")) {
						error = true;
						downloadDB.updateState("FAILED", fileid);
						downloadDB.updateMsg(fileid, "#2 " + e.getMessage());
						updateIntent();
					}
				} finally {
					// The final checksum runs with finalCheck true, so a mismatch is recorded as
					// FAILED with both hashes. When error is already set, checkSum does nothing
					// and the earlier message stays.
					updateIntent();
					if (!checkingsum) checkSum(true);
					try {
						if (fileStream != null) fileStream.close();
						if (accessFile != null) accessFile.close();
						if (conn != null) conn.disconnect();
					} catch (IOException ignored) {}
				}
			} else {
				error = true;
				errorMsg = "Redirect URL is null n" + "\nurl : " + url;
				downloadDB.updateMsg(fileid, errorMsg);
				downloadDB.updateState("FAILED", fileid);
				updateIntent();
			}
		}
	}
	
	/**
	 * Hashes the whole file each time. On a match it sets finished, broadcasts DOWNLOAD_FINISH,
	 * then either copies the file or marks it FINISHED and scans it, and returns true. A mismatch
	 * writes FAILED only when finalCheck is true. Returns false whenever error is set.
	 */
	private boolean checkSum(boolean finalCheck) {
		if (!error) {
			md5File = MD5File.calculateMD5(filePath);
			if (md5 != null && md5File != null && StringUtils.equals(md5File, md5)) {
				finished = true;
				updateFinish();
				if (copyFile) copyFile();
				else {
					downloadDB.updateState("FINISHED", fileid);
					updateIntent();
					refreshMedia(path + "/" + filename);
				}
				return true;
			} else if (finalCheck) {
				downloadDB.updateState("FAILED", fileid);
				downloadDB.updateMsg(fileid,"Invalid MD5 Checksum" +
						"\nMD5 File : " + md5File +
						"\nMD5 : " + md5);
				updateIntent();
			}
		}
		return false;
	}
	
	public void downloadStart() {
		// A Java Thread can be started only once; a second call on the same object throws
		// IllegalThreadStateException.
		if (thread != null) thread.start();
	}
	
	public void downloadPause() {
		synchronized(pauseLock) {
			paused = true;
			downloadDB.updateState("PAUSE", fileid);
			updateIntent();
		}
	}
	
	/**
	 * notify wakes the one loop thread that may be waiting on pauseLock.
	 */
	public void downloadResume() {
		synchronized(pauseLock) {
			paused = false;
			downloadDB.updateState("DOWNLOADING", fileid);
			updateIntent();
			pauseLock.notify();
		}
	}
	
	private void updateFinish() {
		Intent intent = new Intent(DownloadService.DOWNLOAD_FINISH);
		intent.putExtra("fileid", fileid);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sets the same flag as a pause but sends no broadcast. The loop then waits on pauseLock until
	 * downloadResume is called on this same object.
	 */
	public void downloadRemove() {
		synchronized(pauseLock) {
			paused = true;
			downloadDB.updateState("PAUSE", fileid);
		}
	}
	
	private void updateIntent() {
		Intent intent = new Intent(DownloadService.DOWNLOAD_UPDATE);
		intent.putExtra("fileid", fileid);
		context.sendBroadcast(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void copyFile() {
		downloadDB.updateState("MOVING", fileid);
		updateIntent();
		File file = new File(defaultPath + "/" + filename);
		File targetFile = new File(path + "/" + filename);
		Uri uriTree = Uri.parse(treeUri);
		BufferedInputStream inStream = null;
		OutputStream outStream = null;
		// Cleared once the whole file is copied; otherwise the download stays in the public
		// Downloads folder and is marked FAILED, so a retry copies it again.
		String copyError = "Cannot create " + filename + " in the save folder";
		
		try {
			DocumentFile docFile = DocumentFile.fromTreeUri(context, uriTree);
			if (targetFile.exists()) {
				for (DocumentFile listFile : docFile.listFiles()) {
					if (listFile.getName().equals(filename)) {
						DocumentsContract.deleteDocument(context.getContentResolver(), listFile.getUri());
						break;
					}
				}
			}
			
			DocumentFile newFile = docFile.createFile(mime, filename);
			// createFile gives null when the folder refuses the document; outStream stays null.
			if (newFile != null) outStream = context.getContentResolver().openOutputStream(newFile.getUri());
			if (outStream != null) {
				inStream = new BufferedInputStream(new FileInputStream(file));
				byte[] buf = new byte[1024];
				long copied = 0;
				int len;
				int lastPercent = 0;
				while ((len = inStream.read(buf)) > 0) {
					copied += len;
					outStream.write(buf, 0, len);
					// Progress uses the expected size, so a source of a different length gives
					// percentages that do not end at 100.
					int percen = (int) ((copied * 100.0) / size + 0.5);
					if (lastPercent != percen) {
						lastPercent = percen;
						updateIntent();
					}
				}
				copyError = null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			copyError = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			copyError = e.getMessage();
		} finally {
			// Runs even after an exception, so the state always leaves MOVING.
			if (copyError == null) {
				file.delete();
				downloadDB.updateState("FINISHED", fileid);
				refreshMedia(path + "/" + filename);
			} else {
				downloadDB.updateMsg(fileid, "Copy failed\n" + copyError);
				downloadDB.updateState("FAILED", fileid);
			}
			updateIntent();
			
			try {
				if (inStream != null) inStream.close();
				if (outStream != null) outStream.close();
			} catch (IOException ignored) {}
		}
	}
	
	public void refreshMedia(String filepath) {
		File file = new File(filepath);
		// On KitKat and later the scan is requested both by broadcast and through
		// MediaScannerConnection, whose completion callback does nothing. Older versions broadcast
		// MEDIA_MOUNTED for the file URI instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
			
			MediaScannerConnection.scanFile(context,
					new String[] { filepath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		} else {
			Uri contentUri = Uri.parse("file://" + filepath);
			Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri);
			context.sendBroadcast(intent);
		}
	}
}
