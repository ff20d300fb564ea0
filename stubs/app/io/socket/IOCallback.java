package io.socket;

import org.json.JSONObject;

/**
 * Stand-in for IOCallback of the socket.io Java client (io.socket, not served), written from what
 * NodeJsDataSender implements: connect, disconnect, a message as text or as a JSON object, an
 * event, and an error.
 */
public interface IOCallback {
	void onConnect();

	void onDisconnect();

	void onMessage(String data, IOAcknowledge ack);

	void on(String event, IOAcknowledge ack, Object... args);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void onError(SocketIOException socketIOException);
}
