/*
 * Runs each pod type through the app's own connect and disconnect, and through the Bluetooth scan,
 * with StandInPod.Radio shadowing the radio. setUp grants the Bluetooth permissions, enables the
 * shadow adapter and registers the ear receiver on MyLocalBroadcastManager for the listed actions,
 * so every broadcast lands in heard. heard() and count() search that list, and until() idles the
 * main looper so broadcasts get delivered while it polls a condition for up to 10 seconds.
 * storeParsingConfig() writes a type's parsing layout into Configuration and PodInfo;
 * FrameRulesTest also calls it. The remaining tests check the connector counters, the IP read
 * thread, SocketClient reopening, the handler, 30-second averages, scan timers and display
 * loading.
 */
package com.norlavio.senscore.pod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.bluetooth.ScanBT;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.util.Utils;
import com.norlavio.stubs.StandInPod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each pod type through the app's own path: the pod id and its connector, connect(), the connector's
 * Bluetooth threads on the shadow socket, the stand-in pod's frames, the values stored and broadcast,
 * and disconnect(); and the scan that finds the pods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPod.Radio.class)
public class PodLinkTest {

	Application app;
	/**
	 * A synchronized list, because code outside the test thread may add to it. Iterating it still
	 * needs a synchronized block, which heard() and count() hold.
	 */
	final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());
	final BroadcastReceiver ear = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Records the intent unchanged; filtering is left to heard() and count().
			heard.add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Connecting and scanning need these permissions and an enabled adapter.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"ACTION_SENSOR_DATA_CHANGED", "ACTION_SENSOR_DATA_UPDATE", "ACTION_POD_STATE_CHANGE",
				"ACTION_POD_STATE_OP", "ACTION_POD_SCAN_STARTED", "ACTION_POD_SCAN_DISCOVERED", "ACTION_POD_SCAN_LIST",
				"ACTION_POD_SCAN_LOST"}) {
			// All actions share the com.norlavio.senscore. prefix, which count() adds back.
			filter.addAction("com.norlavio.senscore." + a);
		}
		MyLocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);
	}

	@After
	public void tearDown() {
		// Stops every StandInPod and the receiver, so no link or broadcast carries into the next
		// test.
		StandInPod.stopAll();
		MyLocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
	}

	@Test
	public void cityPod() throws Exception {
		// The key is the sensor compared with the pod's sent value; 32 is the frame type expected
		// in a data broadcast.
		showsItsValues("City", "00:0C:01:00:00:01", "co2", "32");
	}

	@Test
	public void dylosPod() throws Exception {
		showsItsValues("Dylos", "00:0C:02:00:00:01", "pm25", "32");
	}

	@Test
	public void intelPod() throws Exception {
		showsItsValues("Intel", "00:0C:03:00:00:01", "lum", "32");
	}

	@Test
	public void pod2Pod() throws Exception {
		showsItsValues("POD2", "00:0C:04:00:00:01", "o3", "5");
	}

	@Test
	public void ecoPmPodAfterTypeHandOver() throws Exception {
		IpodUID uid = showsItsValues("EcoPm", "00:0C:05:00:00:01", "pm_1_1s", "5");
		// After connecting, the connector has been replaced by the type-specific one, which also
		// adds its own sensors.
		assertEquals(EcoPmPodConnectorBT.class, uid.get_connector().getClass());
		assertTrue(uid.get_sensor("pm_1_30s_peak") != null);
	}

	@Test
	public void atmoTrackPodAfterTypeHandOver() throws Exception {
		IpodUID uid = showsItsValues("AtmoTrack", "00:0C:06:00:00:01", "pm_2_1s", "5");
		assertEquals(AtmoTrackConnectorBT.class, uid.get_connector().getClass());
		assertTrue(uid.get_sensor("pm_2_30s") != null);
	}

	@Test
	public void atmoTagPod() throws Exception {
		showsItsValues("AtmoTag", "00:0C:07:00:00:01", "pres", "3");
	}

	/** Connects a new pod id to a stand-in of the type, checks the values and broadcasts, disconnects. */
	IpodUID showsItsValues(String type, String mac, String key, String frameType) throws Exception {
		// The pod is attached under the MAC before the pod id is created, so the connect finds it.
		StandInPod pod = StandInPod.attach(type, mac, null).every(100);
		// Layouts for types 5, 13, 15 and 16 are stored up front, so each pod type finds its
		// layout when it identifies itself.
		for (String t : new String[] {"5", "13", "15", "16"}) {
			storeParsingConfig(t);
		}
		// The pod id is derived from the MAC, with the StandInPod's name.
		IpodUID uid = PodUID.getOrCreateNamed(Utils.macx_to_UID(mac), "SOURCE_IO_BT", pod.name());
		if ("AtmoTag".equals(type)) {
			// AtmoTag gets server type 13 before connecting.
			uid.set_pod_server_type("13");
		}
		assertTrue(uid.connect());
		until("connected broadcast", () -> heard(uid, "KEY_POD_CNX_STATE", "POD_CNX_STATE_CONNECTED"));
		// The CONNECTING operation must have been broadcast as well as the connected state.
		assertTrue(heard(uid, "KEY_POD_CNX_OP", "POD_CNX_OP_CONNECTING"));

		// the stand-in's value in the pod's sensor, then another one as it changes
		until("first value of " + key, () -> sameAsSent(uid, pod, key));
		// Keeps the first matching value, so the next wait proves a second, different value also
		// got through.
		float first = uid.get_sensor(key).get_brute_normalised_float_value();
		until("a changed value of " + key, () -> sameAsSent(uid, pod, key)
				&& uid.get_sensor(key).get_brute_normalised_float_value() != first);
		// The data broadcast must carry the frame type of this pod kind.
		until("data broadcast", () -> heard(uid, "KEY_FRAME_TYPE", frameType));
		assertTrue(uid.isConnected());

		uid.disconnect();
		until("disconnected broadcast", () -> heard(uid, "KEY_POD_CNX_STATE", "POD_CNX_STATE_DISCONNECTED"));
		// Besides the broadcast, the StandInPod's link must really be closed.
		until("link closed", () -> !pod.linked());
		assertFalse(uid.isConnected());
		return uid;
	}

	@Test
	public void scanFindsEachPodTypeThenLosesThem() throws Exception {
		// Each pod type with the connector the scan should pick. EcoPm and AtmoTrack get
		// SensPod2ConnectorBT at discovery, while the connection tests above find their own
		// classes after connecting.
		String[][] pods = {{"City", "SensPodCityConnectorBT"}, {"Dylos", "DylosPodConnectorBT"},
				{"Intel", "IntelPodConnectorBT"}, {"POD2", "SensPod2ConnectorBT"}, {"EcoPm", "SensPod2ConnectorBT"},
				{"AtmoTrack", "SensPod2ConnectorBT"}, {"AtmoTag", "AtmoPodConnectorBT"}};
		assertTrue(SenseApi.instance().init_scanBT());
		// init_scanBT only records a started service. The test builds ScanBT from that intent and
		// runs its start command itself.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ScanBT.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(ScanBT.class, service).create().startCommand(0, 1);
		assertTrue(SenseApi.instance().start_period_scan());
		until("scan started", () -> heard(null, null, "com.norlavio.senscore.ACTION_POD_SCAN_STARTED"));

		for (int i = 0; i < pods.length; i++) {
			// The single digit i keeps the MACs valid because there are 7 pods.
			StandInPod.attach(pods[i][0], "00:0D:00:00:00:0" + i, null).announce(app);
		}
		until("all discovered", () -> count("ACTION_POD_SCAN_DISCOVERED") == pods.length);
		for (int i = 0; i < pods.length; i++) {
			// Pod ids are found by the hash of the UID text joined with the source name.
			IpodUID uid = PodUID.findByHash((Utils.macx_to_UID("00:0D:00:00:00:0" + i) + "SOURCE_IO_BT").hashCode());
			assertEquals(pods[i][1], PodManager.getConnector(uid).getClass().getSimpleName());
			assertTrue(heard(uid, null, "com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED"));
		}

		endDiscovery();
		// Ending the discovery makes the scan broadcast its list once.
		until("scan list", () -> count("ACTION_POD_SCAN_LIST") == 1);
		assertEquals(pods.length, SenseApi.instance().scan_pod_list().size());

		// a new scan where no pod answers: each one is lost
		SenseApi.instance().stop_period_scan();
		assertTrue(SenseApi.instance().start_period_scan());
		until("second scan started", () -> count("ACTION_POD_SCAN_STARTED") == 2);
		endDiscovery();
		until("all lost", () -> count("ACTION_POD_SCAN_LOST") == pods.length);
		assertEquals(0, SenseApi.instance().scan_pod_list().size());
	}

	/** The host's part when a discovery ends. */
	void endDiscovery() {
		// Ends the shadow discovery and sends the system's finished broadcast through the app's
		// global sendBroadcast, not the local manager.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/**
	 * Stores the stand-in server's parsing configuration of a pod type as the configuration fetch does,
	 * once the app's own retrieval thread has done its start-up rounds and sleeps.
	 */
	static void storeParsingConfig(String type) throws Exception {
		// A thread named Retrieve_basic_data counts as asleep only when its top stack frame is a
		// method named sleep; an empty stack counts as busy. The wait also passes when no such
		// thread exists.
		until("configuration retrieval asleep", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(
				e -> "Retrieve_basic_data".equals(e.getKey().getName()) && !(e.getValue().length > 0
						&& "sleep".equals(e.getValue()[0].getMethodName()))));
		// The path is relative to the working directory of the test run.
		String object = new String(Files.readAllBytes(Paths.get("stubs/servers/data/parsing_" + type + ".json")), "UTF-8");
		// The layout is stored under the type's key for version 1, wrapped in the success envelope
		// a server reply has.
		Configuration.instance().setValue(PodManager.join("PREFS_KEY_STR_SENSPOD_CONFIG_DATA_", type, "1"),
				"{\"status\":\"success\",\"object\":" + object + "}");
		// The type list must be loaded with last_version 1 before loadConfig(type, "1") reads the
		// key just stored.
		PodInfo.loadConfigs(Collections.singletonMap(type, "{\"id\":\"" + type + "\",\"last_version\":\"1\"}"));
		PodInfo.getPod(type).loadConfig(type, "1");
	}

	static boolean sameAsSent(IpodUID uid, StandInPod pod, String key) {
		Isensor2 s = uid.get_sensor(key);
		String sent = pod.sent().get(key);
		// False until both the sensor and the sent value exist. Values within 0.5 count as the
		// same.
		return s != null && sent != null && Math.abs(s.get_brute_normalised_float_value() - Float.parseFloat(sent)) < 0.5f;
	}

	/** Whether a broadcast of this pod (any pod when uid is null) carried extra=value (or had that action). */
	boolean heard(IpodUID uid, String extra, String value) {
		synchronized (heard) {
			for (Intent i : heard) {
				// Intents without POD_UID read 0 and are skipped when a uid is given.
				if (uid != null && i.getIntExtra("POD_UID", 0) != uid.toInt()) continue;
				// With no extra name, value is compared with the action instead.
				if (extra == null ? value.equals(i.getAction()) : value.equals(i.getStringExtra(extra))) return true;
			}
		}
		return false;
	}

	int count(String action) {
		int n = 0;
		synchronized (heard) {
			for (Intent i : heard) {
				if (("com.norlavio.senscore." + action).equals(i.getAction())) n++;
			}
		}
		return n;
	}

	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// Fails after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Delivers what has been posted to the main looper before each check, because
			// broadcasts arrive there.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	@Test
	public void sendSequenceMovesTheSendCounter() {
		PodConnectorBT c = (PodConnectorBT) PodUID.getOrCreateNamed("020C0CFFFE000001", "SOURCE_IO_BT", "POD2-S").get_connector();
		// The first call returns 1, so sendCounter starts at 0 and each call adds one first.
		assertEquals(1, c.nextSendSequence());
		assertEquals(2, c.nextSendSequence());
		assertEquals(2, c.sendCounter);
		// Sending leaves the receive counter untouched.
		assertEquals(0, c.recvCounter);
	}

	@Test
	public void ipReadThreadEndsWhenThePeerCloses() throws Exception {
		PodConnectorIP ip = (PodConnectorIP) PodUID.getOrCreate("020C0DFFFE000001", "SOURCE_IO_SERVER").get_connector();
		// One line ending in \r, then end of stream.
		ip.inputStream = new ByteArrayInputStream("x\r".getBytes());
		ip.active = true;
		ReadThread reader = new ReadThread(ip, (byte) '\r');
		reader.start();
		reader.join(5000);
		boolean alive = reader.isAlive();
		// Set after the liveness check, so a thread that did not end still stops once the test is
		// over.
		reader.stopped = true;
		assertFalse(alive);
		// Reaching the end of the stream must end the thread and clear the connector's input
		// stream.
		assertEquals(null, ip.inputStream);
	}

	@Test
	public void socketClientStreamsAfterAReopen() throws Exception {
		PodConnectorIP ip = (PodConnectorIP) PodUID.getOrCreate("020C0DFFFE000002", "SOURCE_IO_SERVER").get_connector();
		// Port 0 gives a free port, and the backlog of 5 holds both pending connections until they
		// are accepted.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			SocketClient client = new SocketClient(ip);
			client.open("127.0.0.1", server.getLocalPort(), 1000);
			DataOutputStream out = client.getOutputStream();
			assertTrue(out != null);
			// Repeated calls hand back the same output stream.
			assertSame(out, client.getOutputStream());
			InputStream in = client.getInputStream();
			client.close();

			client.open("127.0.0.1", server.getLocalPort(), 1000);
			// A reopen must make new streams, not keep the closed ones.
			assertNotSame(in, client.getInputStream());
			client.getOutputStream().write(7);
			client.getOutputStream().flush();
			// The first accepted socket is the connection before close. The byte 7 must arrive on
			// the second one.
			server.accept().close();
			try (Socket second = server.accept()) {
				second.setSoTimeout(1000);
				assertEquals(7, second.getInputStream().read());
			}
			client.close();
		}
	}

	@Test
	public void handlerGetsTheFrameBytes() throws Exception {
		StandInPod pod = StandInPod.attach("POD2", "00:0C:08:00:00:01", null);
		IpodUID uid = PodUID.getOrCreateNamed(Utils.macx_to_UID("00:0C:08:00:00:01"), "SOURCE_IO_BT", pod.name());
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		// The handler is replaced before connect, so every frame message reaches it.
		uid.get_connector().handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				String data = m.getData().getString("KEY_DATA_TYPE_SENSOR_UPDATE");
				// Only messages carrying frame data are kept.
				if (data != null) got.add(data);
			}
		};
		assertTrue(uid.connect());
		until("a frame", () -> !got.isEmpty());
		// the STATUS reply: A7, the MAC8 (with FF FE) ... A8
		String frame = got.get(0);
		assertEquals('\u00A7', frame.charAt(0));
		assertTrue(frame.contains("\u00FF\u00FE"));
		assertEquals('\u00A8', frame.charAt(frame.length() - 1));
		uid.disconnect();
		until("link closed", () -> !pod.linked());
	}

	@Test
	public void thirtySecondAveragesCoverThirtyReadings() throws Exception {
		// Both connectors are built directly on a type 16 pod id and fed frames through
		// processFrame, without Bluetooth.
		storeParsingConfig("16");
		IpodUID uid = PodUID.getOrCreateNamed("020C0EFFFE000001", "SOURCE_IO_BT", "TRACK-A");
		uid.set_pod_server_type("16");
		AtmoTrackConnectorBT track = new AtmoTrackConnectorBT(uid);
		EcoPmPodConnectorBT ecoPm = new EcoPmPodConnectorBT(uid);
		SensorFrame a = null;
		SensorFrame e = null;
		// Thirty identical frames. a and e keep the last frame each connector processed.
		for (int i = 0; i < 30; i++) {
			track.processFrame(a = reading(uid));
			ecoPm.processFrame(e = reading(uid));
		}
		// The expected 30-second value is the frame's pm_1_1s value divided by 10, within 1e-4.
		float average = Float.parseFloat(a.getValue("pm_1_1s")) / 10F;
		assertEquals(average, Float.parseFloat(a.getValue("pm_1_30s")), 1e-4f);
		assertEquals(average, Float.parseFloat(e.getValue("pm_1_30s")), 1e-4f);
	}

	/** A DATA frame of the uid with the same pm_1_1s each time. */
	static SensorFrame reading(IpodUID uid) {
		// Bitmap 0x04 (position 2) followed by the field bytes 0 10.
		return FrameRulesTest.pod2(FrameRulesTest.frame(FrameRulesTest.data(uid, new byte[] {0x04}, new byte[] {0, 10}), false), uid);
	}

	@Test
	public void aStoppedPeriodicScanLeavesNoTimer() throws Exception {
		// Cleared before the service is built.
		ScanBT.scanRequested = false;
		assertTrue(SenseApi.instance().init_scanBT());
		Robolectric.buildService(ScanBT.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Counts timer threads already alive, so only the ones this test leaves behind are
		// checked.
		int before = timers();
		for (int i = 0; i < 3; i++) {
			assertTrue(SenseApi.instance().start_period_scan());
			SenseApi.instance().stop_period_scan();
		}
		// After three start and stop pairs, one more start must add exactly one timer thread, and
		// a stop must remove it.
		assertTrue(SenseApi.instance().start_period_scan());
		until("one scan timer", () -> timers() == before + 1);
		SenseApi.instance().stop_period_scan();
		until("no scan timer", () -> timers() == before);
	}

	static int timers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Timer threads are matched by class name, as java.util.TimerThread is not public.
			if ("java.util.TimerThread".equals(t.getClass().getName()) && t.isAlive()) n++;
		}
		return n;
	}

	@Test
	public void displayWithoutItsConfigIsSkipped() {
		// Type T52 has a pod entry but no display configuration.
		PodInfo.loadConfigs(Collections.singletonMap("T52", "{\"id\":\"T52\",\"last_version\":\"1\"}"));
		PodInfo info = PodInfo.getPod("T52");
		Object order = info.getDisplayOrder();
		info.loadDisplay(Collections.singletonMap("id", "T52"));
		// Loading a display for it must leave the display order object unchanged.
		assertSame(order, info.getDisplayOrder());
	}
}
