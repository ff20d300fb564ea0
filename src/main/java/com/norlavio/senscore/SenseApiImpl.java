package com.norlavio.senscore;

import android.content.Context;

import com.norlavio.senscore.podserver.FrameStorage;
import com.norlavio.senscore.podserver.RemoteServer;
import com.norlavio.senscore.podserver.SenspodConfigManager;
import com.norlavio.senscore.podserver.StatePublisher;

public final class SenseApiImpl extends SenseApi {
	static String appKey;
	static int connectionType;
	static String serverUrl;
	static String serverToken;
	static int serverPort;
	// Sending to the data server, and retrieval of pod configurations from the API server
	public static boolean enabled = true;
	public static boolean retrievalEnabled = true;

	private SenseApiImpl(Context context) {
		super(context);
	}

	/**
	 * The instance is expected to be registered in sInstance by the superclass constructor, so a
	 * second call does nothing.
	 */
	public static void create(Context context) {
		if (sInstance == null) {
			new SenseApiImpl(context);
		}
		SenseApi currentInstance = sInstance;
	}

	/**
	 * Values are stored statically, so they apply to whichever instance exists, including one
	 * created later.
	 */
	public static final void configure(String username, int connectionType,
			String serverUrl, String serverToken, int serverPort) {
		appKey = username;
		SenseApiImpl.connectionType = connectionType;
		SenseApiImpl.serverUrl = serverUrl;
		SenseApiImpl.serverToken = serverToken;
		SenseApiImpl.serverPort = serverPort;
	}

	public static SenseApiImpl applyRunningMode() {
		return (SenseApiImpl) sInstance;
	}

	@Override
	protected final void startServices() {
		super.startServices();
		// Remote services start only when scanning is allowed; the state publisher additionally
		// needs the API to be ready.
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
		// Mode 0 is tagged "D", any other mode "R".
		return runningMode == 0
				? new StringBuilder(" ").append(versionString).append(scanAllowed ? " podportal.example" : "").append(" D started").toString()
				: new StringBuilder(" ").append(versionString).append(scanAllowed ? " podportal.example" : "").append(" R started").toString();
	}

	public final synchronized String getAppKey() {
		return appKey;
	}

	public final synchronized int getConnectionType() {
		return connectionType;
	}

	public final synchronized String getServerUrl() {
		return serverUrl;
	}

	public final synchronized String getServerToken() {
		return serverToken;
	}

	public final synchronized int getServerPort() {
		return serverPort;
	}
}
