/*
 * Publishes the status of each pod to a central server over a TCP socket and runs the text
 * commands that the server sends back. start resolves the host and port, launches the publisher
 * thread (run), a CommandListenerThread, a broadcast receiver that queues updates on pod events,
 * and a Handler task that periodically queues every pod. run takes pod ids from stateQueue,
 * connects lazily and writes one set_device_status line per id; a write failure nulls the writer
 * so the next id reconnects. handleRemoteCommand parses incoming lines, drives the pod connectors,
 * and signals success with tone(1) and failure with tone(2).
 */
package com.norlavio.senscore.podserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.SenseApiImpl;
import com.norlavio.senscore.TimeSync;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.util.BoundedQueue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

public final class StatePublisher implements Runnable {

	// static data
		private static StatePublisher instance = null;
	/**
	 * Fallbacks used by start when the central server address is unavailable or empty, or the port
	 * is zero.
	 */
	private String defaultHost = "publisher.example";
	private int defaultPort = 843;
	
	// private data after start
		private BroadcastReceiver podStateReceiver;
	private ArrayList pendingList = new ArrayList();
	private String host;
	private int port;
	private Context context;
	private Socket socket;
	private BufferedWriter writer;
	Handler handler;
	Runnable publisherTask; 
	/**
	 * Milliseconds between periodic publishes; updatePublishPeriod replaces it with the stored
	 * value and keeps it between 1000 and 60000.
	 */
	private int publishPeriod = 20000;
	private Configuration config;
	
	// private data during execution
	protected Thread thread;
	/**
	 * Checked by the publisher thread, the command listener and the periodic task; each stops its
	 * loop or its rescheduling once the flag is set.
	 */
	boolean stopped;
	protected CommandListenerThread cmdListener = null;
	/**
	 * Shared with CommandListenerThread, which reads commands from it; connect replaces it or sets
	 * it to null.
	 */
	protected BufferedReader reader;
	BoundedQueue stateQueue;
	boolean isPublisherActive;

	private StatePublisher() {
		instance = this;
		config = Configuration.instance();
		// At construction the default for the active flag is whether the API is ready; later
		// refreshes in updatePublishPeriod default to true.
		isPublisherActive = Boolean.valueOf(config.getBooleanOrStore("PREFS_KEY_BOOL_IS_PUBLISHER_ACTIVE", SenseApi.isReady()) );
		this.publishPeriod = Integer.valueOf(config.getIntOrStore("PREFS_KEY_INT_publisher_server_periode", this.publishPeriod));
		stateQueue = new BoundedQueue(100);
	}
	public static StatePublisher getInstance() {
		if (instance == null) {
			new StatePublisher();
		}
		return instance;
	}
	
