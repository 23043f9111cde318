/*
 * Keeps a text log of beacon notifications in the app's external files directory. Each call writes
 * one timestamped line saying whether the message was notified or skipped as a repeat. If the file
 * is missing or was last changed more than 12 hours ago, the old contents are replaced by a header
 * listing the app version, SDK version, debug flag and device description. The staleness check
 * runs before the file is created, so a missing file counts as stale.
 */
package co.ralrenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import co.ralrenor.utils.Constants;
import co.ralrenor.utils.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@Deprecated
public class NotificationLoggerUtil {
	private final Context context;
	private static final String NOTIFICATION_LOG_FILE_NAME = "notificationsLog.txt";
	public NotificationLoggerUtil(Context context) {
		this.context = context;
	}

	public void log(NearbyMessage nearbyMessage, boolean notifying) {
		// Evaluated before getLogFile(true) creates the file; otherwise a new empty file would
		// look fresh and get no header.
		boolean clean = shouldCleanLog();
		StringBuilder logBuilder = new StringBuilder();
		if (clean) {
			logBuilder.append(getLogHeader());
		}

		// When cleaning, append is false, so the old contents are truncated. Otherwise the entry is
		// added at the end. The writer is closed whether or not the write succeeds.
		try (FileWriter fr = new FileWriter(getLogFile(true), !clean)) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy - hh:mm");
			String time = sdf.format(new Date());
			// Each entry starts with two newlines, then the time, the outcome and the message URL.
			String logMsg = String.format("\n\n%1$s: %2$s - %3$s", time, (notifying) ? "Notified" : "Ignoring repeat notification",
					nearbyMessage.getUrl());
			logBuilder.append(logMsg);
			fr.write(logBuilder.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getLogHeader() {
		StringBuilder notificationLogBuilder = new StringBuilder();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean debugMode = sp.getBoolean(Constants.PREF_DEBUG_MODE, false);
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			// If the package lookup fails, the app-version line is simply left out of the header.
			notificationLogBuilder.append("\n\nApp version: ").append(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		notificationLogBuilder.append("\nSDK version: ").append("0.1.10");
		notificationLogBuilder.append("\nDebug mode: ").append(debugMode);
		notificationLogBuilder.append("\nDevice: ").append(Util.getPrintableDeviceInfo());
		return notificationLogBuilder.toString();
	}

	private boolean shouldCleanLog() {
		// With no file, getLastModified gives 0, so the difference equals the current epoch time,
		// which is far above 12 hours (43,200,000 ms), and the log is started fresh.
		return (System.currentTimeMillis() - getLastModified() > TimeUnit.HOURS.toMillis(12L));
	}

	private long getLastModified() {
		File f = getLogFile(false);
		return ((f != null) && f.exists()) ? f.lastModified() : 0;
	}

	public File getLogFile(boolean createIfNone) {
		File dir = context.getExternalFilesDir(null);
		File logFile = new File(dir.getPath() + File.separator + NOTIFICATION_LOG_FILE_NAME);
		if (createIfNone) {
			try {
				// createNewFile does nothing when the file already exists; failures are only
				// printed, and the path is returned anyway.
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return logFile;
	}
}
