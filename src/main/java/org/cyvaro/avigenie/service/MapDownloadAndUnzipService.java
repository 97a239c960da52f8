package org.cyvaro.avigenie.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppConstants;
import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.activity.MapDownloadCompleteActivity;
import org.cyvaro.avigenie.activity.MapDownloadNotificationActivity;

/**
 * Downloads and unzips the maps.
 * The maps must be unzipped as they're downloaded, so the SD card needs room for both the
 * zipped and unzipped data.
 */
public class MapDownloadAndUnzipService extends IntentService {
	
	private final static String logTag = "MapDownloadAndUnzip";
	
	// for showing messages in the notification bar
	NotificationManager notificationManager;
	
	// base directory on the SD card and the name of the map folder inside it
	String baseDir, mapDirName;
	
	File mapDir;
	File tempDir;
	
	// size of zipped data downloaded
	long bytesDownloaded;
	
	// total size after unzipping, needed for progress
	long uncompressedSize;
	
	// length of compressed data for current file being processed
	long currentZipSize;
	
	// number of currently-processed bytes, only used for updating sharedprefs once per MB
	long currentBytesUnzipped;
	
	// for monitoring network connectivity
	ConnectivityManager connectivityManager;
	BroadcastReceiver connectivityReceiver = new MapServiceReceiver(this);
	
	// used while waiting for connectivity
	volatile boolean cancelled = false;
	volatile boolean wifiAvailable = false;
	volatile boolean cellAvailable = false;
	
	boolean useCellData;
	
	// alert for user at end of download
	boolean diskFull;
	
	// the properties contained in the downloaded table of contents
	Properties tocProperties = null;
	
	// see updateProgress()
	int lastPercent = -1;
	
	// for persisting state so we can resume downloading after process is killed
	SharedPreferences prefs = null;
	
	// the list of files, in order, to download and unzip
	String[] mapFiles = null;
	
	// the SD card block size
	int blockSize = 0;
		
	// used so download can keep the CPU from sleeping
	PowerManager.WakeLock wakeLock;
		
	// a string representing the title of this notification
	String title;
	