	/**
	 * A command is words separated by one or more spaces: an ignored first word, the pod name, the
	 * command name (case-insensitive), then arguments. For example, 'cmd pod7 senspod_reset'
	 * becomes SENSPOD_RESET and writes reset to the pod if handleData accepts reset. now is taken
	 * on entry, so the epoch sync offset is measured against that moment.
	 */
	public static void handleRemoteCommand(String msg) {
		
		long now = System.currentTimeMillis();
		if (!Configuration.instance().getBoolean("PREFS_KEY_BOOL_REMOTE_CMD", true))
			return;
		PodConnector pod;
		try {
			MyLog.e("StatePublisher", "cmd received: " + msg);
			String[] words = msg.split( " +" );
			if (words.length < 3) {
				if (SenseApi.debugMode) {
					MyLog.w("StatePublisher", ".handle_remote_command: nb of params too small");
				}							
				SenseApi.instance().tone(2);
				return;
			}
			String pod_name = words[1];
			// The pod is looked up or created under SOURCE_IO_BT; a null id or a missing connector
			// ends with the failure tone.
			IpodUID puid = PodUID.getOrCreate( pod_name, "SOURCE_IO_BT" );
			if (puid == null ) {
				MyLog.w("StatePublisher", ".handle_remote_command: senspod (" + pod_name + "), not found.");
				SenseApi.instance().tone(2);
				return;
			}
			pod = PodManager.getConnector(puid);
			if (pod == null) {
				if (SenseApi.debugMode) {
					MyLog.w("StatePublisher", ".handle_remote_command: senspod (" + pod_name + "), not found.");
				}							
				SenseApi.instance().tone(2);
				return;
			}
			if (words[2].length() == 0) {
				if (SenseApi.debugMode) {
					MyLog.w("StatePublisher", ".handle_remote_command: no command.");
				}							
				SenseApi.instance().tone(2);
				return;
			}
			String cmd = words[2].toUpperCase();
			if (cmd.equals("START_MEASUREMENT")) {
				// When the pod is already active or refuses reset, only prepareCommand runs;
				// otherwise reset is also written.
				if (    pod.isActive()
					 || !pod.handleData("reset")) {
						// may already be active forcing a command start
					pod.prepareCommand();
				} else {
					pod.prepareCommand();
					pod.writeString("reset\n");
				}										
				SenseApi.instance().tone(1);								
			} else if (cmd.equals("STOP_MEASUREMENT")) {
				pod.stopMeasurement();
				SenseApi.instance().tone(1);							
			} else if (cmd.equals("SENSPOD_SETTIME")) {
				if (pod.handleData("settime")) {
					pod.prepareCommand();
					pod.writeString("settime");
					pod.writeString("reset\n");							
					SenseApi.instance().tone(1);
				} else {
					SenseApi.instance().tone(2);
				}		
			} else if (cmd.equals("WRITE_POD_CONFIG")) {
				// Needs at least one argument; a split limit of 4 keeps the whole remainder,
				// spaces included, as params. For example, 'x pod1 WRITE_POD_CONFIG a=1!!b=2'
				// gives onStatus the text a=1, a newline, b=2, sent between suspend and reboot.
				if (words.length > 3 && pod.handleData("PUT")) {
					pod.prepareCommand();
					pod.writeString("suspend\n");							
					String params = msg.split(" +", 4)[3];
					pod.onStatus(decodeParam(params));
					pod.writeString("reboot\n");							
					SenseApi.instance().tone(1);										
				} else {
					SenseApi.instance().tone(2);
				}		
			} else if (cmd.equals("WRITE_SENSPOD_FILE")) {						
				if (pod.handleData("PUT")) {
					// Needs a name in words[3] and content after it; the limit-5 split keeps the
					// spaces inside the content.
					if (words.length < 5) {
						if (SenseApi.debugMode) {
							MyLog.w("StatePublisher", ".handle_remote_command: " + cmd + ", missing params expected 5 ( got " + words.length + ").");
						}							
						SenseApi.instance().tone(2);		
						return;
					}
					pod.prepareCommand();
					pod.writeString("suspend\n");
					pod.onEvent(words[3], decodeParam(msg.split(" +", 5)[4]));
					pod.writeString("reboot\n");							
					SenseApi.instance().tone(1);										
				} else {
					SenseApi.instance().tone(2);
				}		
			} else if (cmd.equals("READ_POD_CONFIG")) {						
				if (pod.handleData(cmd)) {
					if (SenseApi.debugMode) {
						MyLog.w("StatePublisher", ".handle_remote_command: not yet implemented command (" + cmd + ").");
					}							
					SenseApi.instance().tone(2);		
				} else {
					SenseApi.instance().tone(2);
				}
			} else if (cmd.equals("READ_SENSPOD_FILE")) {
				if (SenseApi.debugMode) {
					MyLog.w("StatePublisher", ".handle_remote_command: not yet implemented command (" + cmd + ").");
				}
				SenseApi.instance().tone(2);		
			} else if (cmd.equals("SENSPOD_SUSPEND")) { 
				if (pod.handleData("suspend")) {
					pod.prepareCommand();
					pod.writeString("suspend\n");							
					SenseApi.instance().tone(1);								
				} else {
					SenseApi.instance().tone(2);
				}		
			} else if (cmd.equals("SENSPOD_RESET")) { 
				if (pod.handleData("reset")) {
					pod.prepareCommand();
					pod.writeString("reset\n");									
					SenseApi.instance().tone(1);								
				} else {
					SenseApi.instance().tone(2);
				}
			} else if (cmd.equals("SENSPOD_SHUTDOWN")) { 
				if (pod.handleData("shutdown")) {
					pod.prepareCommand();
					pod.writeString("shutdown\n");									
					SenseApi.instance().tone(1);								
				} else {
					SenseApi.instance().tone(2);
				}
			} else if (cmd.equals("SYNCHRO_EPOCH_SENSPOD")) {
				if (words.length < 4) {
					if (SenseApi.debugMode) {
						MyLog.w("StatePublisher", ".handle_remote_command: " + cmd + ", missing params, expected 4 ( got " + words.length + ").");
					}
					SenseApi.instance().tone(2);		
					return;
				}
				try {
					// The offset is server epoch minus local time at entry: ts 1000500 and now
					// 1000000 give an offset of 500.
					long ts = Long.parseLong(words[3]);
					TimeSync.setOffset( ts - now);
					SenseApi.instance().tone(1);
				} catch (Exception e) {
					MyLog.e("StatePublisher", "SYNCHRONISE_PODS error: " + e.toString());
					SenseApi.instance().tone(2);	
				}
			} else {
				if (SenseApi.debugMode) {
					MyLog.w("StatePublisher", ".handle_remote_command: invalid command (" + cmd + ").");
				}
				SenseApi.instance().tone(2);		
				return;
			}
		} catch (Exception e) {
			MyLog.e("StatePublisher", e.toString());
			e.printStackTrace();
		}
	}
	
    
	/**
	 * Unescapes command arguments: '!!' becomes a newline, then '!-' becomes '!'. The order
	 * matters: '!-!' contains no '!!', so it turns into a literal '!!', while the reverse order
	 * would turn it into a newline.
	 */
	private static String decodeParam(String param) {
    	String p = param.replaceAll("!!", "\n");
    	p = p.replace("!-","!");
    	return p;
    }
	
