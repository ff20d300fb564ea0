package io.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.json.JSONObject;

/**
 * Stand-in for SocketIO of the socket.io Java client (io.socket, not served), with the calls
 * NodeJsDataSender and ConnectionMonitor make: connect(url, callback), isConnected(), disconnect()
 * and send(JSONObject). Transport: one JSON message a line over TCP to the URL's host and port;
 * each line received is passed to the callback.
 */
public class SocketIO {
	private Socket socket;
	private Writer writer;
	private IOCallback callback;
	private volatile boolean closed;

	/** Connects to the URL's host and port; the callback then gets connect, messages and disconnect. */
	public void connect(String url, IOCallback callback) throws SocketIOException {
		try {
			URI uri = new URI(url);
			socket = new Socket();
			// A URL without a port gives -1 here and the connect fails, while the socket.io client
			// would use the scheme's default port.
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		} catch (Exception e) {
			closed = true;
			throw new SocketIOException(e.toString(), e);
		}
		this.callback = callback;
		new Thread(this::receive, "socket.io stand-in").start();
	}

	public boolean isConnected() {
		return socket != null && !closed;
	}

	public void disconnect() {
		closed = true;
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/** Sends one JSON message; a failure goes to the callback's error. */
	public void send(JSONObject json) {
		try {
			synchronized (this) {
				writer.write(json.toString() + "\n");
				writer.flush();
			}
		} catch (IOException e) {
			callback.onError(new SocketIOException(e.toString(), e));
		}
	}

	private void receive() {
		callback.onConnect();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("{")) {
					callback.onMessage(new JSONObject(line), null);
				} else {
					callback.onMessage(line, null);
				}
			}
		} catch (Exception e) {
			if (!closed) {
				callback.onError(new SocketIOException(e.toString(), e));
				return;
			}
		}
		if (!closed) {
			closed = true;
			callback.onDisconnect();
		}
	}
}
