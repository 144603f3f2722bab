/*
 * Routes every log call through dispatch, which masks secret patterns, passes the entry to one
 * shared LogFileManager for file output and then prints it to logcat. initialize must run first,
 * because getLogsDir and getVersionName read the static context. The manager opens a timestamped
 * file in the logs folder on the first entry and writes a device header. It appends entries at
 * INFO and above, and once the file passes 1,000,000 bytes it closes it and prunes old files.
 * createLogZip packs a package list and the contents of the logs folder into a temporary zip.
 */
package com.torbetec.android.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.torbetec.android.core.util.FileUtil;
import com.torbetec.android.core.util.SystemUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Logging facility.
 * 
 * To do error, warn and info logging, simply call
 * <code>Log.error(TAG, message, throwable)</code>. You can pass null for a
 * throwable. The log entries are written in log files stored in the
 * <code>logs</code> folder of the app's files directory.
 * 
 * To get all the log files in a zip file, call <code>Log.createLogZip()</code>.
 */
@SuppressLint("SimpleDateFormat")
public class Log {

	/**
	 * Set by initialize; until then, getLogsDir and getVersionName throw NullPointerException.
	 */
	private static Context context;

	/**
	 * One instance serves all callers, and its synchronized write keeps entries from different
	 * threads from interleaving.
	 */
	private static LogFileManager fileManager = new LogFileManager();

	private static LogHeaderProvider headerProvider;

	/**
	 * Passed to FileUtil.keepNewestFiles at initialize and after each rotation.
	 */
	public static int maxLogFileCount = 20;

	public static class LogFileManager {

		/**
		 * currentFile and stream together mark an open log; if either is null, the next write
		 * opens a new file.
		 */
		private File currentFile;

		private OutputStream stream;

		LogFileManager() {
			this.currentFile = null;
			this.stream = null;
		}

		private synchronized String newLogFileName() {
			return String.format("log_%s.txt", new SimpleDateFormat(
					"yyyy-MM-dd_HH-mm-ss").format(new Date()));
		}

		private synchronized void write(int level, String tag, String message,
				Throwable throwable) {

			if (level < android.util.Log.INFO) {
				// File log only error, warning and info.
				return;
			}

			// Create log entry.

			String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S")
					.format(new Date());
			// The level is written as its android.util.Log number, for example level=4 for INFO
			// and level=6 for ERROR.
			String levelStamp = String.format("level=%d", level);

			StringBuilder logEntry = new StringBuilder().append(dateTime)
					.append(' ').append(levelStamp).append(' ').append(tag)
					.append(' ')
					.append(message != null ? message : "message was null");

			logEntry.append('\n');
			if (throwable != null) {
				logEntry.append(android.util.Log.getStackTraceString(throwable))
						.append('\n');
			}
			String logEntryString = logEntry.toString();

			// Open a file stream for log writing.

			if (this.currentFile == null || this.stream == null) {
				// Any failure while opening the file or writing the header drops this entry. If
				// FileOutputStream throws, stream stays null and the next call tries again.
				try {
					String logFileName = this.newLogFileName();
					this.currentFile = new File(getLogsDir(), logFileName);

					this.stream = new BufferedOutputStream(
							new FileOutputStream(this.currentFile));

					StringBuilder header = new StringBuilder();

					header.append("Log created: ").append(dateTime);
					header.append("\nAndroid OS version: ").append(
							android.os.Build.VERSION.RELEASE);
					header.append("\nPhone model: ")
							.append(android.os.Build.MANUFACTURER).append(" ")
							.append(android.os.Build.MODEL);
					// If this lookup fails, error() re-enters write on the same thread (the lock
					// is reentrant), and because stream is already set, that error line lands in
					// the file before the header.
					header.append("\nBasis Android version: ").append(
							getVersionName());

					// The provider's text is appended straight after the version line with no
					// separator, so it should begin with its own newline.
					if (headerProvider != null) {
						String hp = headerProvider.getHeader();
						if (!TextUtils.isEmpty(hp)) {
							header.append(hp);
						}
					}
					header.append("\n");

					this.stream.write(header.toString().getBytes());
				} catch (Exception e) {
					android.util.Log
							.e("LogFileManager",
									"Could not open log file for writing");
					return;
				}
			}

			// Write log entry and check if current file is too big.

			if (currentFile != null && this.stream != null) {
				// Flushing after each entry pushes the buffered bytes to the file, so
				// currentFile.length() below counts them.
				try {
					this.stream.write(logEntryString.getBytes());
					this.stream.flush();
				} catch (IOException e) {
					android.util.Log.e("LogFileManager",
							"Could not write to log file "
									+ currentFile.getAbsolutePath());
					return;
				}

				// If the current log file is too big (> 1MB), start a new log.

				if (currentFile.length() > 1000000) {
					// The entry that crossed the limit stays in the old file, followed by this
					// warning. Nulling both fields makes the next write start a fresh file.
					String warning = "Current log file ("
							+ currentFile.getName()
							+ ") is too big; starting new log file...";
					try {
						this.stream.write(warning.getBytes());
						this.stream.flush();
					} catch (IOException e) {
						android.util.Log.e("LogFileManager",
								"Failed to write to the current log file "
										+ currentFile.getAbsolutePath());
					} finally {
						try {
							this.stream.close();
						} catch (IOException e2) {
							android.util.Log.e("LogFileManager",
									"Could not close mFileStream "
											+ e2.getMessage());
						}
						this.stream = null;
						this.currentFile = null;
					}

					File[] files = getLogsDir().listFiles();
					FileUtil.keepNewestFiles(files, maxLogFileCount);
				}
			}
		}