	/**
	 * Called before each periodic run. It refreshes the active flag and clamps the stored period
	 * to 1000–60000 ms; a stored 500, for example, becomes 1000. The clamped value is written back
	 * only when it differs from the period held before the call.
	 */
	final int updatePublishPeriod() {
		this.isPublisherActive = Boolean.valueOf(config.getBooleanOrStore("PREFS_KEY_BOOL_IS_PUBLISHER_ACTIVE", true) );
		int p = this.publishPeriod;
		this.publishPeriod = config.getInt("PREFS_KEY_INT_publisher_server_periode", this.publishPeriod);
		if (this.publishPeriod < 1000) {
			this.publishPeriod = 1000;
		}
		else if (this.publishPeriod > 60000) {
			this.publishPeriod = 60000;
		}
		if ( p != this.publishPeriod) {
			this.config.setValue("PREFS_KEY_INT_publisher_server_periode", Integer.valueOf(this.publishPeriod) );
		}
		return this.publishPeriod;
	}
	// connect to the publishing server
	private boolean connect() {
    	
		// Returns false and leaves the current connection untouched when no network is available.
		if (!NetworkStatus.getInstance().isNetworkAvailable()) {
			return false;
		}
		try {
			// Tears down any old connection first: the listener is told to stop, then the writer,
			// reader and socket are closed and cleared, with each failure ignored.
			if ( this.socket != null ) {
				try {
					if (this.cmdListener != null) {
						this.cmdListener.stopListening();
					}
				} catch (Exception e) {}
				try {
					if ( this.writer != null ) this.writer.close(); this.writer = null;
				} catch (Exception e) {}
				try {
					if ( this.reader != null ) this.reader.close(); this.reader = null;
				} catch (Exception e) {}
				try {
					if ( this.socket != null ) this.socket.close(); this.socket = null;
				} catch (Exception e) {}
			}
			this.socket = new Socket( this.host, this.port);
			if (this.socket == null) {
				this.writer = null;
				this.reader = null;
				return false;
			}
	        
	        if (!this.socket.isConnected()) {
				this.socket = null;
				MyLog.w("StatePublisher", "unable to connect to central server");
				return false;
	        }		
	        this.writer = new BufferedWriter( new OutputStreamWriter( this.socket.getOutputStream()));
	        this.reader = new BufferedReader (new InputStreamReader ( this.socket.getInputStream()), 4096);
	    	
	    } catch(Exception e) {
			// On failure all three fields are set to null, so isConnected reports false and run
			// retries with the next queued id.
			e.printStackTrace();
			MyLog.e("StatePublisher", ".connect " + e.toString());
			this.socket = null;
			this.writer = null;
			this.reader = null;
	        return false;
	    }
		return true;
	}
	
