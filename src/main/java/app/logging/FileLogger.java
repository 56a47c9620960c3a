/*
 * Implements ILog by echoing each message to Logcat when it passes the static level threshold and,
 * at every level, queueing a LogWriter on one shared single-thread executor that appends a
 * formatted line to a file under logDir. All settings are static, so they apply to every instance,
 * and the single worker writes lines in call order. Until setLogDir receives a non-empty path,
 * queued records are discarded.
 */
package app.logging;

import android.text.TextUtils;
import android.util.Log;

import com.cylara.utils.ILog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileLogger implements ILog {
	/**
	 * Uses android.util.Log priorities; besides gating Logcat, any value above ERROR switches new
	 * records to the release file names.
	 */
	private static volatile int level = Log.DEBUG;
	private static volatile boolean enabled = true;
	private static boolean filterEnabled = true;
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Joined directly with the file names, so it needs a trailing separator: "/data/logs/" gives
	 * "/data/logs/app_log.txt".
	 */
	private static String logDir;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	public static final synchronized void setLevel(int level) {
		FileLogger.level = level;
	}

	public static final synchronized void setLogDir(String logDir) {
		if (TextUtils.isEmpty(logDir))
			return;
		FileLogger.logDir = logDir;
	}

	public static void setFilterEnabled(boolean filterEnabled) {
		FileLogger.filterEnabled = filterEnabled;
	}

	public static String getLogDir() {
		return logDir;
	}

	private static void enqueue(String level, String tag, String message) {
		if (!enabled)
			return;
		int tid = android.os.Process.myTid();
		int pid = android.os.Process.myPid();
		boolean release = FileLogger.level > Log.ERROR;
		LogWriter w = new LogWriter(level, tag, message, tid, pid, release);
		w.setPriority(Thread.MIN_PRIORITY);
		executor.execute(w);
	}

	@Override
	public void debug(String tag, String text) {
		// The check only gates Logcat; the file record is queued at every level, so debug lines
		// still reach the file when level is WARN.
		if (level <= Log.DEBUG)
			Log.d(tag, text);
		enqueue("D", tag, text);
	}

	@Override
	public void info(String tag, String text) {
		if (level <= Log.INFO)
			Log.i(tag, text);
		enqueue("I", tag, text);
	}

	@Override
	public void warn(String tag, String text) {
		if (level <= Log.WARN)
			Log.w(tag, text);
		enqueue("W", tag, text);
	}

	@Override
	public void error(String tag, String text) {
		if (level <= Log.ERROR)
			Log.e(tag, text);
		enqueue("E", tag, text);
	}

	private static class LogWriter extends Thread {
		private String level;
		private String tag;
		private String message;
		private int tid;
		private int pid;
		private boolean release;
		private LinkedList sensitiveKeys = new LinkedList();

		public LogWriter(String level, String tag, String message, int tid, int pid, boolean release) {
			this.level = level;
			this.tag = tag;
			this.message = message;
			this.tid = tid;
			this.pid = pid;
			this.release = release;//根据日志等级生成日志文件
			// Keys load only if filtering is on at construction; turning it on later leaves this
			// record's list empty, so it is not filtered.
			if (FileLogger.filterEnabled)
				loadSensitiveKeys();
		}

		/**
		 * 读取敏感词库
		 */
		public final void loadSensitiveKeys() {
			sensitiveKeys.clear();
			sensitiveKeys.add("token");
			sensitiveKeys.add("signature");
			sensitiveKeys.add("appid");
			sensitiveKeys.add("state");
			sensitiveKeys.add("authcode");
			sensitiveKeys.add("phoneid");
			sensitiveKeys.add("workphone");
			sensitiveKeys.add("phonenumber");
			sensitiveKeys.add("callednumber");
		}

		public void run() {
			android.os.Process.setThreadPriority(19);
			super.run();
			if (TextUtils.isEmpty(logDir)) {
				return;
			}
			File logDirFile = new File(logDir);
			try {
				// mkdirs is false when the directory already exists, so failure means false with
				// no directory; writing is attempted either way.
				if (!logDirFile.mkdirs() && !logDirFile.exists()) {
					Log.w("CPLog", "Failed to create directory: " + logDirFile.getCanonicalPath());
				}
			} catch (IOException e) {
				Log.e("CPLog", e.toString());
			}
			String logFilePath = logDir + "app_log.txt";
			String backupLogFilePath = logDir + "app_log2.txt";
			if (!release) {
				logFilePath = logDir + "app_log_d.txt";
				backupLogFilePath = logDir + "app_log2_d.txt";
			}
			File logFile = new File(logFilePath);
			try {
				// Past 15 MiB (15,728,640 bytes) the old backup is deleted and the current file
				// becomes the backup, so the append below starts a fresh file.
				if (logFile.length() > 15*1024*1024) {
					File file = new File(backupLogFilePath);
					if (!file.delete() && file.exists()) {
						Log.w("CPLog", "Failed to delete file: " + file.getCanonicalPath());
					}
					if (!logFile.renameTo(file)) {
						Log.w("CPLog", "Failed to rename " + logFile.getCanonicalPath() + " to " + file.getCanonicalPath());
					}
				}
			} catch (IOException e) {
				Log.e("CPLog", e.toString());
			}
			FileWriter fileWriter = null;
			BufferedWriter bufferedWriter = null;
			try {
				String text = dateFormat.format(new Date()) + " " + pid + " " + tid + " " + level + " " + tag + " " + message;
				// A case-insensitive substring test over the whole line, date and tag included;
				// any hit drops the line rather than masking it, so "AuthCode=1" is never written
				// and "statement" matches "state".
				if (filterEnabled && sensitiveKeys != null) {
					String lowerCaseText = text.toLowerCase(Locale.ROOT);
					Iterator it = sensitiveKeys.iterator();
					while (it.hasNext()) {
						if (lowerCaseText.contains((String) it.next())) {
							return;
						}
					}
				}
				// Opened in append mode per record and closed right after, so each line is flushed
				// before the next task runs.
				fileWriter = new FileWriter(logFile, true);
				bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(text);
				bufferedWriter.newLine();
				try {
					bufferedWriter.close();
					fileWriter.close();
				} catch (Throwable t) {
					Log.e("CPLog", "close：ERROR" + t.getMessage());//关闭流异常
				}
			} catch (Throwable t) {
				Log.e("CPLog", "encrypt：ERROR" + t.getMessage());
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();//关闭缓冲流
					}
					if (fileWriter != null) {
						fileWriter.close();
					}
				} catch (Throwable e) {
					Log.e("CPLog", "close：ERROR" + e.getMessage());//关闭流失败
				}
			}
		}
	}
}