		/**
		 * Locks on the LogFileManager class, not on the instance lock that write uses. The package
		 * JSON goes in first, and if it fails it is only logged and skipped. Every file in the
		 * logs folder follows, including the one still open. The method returns null on any other
		 * failure.
		 */
		public static synchronized File createLogArchive() {

			File zipFile;
			try {
				zipFile = File.createTempFile("basis-logs", ".zip",
						context.getDir("tmp", Context.MODE_PRIVATE));
				android.util.Log.i("LogFileManager",
						"Created temporary zip file at "
								+ zipFile.getAbsolutePath());

				ZipOutputStream out = new ZipOutputStream(
						new BufferedOutputStream(new FileOutputStream(zipFile)));
				try {
					JSONObject obj = SystemUtil.buildPackagesJson(null, null, context);
					out.putNextEntry(new ZipEntry("BT_PACKAGES.json"));
					out.write(obj.toString(4).getBytes());
					out.flush();
				} catch (Exception e) {
					android.util.Log.e("LogFileManager",
							"Could not add package list to zip file", e);
				}
				// Write the log files into the zip file.

				File[] files = getLogsDir().listFiles();
				BufferedInputStream origin = null;
				byte[] buffer = new byte[2048];
				// The same 2048-byte buffer is reused for each file, and each input stream is
				// closed before the next file is opened.
				for (File file : files) {
					android.util.Log.i("LogFileManager",
							"Adding log file to zip file " + file.getName());
					origin = new BufferedInputStream(new FileInputStream(file),
							2048);

					out.putNextEntry(new ZipEntry(file.getName()));

					int count;
					while ((count = origin.read(buffer, 0, 2048)) != -1) {
						out.write(buffer, 0, count);
					}
					origin.close();
				}
				out.close();
			} catch (Exception e) {
				android.util.Log.e("LogFileManager",
						"Could not create zip file " + e);
				return null;
			}
			return zipFile;
		}
	}

	/**
	 * Prunes files already in the logs folder before any new file is opened.
	 */
	public static void initialize(Context context,
			LogHeaderProvider headProvider) {
		Log.context = context;
		Log.headerProvider = headProvider;
		android.util.Log.i("Log", "Initializing Basis logging utility...");
		File[] files = getLogsDir().listFiles();
		FileUtil.keepNewestFiles(files, maxLogFileCount);
	}

	public static void i(String funcName, String message) { info(funcName, message); }

	public static void d(String funcName, String message) { debug(funcName, message); }

	public static void e(String funcName, String message) { error(funcName, message); }

	public static void e(String funcName, String message, Throwable throwable) { error(funcName, message, throwable); }

	public static void info(String funcName, String message) {
		dispatch(android.util.Log.INFO, funcName, message, null);
	}

	public static void info(String funcName, String message, Throwable throwable) {
		dispatch(android.util.Log.INFO, funcName, message, throwable);
	}

