package a.a;

import java.io.IOException;

/**
 * Stand-in for the error type of the obfuscated socket.io client (not served): thrown by a failed
 * connect of {@link j} and passed to {@link b#a(k)} when the connection fails later.
 */
public class k extends IOException {
	public k(String message, Throwable cause) {
		super(message, cause);
	}
}
