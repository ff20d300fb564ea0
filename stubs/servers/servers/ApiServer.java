package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the HTTP API server the app's SenspodConfigManager fetches from (RemoteServer.fetchPage):
 * answers GET /api/...?action=... from the JSON files of a data directory (stubs/servers/data):
 * getSenspodTypeCfg types.json, getDisplayingCfg displaying_TYPE.json, getParsingCfg parsing_TYPE.json,
 * getIndexCfg index.json, getCalib calib.json, getSensPodInfo info.json. A file holding the reply's
 * "object" is wrapped in {"action","status":"success","infos","errors","object"}; a file that
 * already has a "status" is sent as it is. A missing file gives status "error".
 */
public class ApiServer implements HttpHandler {
	final HttpServer server;
	final File dataDir;
	final PrintStream out;

	public ApiServer(int port, File dataDir, PrintStream out) throws IOException {
		this.dataDir = dataDir;
		this.out = out;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", this);
		server.start();
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map query = new HashMap();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		String action = (String) query.get("action");
		String name = null;
		if ("getSenspodTypeCfg".equals(action)) {
			name = "types.json";
		} else if ("getDisplayingCfg".equals(action)) {
			name = "displaying_" + query.get("type") + ".json";
		} else if ("getParsingCfg".equals(action)) {
			name = "parsing_" + query.get("type") + ".json";
		} else if ("getIndexCfg".equals(action)) {
			name = "index.json";
		} else if ("getCalib".equals(action)) {
			name = "calib.json";
		} else if ("getSensPodInfo".equals(action)) {
			name = "info.json";
		}
		String reply;
		try {
			File file = new File(dataDir, String.valueOf(name));
			if (name == null || !file.isFile()) {
				throw new IOException("no data for " + action + (name == null ? "" : " (" + name + ")"));
			}
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			if (!json.has("status")) {
				json = new JSONObject().put("action", action).put("status", "success")
						.put("infos", new JSONArray().put(action + " retrieved successfully"))
						.put("errors", new JSONArray()).put("object", json);
			}
			reply = json.toString();
		} catch (Exception e) {
			reply = "{\"action\":" + JSONObject.quote(String.valueOf(action)) + ",\"status\":\"error\",\"infos\":[],\"errors\":["
					+ JSONObject.quote(String.valueOf(e.getMessage())) + "]}";
		}
		out.println("api: " + exchange.getRequestURI() + " -> " + (name == null ? "?" : name) + " " + (reply.contains("\"success\"") ? "success" : "error"));
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
