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
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Stand-in for the data (upload) server the app's NodeJsDataSender talks to. Transport of the
 * socket.io client stand-in: one JSON message a line over TCP. Sends {"action":"connect"} to each
 * client, checks each sendInfo / sendData frame (percent-hex, A7..A8 framing, de-stuffing, CRC),
 * prints it and answers {"action": same, "status": "success" or the failure, "senspod": same}.
 */
public class DataServer implements Runnable {
	final ServerSocket server;
	final PrintStream out;

	public DataServer(int port, PrintStream out) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.out = out;
		new Thread(this, "DataServer").start();
	}

	public void run() {
		try {
			while (true) {
				final Socket client = server.accept();
				new Thread("DataServer client") {
					public void run() {
						serve(client);
					}
				}.start();
			}
		} catch (IOException e) {
			// stop serving
		}
	}

	void serve(Socket client) {
		try {
			Writer writer = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			writer.write(new JSONObject().put("action", "connect").put("status", "success") + "\n");
			writer.flush();
			out.println("data: client connected");
			String line;
			while ((line = reader.readLine()) != null) {
				JSONObject message = new JSONObject(line);
				String action = message.optString("action");
				String senspod = message.optString("senspod");
				String status;
				if (action.equals("sendInfo") || action.equals("sendData")) {
					status = check(action.equals("sendInfo"), message.optString("frame"), senspod);
				} else {
					status = "unknown action";
				}
				if (!status.equals("success")) {
					out.println("data: " + action + " " + senspod + " refused: " + status);
				}
				writer.write(new JSONObject().put("action", action).put("status", status).put("senspod", senspod) + "\n");
				writer.flush();
			}
		} catch (Exception e) {
			out.println("data: client error " + e);
		}
		try {
			client.close();
		} catch (IOException e) {
		}
	}

	/** Checks one frame and prints it; returns "success" or what is wrong. */
	String check(boolean info, String frame, String senspod) {
		byte[] raw = new byte[frame.length() / 3];
		for (int i = 0; i < raw.length; i++) {
			if (frame.charAt(3 * i) != '%') {
				return "not percent-hex";
			}
			try {
				raw[i] = (byte) Integer.parseInt(frame.substring(3 * i + 1, 3 * i + 3), 16);
			} catch (NumberFormatException e) {
				return "not percent-hex";
			}
		}
		if (raw.length * 3 != frame.length()) {
			return "not percent-hex";
		}
		int start = info ? 2 : 1;
		if (raw.length < start + 3 || raw[0] != (byte) 0xA7 || (info && raw[1] != (byte) 0xA7)
				|| raw[raw.length - 1] != (byte) 0xA8) {
			return "bad framing";
		}
		byte[] body = new byte[raw.length];
		int n = 0;
		for (int i = start; i < raw.length - 1; i++) {
			byte b = raw[i];
			if (b == (byte) 0xA7 || b == (byte) 0xA8) {
				return "bad framing";
			}
			if (b == (byte) 0xA9) {
				if (++i == raw.length - 1) {
					return "bad stuffing";
				}
				b = (byte) (raw[i] | 0x20);
			}
			body[n++] = b;
		}
		if (n < 3) {
			return "too short";
		}
		int crc = ((body[n - 2] & 0xFF) << 8) | (body[n - 1] & 0xFF);
		CRC32 crc32 = new CRC32();
		if (info) {
			// the INFO CRC was computed with its own two bytes still zero
			body[n - 2] = 0;
			body[n - 1] = 0;
			crc32.update(body, 0, n);
			body[n - 2] = (byte) (crc >> 8);
			body[n - 1] = (byte) crc;
		} else {
			crc32.update(body, 0, n - 2);
		}
		if ((crc32.getValue() & 0xFFFF) != crc) {
			return "bad CRC";
		}
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < n; i++) {
			hex.append(String.format("%02X", body[i] & 0xFF));
		}
		out.println("data: " + (info ? "INFO " : "DATA ") + senspod + " " + hex);
		return "success";
	}
}
