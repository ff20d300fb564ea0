package com.norlavio.senscore.podserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.SenseApiImpl;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.util.BoundedQueue;
import com.norlavio.senscore.util.LocalMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Remote server class.
 * Handles interactions with the remote data server.
 */
public final class RemoteServer {
	/** Mapping between POD UID and pod servers used for posting messages. */
	Map podServers;
	/** SenseCore configuration */
	private Configuration configuration;
	/** Server domain e.g. http://some.address */
	private String serverUrl;
	/** Server port e.g. 80 */
	private int serverPort;
	/** Server token. */
	private String serverToken;
	/** Default token value if left unspecified in the configuration. */
	private String defaultToken = "";
	private BroadcastReceiver stateReceiver;
	private Context context;
	/** Handles sensor data update intents. */
	PodEventThread sensorDataHandler;
	private NodeJsDataSender messageSender;
	/** Replies received from the server. */
	public BoundedQueue replyQueue;
	boolean running = false;
	private boolean publisherActive;
	boolean initialized;
	BoundedQueue sendQueue;
	/**
	 * These are shared across all calls, so fetchPage is synchronized to serialise the requests.
	 */
	static HttpClient httpClient = new DefaultHttpClient();
	static HttpGet httpGet = new HttpGet();
	static HttpContext httpContext = new BasicHttpContext();
	static ClientConnectionManager cliCM = httpClient.getConnectionManager();
	static StringBuilder sb = new StringBuilder("");
	static BufferedReader br = null;
	private static RemoteServer instance;

	static Object lock = new Object();
	static int instanceCount = 0;

	/** Builds a remote server thread. */
	private RemoteServer() {
		// The constructor sets the singleton itself. getInstance is not synchronized, so two
		// threads calling it early could each build one.
		instance = this;
		publisherActive = false;
		running = false;
		this.configuration = Configuration.instance();
		publisherActive = configuration.getBooleanOrStore("PREFS_KEY_BOOL_is_publisher_active", publisherActive);
		podServers = new HashMap();
	}

	private synchronized AbstractPodTask createPodServer(IpodUID uid, PodConnector _connector) {
		AbstractPodTask podServer = null;
		// The server type from the UID wins; when absent it is derived from the sensor ids. If
		// neither gives one, no server is created.
		String serverType = uid.get_pod_server_type();
		if (null == serverType) {
			serverType = PodInfo.findPodType(_connector.getSensorIds());
		}
		if (serverType != null) {
			String type = uid.get_pod_type();
			if (null == type) {
				podServer = new PodServerTypeSensDots(serverType, uid, _connector);
			} else {
				// ATMO is tested before POD2, so a type string holding both gets the AtmoTag
				// handler.
				if (type.contains("ATMO")) {
					// This is the AtmoTag case 
					podServer = new PodServerTypeAtmoTag(serverType, uid, _connector);
				} else if (type.contains("SENSORTAG")) {
					podServer = new PodServerTypeSensorTag(serverType, uid, _connector);
				} else if (type.contains("POD2")) {
					// This is the POD2 case
					podServer = new PodServerTypeSensDots(serverType, uid, _connector);
				} else {
					// Otherwise this is the default config format
					podServer = new PodServerTypeSensDots(serverType, uid, _connector);
				}
			}
			podServers.put(uid, podServer);
		}
		return podServer;
	}

	/** Return the single instance of the webserver. */
	public final static RemoteServer getInstance() {
		if (null == instance) {
			instance = new RemoteServer();
		}
		return instance;
	}

