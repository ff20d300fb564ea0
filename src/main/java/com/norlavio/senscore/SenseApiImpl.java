/*
 * Provides the concrete singleton of SenseApi: it keeps the node, API and central server addresses
 * and ports in static fields set by configure, and starts the remote services once the base
 * services are up. The create method builds an instance only while sInstance is null, and
 * getInstance casts whatever sInstance holds.
 */
package com.norlavio.senscore;

import android.content.Context;

import com.norlavio.senscore.podserver.FrameStorage;
import com.norlavio.senscore.podserver.RemoteServer;
import com.norlavio.senscore.podserver.SenspodConfigManager;
import com.norlavio.senscore.podserver.StatePublisher;

public final class SenseApiImpl extends SenseApi {
	static String nodeServerAddress;
	static int nodeServerPort;
	static String apiServerAddress;
	static String centralServerAddress;
	static int centralServerPort;
	// Sending to the data server, and retrieval of pod configurations from the API server
	public static boolean enabled = true;
	public static boolean retrievalEnabled = true;

	private SenseApiImpl(Context context) {
		super(context);
	}

	public static void create(Context context) {
		if (sInstance == null) {
			new SenseApiImpl(context);
		}
	}

	/**
	 * Stores the values without locking; the getters below read the same static fields under the
	 * instance lock.
	 */
	public static final void configure(String nodeServerAddress, int nodeServerPort,
			String apiServerAddress, String centralServerAddress, int centralServerPort) {
		SenseApiImpl.nodeServerAddress = nodeServerAddress;
		SenseApiImpl.nodeServerPort = nodeServerPort;
		SenseApiImpl.apiServerAddress = apiServerAddress;
		SenseApiImpl.centralServerAddress = centralServerAddress;
		SenseApiImpl.centralServerPort = centralServerPort;
	}

	public static SenseApiImpl getInstance() {
		return (SenseApiImpl) sInstance;
	}

	@Override
	protected final void startServices() {
		super.startServices();
		// Nothing below runs unless scanning is allowed; the state publisher additionally needs
		// SenseApi.isReady, while the remote server, the configuration manager and frame storage
		// start regardless of it.
		if (SenseApi.scanAllowed) {
			if (SenseApi.isReady()) {
				StatePublisher.getInstance().start(context);
			}
			RemoteServer.getInstance().start(context);
			SenspodConfigManager.getInstance().initialize(context);
			// Frames are stored from the start when storing was left on.
			FrameStorage.getInstance();
		}
	}

	@Override
	protected final String describeVersion() {
		// A runningMode of 0 produces text ending in " D started", any other value " R started";
		// the text between the version and that ending is added only when scanAllowed is true.
		return runningMode == 0
				? new StringBuilder(" ").append(versionString).append(scanAllowed ? " podportal.example" : "").append(" D started").toString()
				: new StringBuilder(" ").append(versionString).append(scanAllowed ? " podportal.example" : "").append(" R started").toString();
	}

	public final synchronized String getNodeServerAddress() {
		return nodeServerAddress;
	}

	public final synchronized int getNodeServerPort() {
		return nodeServerPort;
	}

	public final synchronized String getApiServerAddress() {
		return apiServerAddress;
	}

	public final synchronized String getCentralServerAddress() {
		return centralServerAddress;
	}

	public final synchronized int getCentralServerPort() {
		return centralServerPort;
	}
}