	public MapDownloadAndUnzipService() {
		super("downloadsvc");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
				
		prefs = getSharedPreferences(AppConstants.downloadType, MODE_PRIVATE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		AVIGenieApplication app = ((AVIGenieApplication) getApplication());
		baseDir = app.getSdCardPath();
		mapDirName = app.getDataFolderSuffix();
		StatFs sfs = new StatFs(baseDir);
		blockSize = sfs.getBlockSize();

		// monitor changes of the connection type
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		IntentFilter filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
		
		// keep the CPU running so downloads don't fail due to standby
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MapDownloadAndUnzip");
		// Without reference counting, updateWakeLock() may call acquire() repeatedly, and a single
		// release() still frees the lock.
		wakeLock.setReferenceCounted(false);
		
	}
	
	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		
		useCellData = intent.getBooleanExtra(getString(R.string.key_use_cell_data), false);
		if (!useCellData) {
			Log.d(logTag, "Not permitted to use cell data");
		}
		
		// acquire the wakelock if a usable network is available
		updateWakeLock();
		
		// locate the created folder
		mapDir = new File(baseDir, mapDirName);
		
		tempDir = new File(mapDir.getAbsolutePath(), "temp");
		tempDir.mkdirs();
		
		// start fresh if no map data is present
		if (!(new File(mapDir, "/usa_can/").exists() || new File(mapDir, "/data/").exists())) {
			clearPrefs();
			clearTemp();
		}
		
		title = getString(R.string.map_download);
		
		// alert no longer needed
		notificationManager.cancel(R.id.maps_available_id);
		
		// opened when the notification is tapped
        Notification notif = new Notification(R.drawable.icon, title, System.currentTimeMillis());
        Intent intentNotification = new Intent(this, MapDownloadNotificationActivity.class);
        
        PendingIntent pi = PendingIntent.getActivity(this, 0, intentNotification, 0);
        notif.setLatestEventInfo(this, title, getString(R.string.md_starting), pi);
        
        // run in the foreground so the system doesn't kill the service
        startForeground(R.id.download_service_id, notif);
        
    	// fetch the table of contents
    	tocProperties = fetchToc();
    	
    	if (tocProperties == null) {
    		finishDownload();
    		return;
    	}
    	boolean error = false;
    	
    	int release =  Integer.valueOf(tocProperties.getProperty("release"));
    	String mapServerDir = tocProperties.getProperty("ServerDir");
    	String mapDirs = tocProperties.getProperty("MapDirs");
    	
    	int prevRelease = prefs.getInt("release",  -1);
    	
    	// A new release invalidates all progress. Prefs, temp and every folder listed in MapDirs
    	// are wiped, but only folders that resolve inside mapDir.
    	if (prevRelease != -1 && release != prevRelease) {
    		clearPrefs();
    		clearTemp();
    		
    		if (mapDirs != null) {
	    		for (String dirName : mapDirs.split(",")) {
	    			File dir = new File(mapDir, dirName);
	    			if (isInsideDir(mapDir, dir)) {
	    				FileUtils.clearDir(dir, true);
	    			}
	    		}
    		}
    	}
    	
    	// Progress saved for a different SD card path does not apply here. This runs after the
    	// release check, so it also clears the release it would otherwise compare.
    	if (!prefs.getString("path", "").equals(baseDir)) {
    		clearPrefs();
    	}
    	
    	String newVersion = tocProperties.getProperty("MapVersion");
    	
    	// get the list of files
    	mapFiles = parseFileList(tocProperties);
    	
    	String uncompressedStr;
    	
    	// The table of contents gives totals for 4K and 32K blocks, matching the block-rounded
    	// sums counted in unzipFile(). Any block size other than 4096 uses the 32K total.
    	if (blockSize == 4096) {
    		uncompressedStr = tocProperties.getProperty("Uncompressed4K");
    	} else {
    		uncompressedStr = tocProperties.getProperty("Uncompressed32K");
    	}
    	
    	uncompressedSize = Long.valueOf(uncompressedStr);
    	
    	bytesDownloaded = prefs.getLong("bytes_downloaded", 0);
    	currentZipSize = prefs.getLong("current_zip_size", 0);
    	currentBytesUnzipped = prefs.getLong("current_bytes_unzipped", 0);
    	
    	int fileNum = 0;
    	
    	// found previous progress
    	if (bytesDownloaded != 0) {
    		// getResumeIndex() falls back to 0 when the saved file name is not in the current
    		// list.
    		fileNum = getResumeIndex();
    	}
    	
    	// keep media scanners out of the map folder
    	File noMedia = new File(mapDir, ".nomedia");
    	// A failure to create the marker file is ignored, because the download does not depend on
    	// it.
    	try { noMedia.createNewFile(); } catch (IOException ie) { /* fine */ }
    	
    	// download files
    	while (fileNum < mapFiles.length) {
          
        	// for resuming
        	String thisFile = mapFiles[fileNum];
        	String thisPath = baseDir;
        	// bytesDownloaded is persisted only here, before each file. A file that is unzipped
        	// again after a restart is counted from this baseline and not counted twice.
        	long thisSize = bytesDownloaded;
        	
        	// The current file and totals are committed before each file, so a restart can locate
        	// where to resume.
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString("server_dir", mapServerDir);
            editor.putString("path", thisPath);
            editor.putString("current_file", thisFile);
            editor.putLong("bytes_downloaded", thisSize);
            editor.putInt("release", release);
            editor.commit();
            
            updateProgress(false);

            File fileToUnzip = new File(tempDir, mapFiles[fileNum]);
            
            // map files are always kept inside the temp folder
            if (!isInsideDir(tempDir, fileToUnzip)) {
            	error = true;
            	break;
            }
            
            // the zip file was already downloaded before the process stopped, so unzip it again
            if (currentZipSize > 0 && fileToUnzip.exists()) {
            	error = !unzipFile(fileToUnzip);
            } else {
            	
            	error = !downloadFile("http://downloads.example/Maps/" + mapServerDir + mapFiles[fileNum], fileToUnzip);

            	if (!error) {
                	// The zip size is saved only after a complete download. A process killed
                	// mid-download leaves it at 0, so the partial zip is fetched again instead of
                	// being unzipped.
                	currentZipSize = fileToUnzip.length();
                	saveZipSize();
            		error = !unzipFile(fileToUnzip);
            	}
            }
            
            if (error) {
            	break;
            }
            
            // delete zip file
        	fileToUnzip.delete();
        	
        	// and clean up progress
            currentZipSize = 0;
            currentBytesUnzipped = 0;
            saveZipSize();
            saveUnzipped();
            
            // on to the next one
        	fileNum++;
        	
        	// this allows us to return as fast as possible
        	if (cancelled) {
        		break;
        	}
        }
    	
    	// if this is true, the service was destroyed
    	if (cancelled) {
    		return;
    	}
    	
    	if (error) {
    		finishDownload();
    		return;
    	}
    		
		boolean success = true;
		
    	// clean up
    	clearPrefs();
    	FileUtils.clearDir(tempDir, true);
    	
    	// create the version file
    	if (writeFile("map_version", newVersion)) {
    		if (!writeFile("map_size", Long.toString(uncompressedSize))) {
    			success = false;
    		}
    	} else {
    		success = false;
    	}
    	
    	if (success) {
    		showProgress(100);
    	}
    	
    	showCompleteActivity(!success, diskFull);
	}
	