	/**
	 * Joins the two strings with ":" and logs no stack trace. A null message becomes the text
	 * "null".
	 */
	public static void info(String funcName, String message, String throwable) {
		dispatch(android.util.Log.INFO, funcName, message + ":" + throwable,
				null);
	}

	/**
	 * Debug entries go to logcat only; the file log keeps info and above.
	 */
	public static void debug(String funcName, String message) {
		dispatch(android.util.Log.DEBUG, funcName, message, null);
	}

	public static void debug(String funcName, String message, Throwable throwable) {
		dispatch(android.util.Log.DEBUG, funcName, message, throwable);
	}

	public static void warn(String funcName, String message) {
		dispatch(android.util.Log.WARN, funcName, message, null);
	}

	public static void warn(String funcName, String message, Throwable throwable) {
		dispatch(android.util.Log.WARN, funcName, message, throwable);
	}

	public static void warn(String funcName, String message, String throwable) {
		dispatch(android.util.Log.WARN, funcName, message + ":" + throwable,
				null);
	}

	public static void error(String funcName, String message) {
		dispatch(android.util.Log.ERROR, funcName, message, null);
	}

	public static void error(String funcName, String message,
			Throwable throwable) {
		dispatch(android.util.Log.ERROR, funcName, message, throwable);
	}

	public static void error(String funcName, String message, String throwable) {
		dispatch(android.util.Log.ERROR, funcName, message + ":" + throwable,
				null);
	}

	/**
	 * The file write comes before logcat. Logcat is skipped only when both message and throwable
	 * are null. With a throwable, the stack trace is appended to the logcat text, and a null
	 * message shows up as "null".
	 */
	private static void dispatch(int level, String funcName, String message,
			Throwable throwable) {

		if (message != null) {
			// Secrets are masked before the message is written, so they reach neither the file
			// nor logcat.
			message = redactSecrets(message);
		}

		fileManager.write(level, funcName, message, throwable);

		if (message != null || throwable != null) {
			if (throwable != null) {
				message = message + "\n"
						+ android.util.Log.getStackTraceString(throwable);
			}
			android.util.Log.println(level, funcName, message);
		}

	}

	/**
	 * Each pattern replaces the key and its value together. In "a=1&password=x1&b=2", the value
	 * runs to the next comma, ampersand or semicolon, which gives "a=1&PASSWORD_REDACTED&b=2". The
	 * JSON token patterns need exactly one space after the colon, and the header pattern needs two
	 * word tokens.
	 */
	private static String redactSecrets(String message) {
		message = message.replaceAll("password=[^,&;]+",
				"PASSWORD_REDACTED");
		message = message.replaceAll("client_id=[^,&;]+",
				"CLIENT_ID_REDACTED");
		message = message.replaceAll("client_secret=[^,&;]+",
				"CLIENT_SECRET_REDACTED");
		message = message.replaceAll("\"access_token\": \"[^,}]+\"",
				"ACCESS_TOKEN_REDACTED");
		message = message.replaceAll("\"refresh_token\": \"[^,}]+\"",
				"REFRESH_TOKEN_REDACTED");
		message = message.replaceAll("\"facebook_token\": \"[^,}]+\"",
				"FACEBOOK_TOKEN_REDACTED");
		message = message.replaceAll(
				"X-Basis-Authorization: (\\w+) (\\w+)",
				"BASIS_AUTH_REDACTED");
		return message;
	}

	/**
	 * A fixed name that is separate from the temporary file that createLogArchive creates with a
	 * random suffix.
	 */
	public static String getZipFileName() {
		return "basis-logs.zip";
	}

	public static File createLogZip() {
		return LogFileManager.createLogArchive();
	}

	/**
	 * Returns the log file being written, or null when none is open yet.
	 */
	public static File getLogFile() {
		return fileManager.currentFile;
	}

	public static String getLogFilePath() {
		File file = getLogFile();
		return file != null ? file.getAbsolutePath() : null;
	}

	public static File getLogsDir() {
		// Returns the "logs" folder inside the app's files directory
		File filesDir = context.getFilesDir();
		File logsDir = new File(filesDir, "logs");
		// Runs on every call, so the folder is created again if it was deleted; the result is not
		// checked.
		logsDir.mkdirs();
		return logsDir;
	}

	/**
	 * Returns "" when the lookup fails.
	 */
	public static String getVersionName() {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			error("Log", "getVersionName " + e.getMessage());
		}
		return versionName;
	}
}
