package a.a;

import org.json.JSONObject;

/**
 * Stand-in for the callback interface of the obfuscated socket.io client (not served), written
 * from what NodeJsDataSender implements: connect c(), disconnect d(), a message as text or as a
 * JSON object, an event, and an error.
 */
public interface b {
	void c();

	void d();

	void a(String message, a_2 ack);

	void a(String event, a_2 ack, Object... args);

	void a(JSONObject message, a_2 ack);

	void a(k error);
}
