/*
 * Runs the server jobs against a DataServer on 8443, an ApiServer on 8080 and a CentralServer on
 * 8843, all printing to one shared stream. Tests then search that log for request lines. servers()
 * starts them once per class, and the ApiServer serves a temporary copy of stubs/servers/data so a
 * test can rewrite a file. Pods are StandInPods connected through connect(), and waitFor() idles
 * the main looper while polling a condition. The later tests pin down the byte layout of INFO and
 * DATA frames, the server replies, remote command handling judged by the vibration pattern, pod
 * info replies, the sender's single worker and the command listener's end.
 */
package com.norlavio.senscore.podserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.TimeSync;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.pod.DeviceDataFormat;
import com.norlavio.senscore.pod.DisplayItem;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.util.Utils;
import com.norlavio.stubs.StandInPod;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

import servers.ApiServer;
import servers.CentralServer;
import servers.DataServer;

/**
 * The server jobs (upload, publish and command, configurations, frame storage) through the app's own
 * path against the server stand-ins on the ports the settings name and stand-in pods, then the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPod.Radio.class)
public class PodServerTest {

	/**
	 * Log of all three servers, read through printed().
	 */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static CentralServer central;
	static File dataDir;

	@BeforeClass
	public static void servers() throws Exception {
		// the API server serves a copy of stubs/servers/data, which a test may change
		dataDir = Files.createTempDirectory("api-data").toFile();
		for (File f : new File("stubs/servers/data").listFiles()) {
			Files.copy(f.toPath(), new File(dataDir, f.getName()).toPath());
		}
		PrintStream out = new PrintStream(printed, true);
		new DataServer(8443, out);
		new ApiServer(8080, dataDir, out);
		// Kept so tests can send commands from the central server.
		central = new CentralServer(8843, out);
	}

	@Before
	public void bluetooth() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// Each test connects over Bluetooth, so the permission and an enabled adapter come first.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void podsAway() {
		StandInPod.stopAll();
	}

	static String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/** Runs the main looper until the condition holds, failing after the given seconds. */
	static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		// 1000L keeps the product a long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// On timeout the failure message carries the whole server log.
			assertTrue("timed out waiting for " + what + "\n" + printed(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Connects a new pod id to a stand-in pod of the type. */
	static IpodUID connect(StandInPod pod, String mac) throws Exception {
		final IpodUID uid = PodUID.getOrCreateNamed(Utils.macx_to_UID(mac), "SOURCE_IO_BT", pod.name());
		assertTrue(uid.connect());
		waitFor("pod connected", 10, () -> uid.isConnected());
		return uid;
	}

	/** Fetches the configurations anew (the retriever's second round), the parsing one of the type first made stale. */
	static String fetchConfigurations(String type) throws Exception {
		// The type's last_version is only known once the type list has been loaded.
		waitFor("type list", 10, () -> PodInfo.getPod(type) != null);
		String key = PodManager.join("PREFS_KEY_STR_SENSPOD_CONFIG_DATA_", type, PodInfo.getPod(type).getConfigValue("last_version"));
		// Marked stale, so a refresh that really fetches the layout replaces it, which the caller
		// can check.
		Configuration.instance().setValue(key, "stale");
		SenspodConfigManager.getInstance().refresh(false, false);
		return key;
	}

	@Test
	public void uploadOfAPod2PodDecodedByItsFetchedConfiguration() throws Exception {
		// A one-element array, so the receiver can write to it.
		final int[] state = { 0 };
		BroadcastReceiver cloud = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				state[0] = i.getIntExtra("KEY_REMOTE_SERVER_STATE", 0);
			}
		};
		MyLocalBroadcastManager.getInstance(SenseApi.instance().getContext()).registerReceiver(cloud,
				new IntentFilter("com.norlavio.senscore.ACTION_REMOTE_SERVER_STATE"));
		String key = fetchConfigurations("5");
		assertTrue(Configuration.instance().getString(key, "").contains("\"bitmap\""));

		final StandInPod pod = StandInPod.attach("POD2", "00:0E:01:00:00:01", null).every(200);
		final IpodUID uid = connect(pod, "00:0E:01:00:00:01");
		final String address = uid.get_address_part();
		// the pod's DATA frames decoded by the fetched layout
		waitFor("o3 decoded", 10, () -> uid.get_sensor("o3") != null && pod.sent().get("o3") != null
				&& uid.get_sensor("o3").get_brute_normalised_float_value() == Float.parseFloat(pod.sent().get("o3")));
		// the data server gets INFO, then DATA frames, and the pod is active from its acknowledgement
		waitFor("INFO then DATA", 10, () -> {
			// DATA is searched for only after the INFO line, so DATA must follow INFO.
			int info = printed().indexOf("data: INFO " + address);
			return info >= 0 && printed().indexOf("data: DATA " + address, info) > 0;
		});
		assertFalse(printed(), printed().contains(address + " refused"));
		assertTrue(RemoteServer.getInstance().isPodActive(uid));
		// Waits for the remote server state to reach 3 in the broadcast.
		waitFor("cloud state 3", 10, () -> state[0] == 3);
		MyLocalBroadcastManager.getInstance(SenseApi.instance().getContext()).unregisterReceiver(cloud);
	}

	@Test
	public void podStatePublishedAndRemoteCommandReachesThePod() throws Exception {
		final StandInPod pod = StandInPod.attach("City", "00:0E:02:00:00:01", null);
		final IpodUID uid = connect(pod, "00:0E:02:00:00:01");
		waitFor("state line", 10, () -> printed().contains("central: set_device_status " + uid.get_address_part() + " " + pod.name() + "  C"));
		// the pod's state moves one step a frame; "reset" takes it back to the start (batt 3.60)
		waitFor("some frames", 10, () -> pod.sent().get("batt") != null && Float.parseFloat(pod.sent().get("batt")) >= 3.63f);
		assertTrue(central.send("cmd " + uid.get_address_part() + " SENSPOD_RESET"));
		waitFor("pod reset", 5, () -> "3.60".equals(pod.sent().get("batt")));
	}

	@Test
	public void configurationsFetchedAndLoaded() throws Exception {
		IpodUID uid = PodUID.getOrCreateNamed("00000000000E0301", "SOURCE_IO_BT", "SENSPOD-config");
		fetchConfigurations("1");
		// parsing: the fetched format encodes with its bitmap positions (date, gps and cox)
		DeviceDataFormat format = PodInfo.getPod("1").getConfig();
		// cox alone sets bits 0, 1 and 2 of the first byte, 1 + 2 + 4 = 0x07, so date and gps are
		// included without being given.
		assertEquals(0x07, format.buildFrameFromValues(values("cox", "1"), new byte[0], new byte[2], new byte[6])[0]);
		// displaying, and the pod's info
		DisplayItem unit = (DisplayItem) PodInfo.getPod("1").getDisplayPod("cox").getDisplayUnits().values().iterator().next();
		assertEquals("V", unit.getUnit());
		// R0 comes from the fetched pod info.
		assertEquals(70000f, uid.get_connector().getFloatValues().get("R0"));
	}

	@Test
	public void frameStorageWritesThePodFrames() throws Exception {
		final StandInPod pod = StandInPod.attach("City", "00:0E:04:00:00:01", null);
		final IpodUID uid = connect(pod, "00:0E:04:00:00:01");
		final File file = new File(Environment.getExternalStorageDirectory(), "norlavio/norlavio_frames.txt");
		// Storage is turned on only after the pod is connected, and the finally turns it off
		// again.
		FrameStorage.getInstance().setStorageActive(true, false);
		try {
			waitFor("the pod's frame lines", 10, () -> {
				String noise = pod.sent().get("noise");
				// A line is name;address;frame type 32;noise=value, matched to the value the pod
				// last sent.
				return file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8")
						.contains(pod.name() + ";" + uid.get_address_part() + ";32;noise=" + noise + "\n");
			});
		} finally {
			FrameStorage.getInstance().setStorageActive(false, false);
		}
	}

	// ---- rules

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	static int crc16(byte[] b, int len) {
		// The low 16 bits of a CRC32 over the first len bytes.
		CRC32 crc = new CRC32();
		crc.update(b, 0, len);
		return (int) (crc.getValue() & 0xFFFF);
	}

	static Map values(String k, String v) {
		Map m = new HashMap();
		m.put(k, v);
		return m;
	}

	/** INFO = mac8, version, type id, batt*10, FF FF FF, CRC with its own bytes zero; the replies turn the pod on and off. */
	@Test
	public void infoFrameAndServerReplies() throws Exception {
		// The MAC starts with A7 A8 A9, so all three bytes that need stuffing appear in the INFO
		// frame.
		final PodUID uid = PodUID.getOrCreateNamed("A7A8A90102030405", "SOURCE_IO_BT", "SENSPOD-info");
		uid.set_pod_server_type("1");
		waitFor("type list and data server", 10, () -> PodInfo.getPod("1") != null && NodeJsDataSender.isConnected());
		assertTrue(RemoteServer.getInstance().notifyPod(uid));

		// The two CRC bytes are zero while the CRC is computed over all 20 bytes, then stored high
		// byte first.
		final byte[] p = { (byte) 0xA7, (byte) 0xA8, (byte) 0xA9, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 1, 0, -1, -1, -1, 0, 0 };
		int crc = crc16(p, p.length);
		p[18] = (byte) (crc >> 8);
		p[19] = (byte) crc;
		// the data server takes it only framed A7 A7 .. A8 with A7/A8/A9 stuffed
		waitFor("INFO", 10, () -> printed().contains("data: INFO A7A8A90102030405 " + hex(p) + "\n"));
		waitFor("pod active on sendInfo success", 10, () -> RemoteServer.getInstance().isPodActive(uid));

		// A sendData reply with a status other than success turns the pod inactive.
		NodeJsDataSender.instance.onMessage(new JSONObject("{\"action\":\"sendData\",\"status\":\"bad CRC\",\"senspod\":\"A7A8A90102030405\"}"), null);
		assertFalse(RemoteServer.getInstance().isPodActive(uid));
		NodeJsDataSender.instance.onMessage(new JSONObject("{\"action\":\"sendInfo\",\"senspod\":\"A7A8A90102030405\"}"), null);
		assertFalse("a reply without status is ignored", RemoteServer.getInstance().isPodActive(uid));
	}

	/** DATA = mac8, bitmap, fields in bitmap order (value times factor), count, CRC over all before it; framed A7 .. A8, stuffed. */
	@Test
	public void dataFrameBytes() throws Exception {
		// The A7 in the MAC is stuffed inside the frame body.
		PodUID uid = PodUID.getOrCreateNamed("0102A70304050607", "SOURCE_IO_BT", "SENSPOD-data");
		PodServerTypeSensDots server = new PodServerTypeSensDots("1", uid, uid.get_connector());
		server.frameEncoder = new DeviceDataFormat("{\"status\":\"success\",\"object\":{\"mac\":{\"nbBytes\":8,\"type\":\"uint\"},"
				+ "\"date\":{\"nbBytes\":6,\"type\":\"string\",\"bitmap\":0},\"gps\":{\"nbBytes\":8,\"type\":\"string\",\"bitmap\":1},"
				+ "\"cox\":{\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":100,\"bitmap\":2},\"noise\":{\"nbBytes\":2,\"type\":\"uint\",\"bitmap\":4},"
				+ "\"count\":{\"nbBytes\":2,\"type\":\"uint\"}}}");
		Map values = values("cox", "1.25");
		values.put("noise", "55");
		values.put("gps", "4807.0380 N 01131.0000 E A");
		// The last date byte is A8, so the date field is stuffed too.
		byte[] date = { 31, 12, 24, 23, 59, (byte) 0xA8 };

		// gps: 48070380 with the valid-fix bit 0x40, then 11310000
		byte[] body = { 1, 2, (byte) 0xA7, 3, 4, 5, 6, 7, 0x17, 31, 12, 24, 23, 59, (byte) 0xA8, 0x42, (byte) 0xDD, 0x7E,
				(byte) 0xEC, 0, (byte) 0xAC, (byte) 0x93, (byte) 0xB0, 0, 125, 0, 55, 0, 1, 0, 0 };
		int crc = crc16(body, body.length - 2);
		body[body.length - 2] = (byte) (crc >> 8);
		body[body.length - 1] = (byte) crc;
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		framed.write(0xA7);
		for (byte b : body) {
			// Each A7, A8 or A9 becomes A9 followed by the byte ANDed with 0x8F: A7 gives A9 87.
			if (b == (byte) 0xA7 || b == (byte) 0xA8 || b == (byte) 0xA9) {
				framed.write(0xA9);
				b &= 0x8F;
			}
			framed.write(b);
		}
		framed.write(0xA8);
		// The first frame carries count 0, so it is built and dropped to reach count 1.
		server.buildDataFrame(values, date);
		assertArrayEquals("the second frame counts 1", framed.toByteArray(), server.buildDataFrame(values, date));
	}

	/** The tone a remote command gives: 1 done, 2 refused. */
	static int tone(String command) {
		// Resets the shadow vibrator so only this command's vibration is seen.
		ShadowVibrator.reset();
		StatePublisher.handleRemoteCommand(command);
		ShadowVibrator v = shadowOf((Vibrator) SenseApi.instance().getContext().getSystemService(Context.VIBRATOR_SERVICE));
		// The 5-entry pattern is checked first, so a refusal counts as 2 even while the vibrator
		// runs.
		return v.getPattern() != null && v.getPattern().length == 5 ? 2 : v.isVibrating() ? 1 : 0;
	}

	@Test
	public void remoteCommandRules() throws Exception {
		StandInPod pod = StandInPod.attach("City", "00:0E:05:00:00:01", null);
		String city = connect(pod, "00:0E:05:00:00:01").get_address_part();
		// A command word is required after the address.
		assertEquals("too few words", 2, tone("cmd " + city));
		assertEquals("unknown command", 2, tone("cmd " + city + " FLY_AWAY"));
		// The command word is accepted in lower case.
		assertEquals(1, tone("cmd " + city + " senspod_settime"));
		assertEquals(1, tone("cmd " + city + " SENSPOD_SUSPEND"));
		assertEquals("missing epoch", 2, tone("cmd " + city + " SYNCHRO_EPOCH_SENSPOD"));
		try {
			assertEquals(1, tone("cmd " + city + " SYNCHRO_EPOCH_SENSPOD 1000000000000"));
			// The synced time must be the given epoch, within 5000 ms.
			assertEquals(1000000000000L, TimeSync.getSyncedTime(), 5000);
		} finally {
			// Clears the offset, so later tests see the real time.
			TimeSync.setOffset(0);
		}
	}

	/** A pod's info is stored only from a success reply holding the expected entry. */
	@Test
	public void podInfoReplies() throws Exception {
		IpodUID uid = PodUID.getOrCreateNamed("00000000000E0601", "SOURCE_IO_BT", "SENSPOD-replies");
		File info = new File(dataDir, "info.json");
		String good = new String(Files.readAllBytes(info.toPath()), "UTF-8");
		try {
			// An error reply makes the refresh fail and leaves the errors array text in lastError.
			Files.write(info.toPath(), "{\"status\":\"error\",\"errors\":[\"denied\"]}".getBytes("UTF-8"));
			assertFalse(SenspodConfigManager.refreshSensPodInfo(false));
			assertEquals("[\"denied\"]", SenspodConfigManager.lastError);
			// A reply without a type entry also fails.
			Files.write(info.toPath(), "{\"R0\":\"1\"}".getBytes("UTF-8"));
			assertFalse(SenspodConfigManager.refreshSensPodInfo(false));
			assertEquals("Expected entry (type) absent", SenspodConfigManager.lastError);
		} finally {
			// The original info file is put back even when an assertion fails.
			Files.write(info.toPath(), good.getBytes("UTF-8"));
		}
		assertTrue(SenspodConfigManager.refreshSensPodInfo(false));
		// With the original file the refresh succeeds and R0 is stored on the connector.
		assertEquals(70000f, uid.get_connector().getFloatValues().get("R0"));
	}

	@Test
	public void writeCommandsWithTooFewWordsAreRefused() throws Exception {
		StandInPod pod = StandInPod.attach("City", "00:0E:07:00:00:01", null);
		String city = connect(pod, "00:0E:07:00:00:01").get_address_part();
		// A write command needs its text after the command, or after the file name.
		assertEquals("no config text", 2, tone("cmd " + city + " WRITE_POD_CONFIG"));
		assertEquals("no file text", 2, tone("cmd " + city + " WRITE_SENSPOD_FILE sens.cfg"));
		assertEquals(1, tone("cmd " + city + " WRITE_POD_CONFIG a=1!!b=2"));
		assertEquals(1, tone("cmd " + city + " WRITE_SENSPOD_FILE sens.cfg a=1"));
	}

	/** The threads whose stack holds the run method of the class. */
	static List<Thread> runningIn(Class<?> c) {
		List<Thread> threads = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement s : e.getValue()) {
				// A thread is listed once, for the first frame that is the class's run method.
				if (s.getClassName().equals(c.getName()) && s.getMethodName().equals("run")) {
					threads.add(e.getKey());
					break;
				}
			}
		}
		return threads;
	}

	@Test
	public void senderStartedTwiceAfterAStopRunsOneWorker() throws Exception {
		waitFor("data server", 10, () -> NodeJsDataSender.isConnected());
		// stopped as a send error stops it
		NodeJsDataSender.instance.running = false;
		for (Thread t : runningIn(NodeJsDataSender.class)) {
			t.interrupt();
		}
		// Both the sender's worker and the connection monitor must be gone before restarting.
		waitFor("worker stopped", 10, () -> runningIn(NodeJsDataSender.class).isEmpty() && runningIn(ConnectionMonitor.class).isEmpty());
		NodeJsDataSender.getInstance();
		// Two getInstance calls after a stop must start only one worker, checked after 300 ms.
		NodeJsDataSender.getInstance();
		Thread.sleep(300);
		assertEquals(1, runningIn(NodeJsDataSender.class).size());
		waitFor("data server again", 10, () -> NodeJsDataSender.isConnected());
	}

	@Test
	public void podEventsHandledAfterTheServerIsInitialized() throws Exception {
		fetchConfigurations("5");
		// Reset in the finally, so later tests see the server uninitialized.
		RemoteServer.getInstance().initialized = true;
		try {
			StandInPod pod = StandInPod.attach("POD2", "00:0E:08:00:00:01", null).every(200);
			final String address = connect(pod, "00:0E:08:00:00:01").get_address_part();
			waitFor("INFO then DATA", 10, () -> {
				int info = printed().indexOf("data: INFO " + address);
				return info >= 0 && printed().indexOf("data: DATA " + address, info) > 0;
			});
		} finally {
			RemoteServer.getInstance().initialized = false;
		}
	}

	@Test
	public void commandListenerEndsWithItsConnection() throws Exception {
		StatePublisher publisher = StatePublisher.getInstance();
		// The reader and listener are saved so the finally can put them back.
		BufferedReader reader = publisher.reader;
		CommandListenerThread listener = publisher.cmdListener;
		// the central server closed the connection: readLine gives null
		publisher.reader = new BufferedReader(new StringReader(""));
		CommandListenerThread closed = new CommandListenerThread(publisher);
		try {
			closed.join(2000);
			// The thread must have ended within 2 seconds of the null line.
			assertFalse(closed.isAlive());
		} finally {
			closed.stopListening();
			publisher.reader = reader;
			publisher.cmdListener = listener;
		}
	}
}
