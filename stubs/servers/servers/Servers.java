package servers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the three server stand-ins on the ports the app's settings name: the data server
 * (127.0.0.1:8443), the central server (127.0.0.1:8843) and the API server (http://127.0.0.1:8080,
 * data from the folder given as argument, stubs/servers/data by default). Each line typed on
 * standard input is sent to the app through the central server as a remote command, e.g.
 * "cmd 020C01FFFE000001 SENSPOD_RESET".
 */
public class Servers {
	public static void main(String[] args) throws Exception {
		new DataServer(8443, System.out);
		CentralServer central = new CentralServer(8843, System.out);
		new ApiServer(8080, new File(args.length > 0 ? args[0] : "stubs/servers/data"), System.out);
		System.out.println("servers: data 8443, central 8843, api 8080; type commands for the central server");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				central.send(line);
			}
		}
		// keep serving once standard input ends
		Thread.currentThread().join();
	}
}
