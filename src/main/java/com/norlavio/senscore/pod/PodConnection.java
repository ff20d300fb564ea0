/*
 * Contract for a link to a pod: connecting, disconnecting, status, and message and data handling.
 */
package com.norlavio.senscore.pod;

import java.util.Map;

public interface PodConnection {
    public boolean connect();
    public void disconnect();
    public boolean isConnected();
    public void handleMessage(PodConnector podConnector, Map map);
	public boolean handleData(String tag);
}
