package a.a;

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
 * Stand-in for the connection of the obfuscated socket.io client (not served), with the calls
 * NodeJsDataSender and ConnectionMonitor make: connect a(url, callback), isConnected d(),
 * disconnect c() and send a(JSONObject). Transport: one JSON message a line over TCP to the URL's
 * host and port; each line received is passed to the callback.
 */
public class j implements Runnable {
	private Socket socket;
	private Writer writer;
	private b callback;
	private volatile boolean closed;

	/** Connects to the URL's host and port; the callback then gets connect, messages and disconnect. */
	public void a(String url, b cb) throws k {
		try {
			URI uri = new URI(url);
			socket = new Socket();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		} catch (Exception e) {
			closed = true;
			throw new k(e.toString(), e);
		}
		callback = cb;
		new Thread(this, "socket.io stand-in").start();
	}

	public boolean d() {
		return socket != null && !closed;
	}

	public void c() {
		closed = true;
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/** Sends one JSON message; a failure goes to the callback's error. */
	public void a(JSONObject message) {
		try {
			synchronized (this) {
				writer.write(message.toString() + "\n");
				writer.flush();
			}
		} catch (IOException e) {
			callback.a(new k(e.toString(), e));
		}
	}

	public void run() {
		callback.c();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("{")) {
					callback.a(new JSONObject(line), new a_2());
				} else {
					callback.a(line, new a_2());
				}
			}
		} catch (Exception e) {
			if (!closed) {
				callback.a(new k(e.toString(), e));
				return;
			}
		}
		if (!closed) {
			closed = true;
			callback.d();
		}
	}
}
