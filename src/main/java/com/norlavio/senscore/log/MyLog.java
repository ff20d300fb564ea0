/*
 * Provides leveled logging through static d, e, i, v and w calls. Each call that passes the level
 * check formats a line, queues it, appends it to the open log file if there is one, and may echo
 * it to Logcat. The first write starts a background MyLog thread, which moves queued lines into
 * logBuffer. get_and_clear_log returns that buffer and empties it. Failures in file output are
 * swallowed, so logging calls do not throw them.
 */
package com.norlavio.senscore.log;

import android.util.Log;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.util.BoundedQueue;
import com.norlavio.senscore.util.Utils;

import java.io.BufferedWriter;
import java.io.File;

public class MyLog extends Thread {
	static BoundedQueue messageQueue;

	static {
		messageQueue = new BoundedQueue(200);
	}

	static boolean running = false;

	protected static int level = 1;
	protected static boolean echoToLogcat = false;
	/**
	 * Set by openLogFile; when it is null, lines still reach the queue and buffer.
	 */
	private static BufferedWriter writer = null;
	public static StringBuilder logBuffer = new StringBuilder();
	private static StringBuilder pendingLine = new StringBuilder();
	/**
	 * Once logBuffer grows past this length, it is cut back to its first bufferResetLength
	 * characters, so 10050 characters keeps the oldest 5000 and drops the newest.
	 */
	private static final int maxBufferLength = 10000;
	private static final int bufferResetLength = 5000;

	/**
	 * Returns the file only if an append writer was obtained, and always empties logBuffer.
	 */
	public static File openLogFile(String filename) {
		File file = Utils.write_file(null, filename, "open init");
		if (file != null) {
			writer = Utils.append_file(file, " -", false);
		}
		logBuffer.delete(0, logBuffer.length());
		return writer == null ? null : file;
	}

	public static void clearLog() {
		logBuffer.delete(0, logBuffer.length());
	}

	/**
	 * Thresholds: level 1 logs only e, 2 adds w, 3 adds i, 4 adds d, and 5 adds v. A negative
	 * value falls back to 1.
	 */
	public static void setLogLevel(int logVerbosity, boolean detailed) {
		if (logVerbosity >= 0) {
			level = logVerbosity;
		} else {
			level = 1;
		}
		echoToLogcat = detailed;
	}

	/**
	 * Synchronized on the class because every caller shares pendingLine and the file writer.
	 */
	synchronized private static void write(String levelName, String triggerId, String msg) {
		pendingLine.delete(0, pendingLine.length());
		// running is set before the new thread starts, so a second quick write starts no other one.
		if (!running) {
			running = true;
			new MyLog().start();
		}
		pendingLine.append("\n > ");
		pendingLine.append(levelName);
		pendingLine.append("-");
		pendingLine.append(Utils.iso_date(System.currentTimeMillis()));
		pendingLine.append("-");
		pendingLine.append(triggerId);
		pendingLine.append("-");
		pendingLine.append(msg);

		// The line is queued before the file write, so a failing writer does not stop it reaching
		// logBuffer.
		messageQueue.put(pendingLine.toString());

		try {
			if (writer != null) {
				writer.append(pendingLine.toString());
				writer.flush();
			}
		} catch (Exception ex) {
			// ignored
		}

	}

	public static void d(String triggerId, String msg) {
		if (level > 3) {
			write("D", triggerId, msg);
			if (echoToLogcat) {
				Log.d(triggerId, msg);
			}
		}
	}

	public static void e(String triggerId, String msg) {
		if (level > 0) {
			write("E", triggerId, msg);
			if (echoToLogcat) {
				Log.e(triggerId, msg);
			}
		}
	}

	public static String get_and_clear_log() {
		String result;
		if (logBuffer == null) {
			result = null;
		} else {
			result = logBuffer.toString();
			logBuffer.delete(0, logBuffer.length());
		}

		return result;
	}

	public static void i(String triggerId, String msg) {
		if (level > 2) {
			write("I", triggerId, msg);
			if (echoToLogcat) {
				Log.i(triggerId, msg);
			}
		}
	}

	public static void v(String triggerId, String msg) {
		if (level > 4) {
			write("V", triggerId, msg);
			if (echoToLogcat) {
				Log.v(triggerId, msg);
			}
		}
	}

	public static void w(String triggerId, String msg) {
		if (level > 1) {
			write("W", triggerId, msg);
			if (echoToLogcat) {
				Log.w(triggerId, msg);
			}
		}
	}

	@Override
	public void run() {
		running = true;
		if (SenseApi.debugMode) {
			Thread.currentThread().setName("MyLog");
		}
		clearLog();
		try {
			while (running) {

				logBuffer.append((String) messageQueue.take());
				if (logBuffer.length() > maxBufferLength) {
					logBuffer.delete(bufferResetLength, logBuffer.length());
				}
			}
		} catch (Exception ex) {
		}
		running = false;
		clearLog();
	}
}
