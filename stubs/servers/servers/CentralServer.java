package servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the central server the app's StatePublisher connects to (plain TCP, one line a
 * message): prints each line received (the pods' "set_device_status ADDRESS NAME  STATE" lines)
 * and sends the lines given to send (typed on standard input when run by Servers) as commands
 * ("WORD ADDRESS COMMAND [ARGS]") to the client that last published that pod, or to every client
 * when none did.
 */
public class CentralServer implements Runnable {
	final ServerSocket server;
	final PrintStream out;
	final List writers = new ArrayList();
	final Map writerByPod = new HashMap();

	public CentralServer(int port, PrintStream out) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.out = out;
		new Thread(this, "CentralServer").start();
	}

	/** Sends a command line; false when no client took it. */
	public synchronized boolean send(String line) {
		String[] words = line.trim().split(" +");
		Object writer = words.length > 1 ? writerByPod.get(words[1]) : null;
		boolean sent = false;
		for (Object w : writer != null ? Collections.singletonList(writer) : new ArrayList(writers)) {
			try {
				((Writer) w).write(line + "\n");
				((Writer) w).flush();
				sent = true;
			} catch (IOException e) {
				writers.remove(w);
			}
		}
		if (!sent) {
			out.println("central: no client for: " + line);
		}
		return sent;
	}

	public void run() {
		try {
			while (true) {
				Socket client = server.accept();
				final Writer writer = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
				synchronized (this) {
					writers.add(writer);
				}
				out.println("central: client connected");
				final BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
				new Thread("CentralServer client") {
					public void run() {
						try {
							String line;
							while ((line = reader.readLine()) != null) {
								out.println("central: " + line);
								String[] words = line.split(" +");
								if (words.length > 1 && words[0].equals("set_device_status")) {
									synchronized (CentralServer.this) {
										writerByPod.put(words[1], writer);
									}
								}
							}
						} catch (IOException e) {
						}
						synchronized (CentralServer.this) {
							writers.remove(writer);
							writerByPod.values().remove(writer);
						}
					}
				}.start();
			}
		} catch (IOException e) {
			// stop serving
		}
	}
}