	/**
	 * Used by the thread to remotely access the server.
	 * @param url target URL
	 * @return the page as downloaded, or <code>null</code> on error.
	 */
	public synchronized static String fetchPage(String url) throws ClientProtocolException, IOException {
		MyLog.i("getpagephp", url);
		String resultPageText = null;
		try {
			((AbstractHttpClient) httpClient).setKeepAliveStrategy(new KeepAliveStrategy());
			URI uri = new URI(url);
			httpGet.setURI(uri);
			HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				String line;
				br = new BufferedReader(
						new InputStreamReader(instream), 4096);
				// clear the buffer
				sb.delete(0, sb.length());
				// read the result text
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				br = null;
				instream.close();
				entity.consumeContent();
				resultPageText = sb.toString();
				MyLog.i("getpagephp reply:", resultPageText);
			}
		} catch (Exception e) {
			MyLog.e("RemoteServer", e.toString());
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException e) {
					MyLog.e("RemoteServer", e.getMessage());
				}
			}
		}
		return resultPageText;
	}

	/** Handles the arrival of a full set of values for given (pod, sensorId) frame (time slot) */
	synchronized void dispatchFrame(PodConnector _connector,SensorFrame frame) {
		MyLog.d("RemoteServer", "frame rcv");
		IpodUID uid = _connector.getUid();
		// The server is created lazily on the first frame and cached per UID.
		SensorDataListener podServer = (SensorDataListener) podServers.get(uid);
		if (null == podServer) {
			podServer = createPodServer(uid, _connector);
			if (null == podServer)
				return;
		}
		podServer.onFrame(uid, frame);
	}

	/**
	 * Starts the remote server handling.
	 * All sub-threads are created and the broadcast receiver is registered.
	 * @return always <code>false</code>.
	 */
	public final boolean start(Context context) {
		this.context = context;
		initialized = false;
		try {
			this.serverUrl = SenseApiImpl.getInstance().getNodeServerAddress();
		} catch (Exception e) {
			// quietly ignored, default value handled below
		} finally {
			if ((this.serverUrl == null) || (this.serverUrl.length() == 0)) {
				// Used when the configuration gives no server address.
				this.serverUrl = "http://data-upload.example";
			}
		}
		this.serverPort = 0;
		try {
			this.serverPort = SenseApiImpl.getInstance().getNodeServerPort();
		} catch (Exception e) {
			// quietly ignored, default value handled below
		} finally {
			if (this.serverPort == 0) {
				// Port 0 is taken as unset.
				this.serverPort = 443;
			}
		}
		try {
			this.serverToken = SenseApiImpl.getInstance().getApiServerAddress();
		} catch (Exception e) {
			// quietly ignored, default value handled below
		} finally {
			if ((this.serverToken == null) || (this.serverToken.length() == 0)) {
				this.serverToken = this.defaultToken;
			}
		}
		sensorDataHandler = new PodEventThread(this);
		sensorDataHandler.start();
		IntentFilter filter = new IntentFilter("com.norlavio.senscore.ACTION_POD_STATE_CHANGE");
		filter.addAction("com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE");
		stateReceiver = new PodStateReceiver(this);
		MyLocalBroadcastManager.getInstance(this.context).registerReceiver(stateReceiver, filter);
		// When sending is disabled, messageSender stays null; sendRequest checks the same flag
		// before using it.
		if (SenseApiImpl.enabled) {
			NetworkStatus.getInstance().start(this.context);
			messageSender = NodeJsDataSender.getInstance();
		}
		sendQueue = new BoundedQueue(100);
		replyQueue = new BoundedQueue(100);
		Thread t = new RemoteServerThread(this);
		t.start();
		return false;
	}
	
	public final synchronized boolean notifyPod(IpodUID uid) {
		boolean result = false;
		PodConnector podConnector = PodManager.getConnector(uid);
		if (podConnector != null) {
			// find the pod server
			SensorDataListener podServer = (SensorDataListener) podServers.get(uid);
			if (null == podServer) {
				podServer = createPodServer(uid, podConnector);
				if (null == podServer) {
					return result;
				}
			}
			result = true;
			// A null frame only sets off the INFO and activation logic in onFrame.
			podServer.onFrame(uid, null);
		}
		return result;
	}

	/** Notifies the server of every online local pod (INFO sent for those not yet active). */
	final void notifyPodStates() {
		IpodUID[] uids = PodManager.getConnectedUids();
		for (int i = 0; i < uids.length; i++) {
			PodConnector podConnector = PodManager.getConnector(uids[i]);
			if (uids[i].is_local() && podConnector != null && podConnector.isOnline()) {
				notifyPod(uids[i]);
			}
		}
	}

	/**
	 * Use this method to send messages remotely to the webserver.
	 * @param msg the local send request.
	 * @return <code>false</code> if sending is disabled or the request could not be processed.
	 */
	public final boolean sendRequest(LocalMessage msg) {
		if (!SenseApiImpl.enabled)
			return false;
		// getInstance starts the sender's thread again when a send error has stopped it.
		return NodeJsDataSender.getInstance().send(msg);
	}

	/**
	 * Returns the POD server task piloting messages for the given pod specified by its name.
	 * @param podName name of the pod
	 * @return the handler associated with the specified name, <code>null</code> if name unknown or not mapped.
	 */
	public final synchronized PodServerTypeSensDots getPodServer(String podName) {
		PodServerTypeSensDots result = null;
		IpodUID uid = PodUID.findPod(podName);
		if (uid == null) {
			MyLog.e("RemoteServer", "no pod found for: "+podName);
		} else {
			result = (PodServerTypeSensDots) podServers.get(uid);
		}
		return result;
	}

	/**
	 * @return a string representation of the server address as configured via the configuration
	 */
	public final String getServerAddress() {
		return (serverUrl+":"+serverPort);
	}

	/** Tells whether the pod is active.
	 * @param _uid unique identifier of the pod
	 * @return <code>true</code> if it is active, <code>false</code> if the pod is unknown or not active.
	 */
	public final synchronized boolean isPodActive(IpodUID _uid) {
		boolean result = false;
		PodConnector podConnector = PodManager.getConnector(_uid);
		if (podConnector != null) {
			// find the pod server
			SensorDataListener podServer = (SensorDataListener) podServers.get(_uid);
			if (null == podServer) {
				podServer = createPodServer(_uid, podConnector);
				if (null == podServer) {
					return result;
				}
			}
			try {
				// A server that does not implement Availability throws ClassCastException, which
				// is caught and reported as not active.
				result = ((Availability) podServer).isAvailable();
			} catch (Exception e) {
				// no activity reported if the server provides no specific method to tell about it
			}
		}
		return result;
	}
	
	public final String getToken() {
		return serverToken;
	}


}
