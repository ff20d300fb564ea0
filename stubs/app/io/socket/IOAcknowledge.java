package io.socket;

/**
 * Stand-in for IOAcknowledge of the socket.io Java client (io.socket, not served): the acknowledge
 * passed with each message to {@link IOCallback}; the app never calls it.
 */
public interface IOAcknowledge {
	void ack(Object... args);
}
