/*
 * Appends formatted sensor frames from local pods to a text file and rotates that file on request.
 * A singleton starts a queue thread and registers a local broadcast receiver: the receiver
 * enqueues data intents, the thread resolves each frame and calls storeFrame, and each write goes
 * through one BufferedWriter guarded by lock. setStorageActive persists the on/off flag and calls
 * rotateFile, which closes the writer, can rename the file with a date prefix, and reopens it when
 * storing is on.
 */
package com.norlavio.senscore.podserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.util.Utils;

import java.io.BufferedWriter;
import java.io.IOException;

public final class FrameStorage {
	
	// static data
	private static FrameStorage instance = null;
	
	// private data after start
	private BroadcastReceiver frameReceiver;
	private Context context;
	private Configuration config;
	FrameStorageThread storageThread;
	
	// private data during execution
	boolean stopped;
	private Object lock = new Object();
	private String fileName = "norlavio_frames.txt";
	private String currentFileName;
	BufferedWriter writer = null;
	boolean isStoring;
	private boolean rotatePending;

	private FrameStorage() {
		// Assigned first so that getInstance returns this object even while the rest of the
		// constructor is still running.
		instance = this;
		isStoring = false;
		rotatePending = false;
		config = Configuration.instance();
		// Reads the persisted storing flag, with false as the fallback, so storing starts in its
		// last saved state.
		config.getBooleanOrStore("PREFS_KEY_BOOL_is_storing_active", isStoring);
		isStoring = config.getBoolean("PREFS_KEY_BOOL_is_storing_active", isStoring);
		context = SenseApi.instance().getContext();
		stopped = false;
		synchronized (lock) {
			currentFileName = fileName;
		}
		storageThread = new FrameStorageThread(this);
		storageThread.start();
		IntentFilter filter = new IntentFilter( "com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE");        
		frameReceiver = new FrameDataReceiver(this);
		MyLocalBroadcastManager.getInstance( context).registerReceiver( frameReceiver, filter);
		this.rotateFile();
	}
	public static FrameStorage getInstance() {
		if (instance == null) {
			new FrameStorage();
		}
		return instance;
	}
	
	synchronized void storeFrame(PodConnector pc, SensorFrame frame) {
		MyLog.d("Storing", "frame rcv");
		
		String dataLine = frame.format(pc.getModel());
		synchronized (lock) { 
			try { 
				// After a failed write, or when storing was off at rotation, the first frame opens
				// the file through append_file, which also writes this line.
				if (this.writer == null) {
					this.writer = Utils.append_file(null, currentFileName, dataLine + "\n", false);
				} else {
					this.writer.write(dataLine + "\n");
		    		this.writer.flush();
				}
			} catch (Exception e) {
				MyLog.e("Storing", e.toString());
				// A failure drops the writer, so the next frame reopens the file instead of
				// reusing the broken stream.
				synchronized (lock) {
					if (this.writer != null) {
						try {
							this.writer.close();
						} catch (IOException e2) {
						}
						this.writer = null;
					}
				}
			}
		}
	}
	
	private void rotateFile() {
		
		synchronized (lock) {
			if (this.writer != null) {
				try {
					this.writer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					this.writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.writer = null;
			}
			if (rotatePending) {
				rotatePending = false;
				// For example, with currentFileName norlavio_frames.txt the file is renamed to the
				// ISO date of now, an underscore and that name; the writer was already flushed and
				// closed above.
				String rotateName = Utils.iso_date(System.currentTimeMillis()) + "_" + currentFileName;
				Utils.file_rename(null, currentFileName, rotateName );
			}
			if (isStoring) {
				String startDate = Utils.iso_date(System.currentTimeMillis());
				this.writer = Utils.append_file(null, currentFileName , startDate + "\n", false);
			}
		}
	}
	/**
	 * The flag is persisted first and then applied through rotateFile, which reopens the file only
	 * when shouldStore is true.
	 */
	public final void setStorageActive(boolean shouldStore, boolean rotateFile) {
		config.setValue("PREFS_KEY_BOOL_is_storing_active", Boolean.valueOf(shouldStore));
		isStoring = shouldStore;
		rotatePending = rotateFile;
		rotateFile();
	}
	public final boolean isStoring() {
		return isStoring;
	}
	public final boolean isRotatePending() {
		return rotatePending;
	}
}