	private void showProgress(int percent) {
		Notification notif;
		String messageStr;
        long when = System.currentTimeMillis();
        if (percent < 100) {
        	notif = new Notification(R.drawable.icon, String.format(getString(R.string.percent_complete), percent), when);
        } else {
        	notif = new Notification(R.drawable.icon, getString(R.string.complete), when);
        }
        Intent intentNotification = new Intent(this, MapDownloadNotificationActivity.class);
        
        PendingIntent pi = PendingIntent.getActivity(this, 0, intentNotification, 0);
        messageStr = String.format(getString(R.string.percent_complete), percent);
        notif.setLatestEventInfo(this, title, messageStr, pi);
        
        notificationManager.notify(R.id.download_service_id, notif);		
	}

	
	private void showMessage(String message) {
		long when = System.currentTimeMillis();
		final Notification notif = new Notification( R.drawable.icon, message, when);
        Intent intentNotification = new Intent(this, MapDownloadNotificationActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intentNotification, 0);
        notif.setLatestEventInfo(this, title, message, pi);
        notificationManager.notify(R.id.download_service_id, notif);
	}
	
	// lower the load on notificationManager
	private synchronized void updateProgress(boolean force) {
		// Progress compares the block-rounded unzipped bytes with the expected total. For example,
		// 512 MB of 2048 MB gives 25, capped at 100.
		int p = (int) (bytesDownloaded * 100 / uncompressedSize);
		p = Math.min(p, 100);
		
		// only update every 5 percent, unless forced
		if (force || (p != lastPercent && (p % 5 == 0))) {
			showProgress(p);
			lastPercent = p;
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy called");
		wakeLock.release();
		Log.d(logTag, "wakelock released");
		// Setting cancelled lets the download, unzip and network-wait loops on the worker thread
		// stop early.
		cancelled = true;
		unregisterReceiver(connectivityReceiver);
		
		// leave the foreground state, keeping the notification
		stopForeground(false);
		super.onDestroy();		
	}
	
	private boolean writeFile(String fname, String contents) {
		boolean success = true;
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream (new File(mapDir, fname));
			fout.write((contents + "\n").getBytes());
			fout.close();
		} catch (Exception fe) {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException ne) { /* */ }
			
			String msg = fe.getMessage();
			// A full disk is recognised only by ENOSPC in the exception message.
			if (msg != null && msg.contains("ENOSPC")) {
				diskFull = true;
			}
			success = false;
		}
		
