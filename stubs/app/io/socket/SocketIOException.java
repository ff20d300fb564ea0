package io.socket;

import java.io.IOException;

/**
 * Stand-in for SocketIOException of the socket.io Java client (io.socket, not served): thrown by a
 * failed connect of {@link SocketIO} and passed to {@link IOCallback#onError} when the connection
 * fails later. Here it is an IOException, so a failed connect reaches the caller's IOException
 * handler.
 */
public class SocketIOException extends IOException {
	public SocketIOException(String message, Exception ex) {
		super(message, ex);
	}
}