	// queue a pd update message
	public final void queueUpdate(IpodUID uid) {
		// Only enqueues; the send happens later on the publisher thread in run.
		stateQueue.put(uid);
	}
	public final boolean start(Context c) {
		this.context = c;
		try {
			// The host falls back to defaultHost when the lookup throws or returns null or empty;
			// the finally block covers the case of an empty result.
			this.host = SenseApiImpl.getInstance().getCentralServerAddress();
		} catch (Exception e) {	
			if (this.host == null || this.host.length() == 0) {
				this.host = defaultHost;
			}
		} finally {
			if (this.host == null || this.host.length() == 0) {
				this.host = defaultHost;
			}
		}
		this.port = 0;
		try {
			this.port = SenseApiImpl.getInstance().getCentralServerPort();
		} catch (Exception e) {
		} finally {
			if (this.port == 0) {
				this.port = defaultPort;
			}
		}
		this.stopped = false;
		// The thread, listener, receiver and periodic task are created only on the first start;
		// later calls refresh only host, port and stopped.
		if (this.thread == null) {
			// start the thread
			this.thread = new Thread( this);
			this.thread.start();
			if ( this.cmdListener == null) {
				new CommandListenerThread( this);
			}
			IntentFilter filter = new IntentFilter( "com.norlavio.senscore.ACTION_POD_STATE_CHANGE");	        
			filter.addAction( "com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED");
			
			this.podStateReceiver = new LocalPodReceiver(this);
			MyLocalBroadcastManager.getInstance( this.context).registerReceiver( this.podStateReceiver, filter);
	        
			// Handler() binds to the calling thread's Looper, so start must run on a thread that
			// has one; the periodic task then runs on that thread.
			this.handler = new Handler();
			this.publisherTask = new PeriodicPublishTask(this);
			this.handler.postDelayed( publisherTask, this.updatePublishPeriod()); 
		}
		return false;
	}
	public final boolean isConnected() {
		return this.writer != null;
	}
	// queue an update for all pods
	final void publishAllPods() {
		PodConnector pcs[] = PodManager.getAllConnectors();
		if (pcs != null) {
			for (PodConnector pc : pcs) {
        	   	queueUpdate(pc.getUid());
        	}
		}
	}
	@Override
	public final void run() {
        if (SenseApi.debugMode) {
			Thread.currentThread().setName("StatePublisher");
        }
		while (!this.stopped) {
			// Ids taken while publishing is inactive or stopped are discarded.
			PodUID uid = (PodUID)stateQueue.take();
			if (    this.isPublisherActive
					 && !this.stopped) {
		    	try {
					if (uid.get_name() == null) {
						continue;
					}
					PodConnector pc = PodManager.getConnector(uid);
					if ( pc == null ) {
						continue;
					}
			    	// Connects lazily; if connect fails, this id is dropped and the next one tries
			    	// again.
			    	if (this.writer == null) {
			    		this.connect();
			    	}
			    	if (this.writer != null) {
			    		
			    		// Starts a new command listener if the previous one ended, for example on
			    		// end of stream or a read error.
			    		if (this.cmdListener == null) {
			    			new CommandListenerThread( this);
			    		}
			    		
			    		// Line format: 'set_device_status <addr> <name>' followed by two spaces
			    		// and C when online, V when running, or U otherwise, e.g.
			    		// 'set_device_status <addr> pod7  C'.
			    		StringBuilder msg = new StringBuilder("set_device_status");
			    			msg.append(" ");
			    			msg.append(uid.get_address_part());
			    			msg.append(" ");
			    			msg.append(uid.get_name());
			    			msg.append(" ");
			    			if (pc.isOnline()) {
			    				msg.append(" C");
				    		} else if (pc.isRunning()) {
				    			msg.append(" V");
				    		} else {
				    			msg.append(" U");
				    		}			    			
				            
							this.writer.append( msg.toString());
				            this.writer.newLine();
				            this.writer.flush();
				            MyLog.i("StatePublisher", msg.toString());
				    	}
			    
		    	} catch (Exception e) {
		    		// A failed write drops the writer so the next id reconnects; connect then
		    		// closes the old socket.
		    		this.writer = null;
					e.printStackTrace();
					MyLog.e("StatePublisher", ".publish_pod_state " + e.toString());
		    	} 
			}
		}
	}
}
