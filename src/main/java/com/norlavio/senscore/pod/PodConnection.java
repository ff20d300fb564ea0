package com.norlavio.senscore.pod;

/**
 * Connection to a pod that can report status and take tagged data.
 */
public interface PodConnection {
    public void disconnect2();
    public boolean isConnected();
	public boolean handleData(String tag);
}