		return success;
	}
	
	public static Properties fetchToc() {

		InputStreamReader streamReader = null;

		// The table of contents is tried three times, 1 second apart. An interrupt gives up at
		// once with null.
		int attemptCount = 3;

		URL url;
		while (attemptCount > 0) {
			try {
				url = new URL("http://downloads.example/Maps/toc_20130702.cfg");
				InputStream stream = new RemoteFile(url).openStream();
				streamReader = new InputStreamReader(stream);
				Properties properties = new Properties();
				properties.load(streamReader);
				streamReader.close();
				return properties;
			} catch (Exception e) {
				if (streamReader != null) {
					try {
						streamReader.close();
					} catch (Exception ne) { /* */ }
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				return null;
			}

			attemptCount--;
		}

		return null;
	}
	
	
	// parses the list of files from the downloaded table of contents, returned in order
	private static String[] parseFileList(Properties properties) {
		
		// examine each of the properties
		Pattern p = Pattern.compile("file([0-9]+)");
		
		ArrayList<String> fileNames = new ArrayList<String>();
		
		ArrayList<Integer> ordinals = new ArrayList<Integer>();
		
		int maxNum = 0;
		int minNum = Integer.MAX_VALUE;
		int ordinal;
		for (String keyName : properties.stringPropertyNames()) {
			Matcher m = p.matcher(keyName);
			if (m.matches()) {
				fileNames.add(keyName);
				ordinal = Integer.valueOf(m.group(1));
				ordinals.add(ordinal);
				minNum = Math.min(minNum, ordinal);
				maxNum = Math.max(maxNum, ordinal);
			}
		}
		
		// The array spans the lowest to highest ordinal, so keys file1..file3 fill three slots in
		// ordinal order, whatever order the keys come in.
		String[] fileList = new String[maxNum - minNum + 1];
		
		for (int i = 0; i < fileNames.size(); i ++) {
			fileList[ordinals.get(i) - minNum] = properties.getProperty(fileNames.get(i));
		}
		
		return fileList;
	}

	private void clearPrefs() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
	
	private int getResumeIndex() {

		
		int resumeIndex = 0;
		
		String fileName = prefs.getString("current_file", "");
		
		if (!fileName.isEmpty()) {
	    	// look for file name
	    	for (int i = 0; i < mapFiles.length; i ++) {
	    		if (fileName.equals(mapFiles[i])) {
	    			resumeIndex = i;
	    			break;
	    		}
	    	}
		}
		
		return resumeIndex;
	}

	private void saveZipSize() {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("current_zip_size", currentZipSize);
		editor.commit();
		
	}
	
	private void saveUnzipped() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("current_bytes_unzipped", currentBytesUnzipped);
		editor.commit();
	}

	


	private void finishDownload() {
		showCompleteActivity(true, diskFull);
	}

	private void waitForNetwork() {
		if (!useCellData) {
			showMessage(getString(R.string.md_wifi_lost));
		} else {
			showMessage(getString(R.string.md_data_lost));
		}
		// This blocks until updateWakeLock(), driven by the connectivity receiver, reports a
		// network, or the service is cancelled.
		while (!wifiAvailable && !cellAvailable && !cancelled) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				cancelled = true;
				break;
			}
		}
		
		// restore the progress notification
		updateProgress(true);		
	}
	
	private static void closeAll(OutputStream[] output, InputStream[] input) {
		for (OutputStream out : output) {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception oe) { /* falls through */ }
		}
		for (InputStream in : input) {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ie) { /* falls through */ }
		}
	}
	
	private void clearTemp() {
		FileUtils.clearDir(tempDir, false);
	}
	
	// true if file lies below dir
	private static boolean isInsideDir(File dir, File file) {
		try {
			// The separator is appended so that a sibling such as "mapsX" does not match "maps",
			// and the folder itself does not count as inside.
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	
	/**
	 * This downloads a file in a robust manner, retrying if necessary.
	 * @param url url to download
	 * @param outfile the file written into
	 * @return true if successful
	 */
	private boolean downloadFile(String url, File outfile) {
		
		boolean success = true;
		
		// get a buffer
		byte[] b = new byte[1024 * 256];
		
		int read;
		
		// these are closed in the catch()
		InputStream  in = null;
		OutputStream out = null;
		
		// a download is attempted three times, with a long delay between each
		int attemptCount = 3;
		
		while (attemptCount > 0) {


			if (!wifiAvailable && !cellAvailable) {
				waitForNetwork();
			}
			
			// this check needs to be here for when no data is available
			if (cancelled) {
				success = false;
				break;
			}
			
			Log.d(logTag, "downloading " + outfile.getName());
			
			try {
				in = new RemoteFile(new URL(url)).openStream();
				out = new FileOutputStream(outfile);
				while ((read = in.read(b)) > 0) {
					out.write(b, 0, read);
					if (!wifiAvailable && !cellAvailable) {
						waitForNetwork();
					}
					if (cancelled) {
						break;
					}
				}
				out.close();
				in.close();
			} catch (Exception dfe) {
				closeAll(new OutputStream[] {out}, new InputStream[] {in});
				// The partial file is removed so a retry starts from an empty file.
				outfile.delete();
				String msg = dfe.getMessage();
				if (msg != null) {
					Log.d(logTag, "Error during download, " + msg);
					// Running out of space ends the download at once, because retrying cannot
					// succeed.
					if (msg.contains("ENOSPC")) {
						// kick out, this won't succeed
						diskFull = true;
						return false;
					}
				} else {
					Log.d(logTag, "Error during download");
				}
				attemptCount--;
				if (attemptCount > 0) {
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException ie) {
						cancelled = true;
					}
				}
				
				if (cancelled) {
					success = false;
					break;
				}
				continue;
			}
			
			// got this far, good
			break;
		}
		
		// three failed attempts, or cancelled
		if (attemptCount == 0 || cancelled) {
			success = false;
		}

		return success;
	}
	

	/**
	 * Unzips a file directly into mapDir. ASSUMES THAT THERE IS ENOUGH ROOM!!
	 * @param fileToUnzip the zip file to extract
	 * @return true on success
	 */
	private boolean unzipFile(File fileToUnzip) {
		
		boolean success = true;

		// check every 1MB
		int lastMB = 0;
		
		// unzip everything
		
		currentBytesUnzipped = 0;
		
		byte[] b = new byte[1024 * 128];
		
		int read;
					
		ZipInputStream in = null;
		
		// this is closed in the catch() if necessary
		OutputStream out = null;

		Log.d(logTag, "unzipping " + fileToUnzip.getName());

		try {
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(fileToUnzip), 128*1024));
			ZipEntry ze = null;
			while ((ze = in.getNextEntry()) != null) {
				long bytesThisFile = 0;
				
				File entryFile = new File(mapDir.getAbsolutePath(), ze.getName());
				// refuse entries that would be written outside the map folder
				if (!entryFile.getCanonicalPath().startsWith(mapDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry outside map folder: " + ze.getName());
				}
				if (ze.isDirectory()) {
					entryFile.mkdirs();
				} else {
					out = new FileOutputStream(entryFile);
					while ((read = in.read(b)) > 0) {
						out.write(b, 0, read);
						bytesThisFile += read;
					}
					out.close();
					out = null;
					
					// filesystem works in multiples of block size
					long extra = bytesThisFile % blockSize;
					if (extra != 0) {
						bytesThisFile += blockSize - extra;
					}
					
					bytesDownloaded += bytesThisFile;
					currentBytesUnzipped += bytesThisFile;
				}
				
				// Unzip progress is persisted only when the whole-MB count changes, to limit
				// commits.
				int currentMB = (int) (currentBytesUnzipped / (1024 * 1024));
				if (currentMB != lastMB) {
					saveUnzipped();
					lastMB = currentMB;
				}
				
				if (cancelled) {
					break;
				}
			}
			
			// close the zip stream
			in.close();
			if (cancelled) {
				success = false;
			}
		} catch (Exception ue) {
			closeAll(new OutputStream[] {out}, new InputStream[] {in});
			String msg = ue.getMessage();
			if (msg != null) {
				if (msg.contains("ENOSPC")) {
					diskFull = true;
				}
				Log.d(logTag, "Error during unzip, " + msg);
			} else {
				Log.d(logTag, "Error during unzip");
			}
			success = false;
		}
		
		return success;
	}
	
	private void showCompleteActivity(boolean failed, boolean diskFull) {
		Intent intent = new Intent(getApplicationContext(), MapDownloadCompleteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(getString(R.string.md_key_failed), failed);
		intent.putExtra(getString(R.string.md_key_disk_full), diskFull);
		startActivity(intent);		
	}
	
	/**
	 * @param prefs the preferences holding the download state
	 * @param mapDirName the map folder, whose temp folder is cleared if no zip is in progress
	 * @return the size of the downloaded data, including unzipped files
	 */
	public static long getDownloadedBytes(SharedPreferences prefs, String mapDirName) {
		long dataBytes = prefs.getLong("bytes_downloaded", 0);
		long currentZipSize = prefs.getLong("current_zip_size", 0);
		long currentBytesUnzipped = prefs.getLong("current_bytes_unzipped", 0);
		
		// While a zip is in progress, its size and its unzipped bytes so far count as downloaded.
		// Otherwise any leftover temp files are partial and are cleared.
		if (currentZipSize > 0) {
			dataBytes += currentZipSize + currentBytesUnzipped;
		} else {
			// clear partial
			FileUtils.clearDir(new File(mapDirName, "temp"), false);
		}
		
		return dataBytes;
	}
	
	final synchronized void updateWakeLock() {
		boolean hasWifi = FileUtils.isWifiAvailable(this);
		// Cell counts as a connection only when the intent allowed cell data.
		boolean hasCell = useCellData;
		if (hasCell) {
			hasCell = FileUtils.hasCell(this);
		}
		boolean goodConnection = hasWifi || hasCell;
		// The wake lock is touched only when availability changes, not on every connectivity
		// broadcast.
		boolean triggerBit = (hasWifi != wifiAvailable) || (hasCell != cellAvailable);
		
		wifiAvailable = hasWifi;
		cellAvailable = hasCell;
		if (triggerBit) {
			if (goodConnection) {
				wakeLock.acquire();
				Log.d(logTag, "wakelock acquired");
			} else {
				wakeLock.release();
				Log.d(logTag, "wakelock released");
			}
		}
	}

}
