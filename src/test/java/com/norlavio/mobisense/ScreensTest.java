/*
 * Drives the app's screens under Robolectric through clicks, dialog buttons, flings, broadcasts
 * and activity results, with pods served by StandInPod through the StandInPod.Radio shadow. The
 * Configuration, SenseApi, FrameStorage and GpsSettings singletons carry state between tests. For
 * that reason, clearStores empties the pod and favourite lists before each test, and podsAway
 * stops every attached StandInPod after it. Most tests store a pod with storedPod before calling
 * start, because the main screen builds its rows from the stored list when it is created. Results
 * and started services are passed on by hand with next, receiveResult and buildService. drawn and
 * screenReceivers read private members by reflection.
 */
package com.norlavio.mobisense;

import static com.norlavio.senscore.pod.PodLinkTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavio.senscore.GpsSettings;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.bluetooth.ScanBT;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.frame.SensorChannel;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.map.TrackingService;
import com.norlavio.senscore.pod.DisplayItem;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.podserver.FrameStorage;
import com.norlavio.senscore.util.GeocodingThread;
import com.norlavio.senscore.util.GpsController;
import com.norlavio.senscore.util.LocalMessage;
import com.norlavio.senscore.util.Utils;
import com.norlavio.senscore.view.DessinView;
import com.norlavio.senscore.view.Serie;

import com.norlavio.stubs.StandInPod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The screens' jobs, each run from its own screen as Android runs it, pods from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPod.Radio.class)
public class ScreensTest {

	/**
	 * Configuration key of the main screen's pod list. storedPod writes entries of the form
	 * "POD_UID=...;POD_NAME=...;KEY_SOURCE_MSG=...;," and the removal test expects "" once the
	 * last pod is gone.
	 */
	static final String LIST = "PREFS_KEY_STR_INDICE_POD_LIST";
	/**
	 * Configuration key of the favourites; the favourites test expects an entry containing
	 * "POD_NAME=<name>=<name>;".
	 */
	static final String FAVORITES = "PREFS_KEY_STR_POD_FAVORITE_LIST";

	@Before
	public void clearStores() {
		// Both lists are reset to "" so that row counts, the empty-list toast and the "" checks
		// start from no stored pod, whatever an earlier test stored.
		Configuration.instance().put_if_different(LIST, "");
		Configuration.instance().put_if_different(FAVORITES, "");
		// The Bluetooth permissions are granted and the adapter is enabled so that the screens
		// reach their normal Bluetooth path; the Bluetooth-off test disables it again itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void podsAway() {
		// Stops every StandInPod attached by the test so that none keeps linking or sending into
		// the next test.
		StandInPod.stopAll();
	}


	/**
	 * Looks the id up under parent, so a row-level id such as TextView_pod_name resolves inside
	 * that row rather than in the first row holding it.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the drawable was created from, so it can be compared with R.drawable
	 * constants.
	 */
	static int icon(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The displaying configuration of the City pods' type (1) as the API server would send it, with the
	 * gauge's scale and colour thresholds, loaded as the app's configuration fetch loads it.
	 */
	static void serveCityDisplaying() throws InterruptedException {
		// Waits until no thread named "Retrieve_basic_data" is active, meaning each one either is
		// gone or has sleep as its top frame. A thread with an empty stack counts as active. The
		// display configuration is therefore loaded below only while that fetch is idle.
		until("configuration retrieval asleep", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(
				e -> "Retrieve_basic_data".equals(e.getKey().getName()) && !(e.getValue().length > 0
						&& "sleep".equals(e.getValue()[0].getMethodName()))));
		// Type "1" gets tempint shown in °C with one decimal on a -10..50 scale, or in °F through
		// the formula "tempint,1.8,*,32,+" with no scale. humint gets % on a 0..100 scale.
		// "object" selects the inner map that loadDisplay receives.
		PodInfo.getPod("1").loadDisplay(Utils.parse_JSON_format_data_map_key("{\"status\":\"success\",\"object\":{\"displayingCfg\":{"
				+ "\"tempint\":{\"index\":5,\"display\":1,\"displayName\":\"Temperature\",\"displayUnits\":["
				+ "{\"unit\":\"°C\",\"display\":1,\"nbDecimals\":1,\"convertFormula\":\"tempint\",\"scaleMin\":\"-10\",\"scaleMax\":\"50\",\"thresholds\":\"[19,22]\"},"
				+ "{\"unit\":\"°F\",\"display\":2,\"nbDecimals\":1,\"convertFormula\":\"tempint,1.8,*,32,+\"}]},"
				+ "\"humint\":{\"index\":6,\"display\":2,\"displayName\":\"Humidity\",\"displayUnits\":["
				+ "{\"unit\":\"%\",\"display\":1,\"nbDecimals\":1,\"convertFormula\":\"humint\",\"scaleMin\":\"0\",\"scaleMax\":\"100\"}]}}}}", "object"));
	}

	@Test
	public void mainScreen_podRowConnectsShowsValuesUnitsGaugeAndBattery() throws Exception {
		// The display configuration is loaded first, so the rows built for a type-"1" pod already
		// know units, scales and display names.
		serveCityDisplaying();
		StandInPod city = StandInPod.attach("City", "00:0C:01:00:00:21", null).every(300);
		// The pod is stored before the main screen starts, so it is row 0. macx_to_UID turns the
		// colon MAC into the form used as POD_UID.
		IpodUID uid = storedPod(Utils.macx_to_UID("00:0C:01:00:00:21"), city.name());
		// SensLinkFrame decodes a binary payload only when the pod has a server type, through
		// PodInfo.getPodConfig of that type. "1" is also the type whose display was loaded above.
		uid.set_pod_server_type("1");
		IndiceActivity main = start(IndiceActivity.class, null);
		View screen = main.getWindow().getDecorView();
		View row = podRows(main).getChildAt(0);
		assertEquals(city.name(), text(row, R.id.TextView_pod_name));
		// Before any tap the pod is not linked, so the row shows the off icon.
		assertEquals(R.drawable.pod_is_off, icon(row, R.id.ImageView_pod_state));

		// the state icon connects: the detail rows show the stand-in's values, the gauge its first scaled sensor
		row.findViewById(R.id.ImageView_pod_state).performClick();
		final View temp = row.findViewById(R.id.pod_detail_item_0);
		// With nbDecimals 1, a sent tempint of "21" must read "21.0". The wait also needs the link
		// up and a tempint sent at least once.
		until("temperature shown", () -> uid.isConnected() && city.sent().get("tempint") != null
				&& text(temp, R.id.textView_value).equals(city.sent().get("tempint") + ".0"));
		// The row is fetched again after connecting, and the state icon is read from the child now
		// at position 0.
		row = podRows(main).getChildAt(0);
		assertEquals(R.drawable.pod_is_connected, icon(row, R.id.ImageView_pod_state));
		assertEquals("°C", text(temp, R.id.textView_unit));
		// The detail icon's drawable level follows the integer temperature, for example 21 for
		// "21".
		assertEquals(Integer.parseInt(city.sent().get("tempint")), ((ImageView) temp.findViewById(R.id.imageButton_icon)).getDrawable().getLevel());
		assertEquals("%", text(row.findViewById(R.id.pod_detail_item_1), R.id.textView_unit));
		// The gauge shows the first sensor having a scale: Temperature with scaleMin -10 and
		// scaleMax 50.
		assertEquals("Temperature", text(screen, R.id.TextViewGaugeSensorName));
		assertEquals("-10", text(screen, R.id.TextViewGaugeMinValue));
		assertEquals("50", text(screen, R.id.TextViewGaugeMaxValue));
		until("gauge value", () -> text(screen, R.id.TextViewCurrentValue).equals(text(temp, R.id.textView_value)));
		final ImageView battery = (ImageView) main.findViewById(R.id.imageButton_batt);
		// The battery icon's level must equal SenseApi.battery_level of the last "batt" value the
		// pod sent.
		until("battery level", () -> battery.getDrawable().getLevel()
				== SenseApi.instance().battery_level(Float.parseFloat(city.sent().get("batt"))));
		main.findViewById(R.id.imageButton_batt).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		// "Actual battery level: " is 22 characters long, so substring(22) is the voltage, which
		// must be at least 3.6.
		assertTrue(toast, toast.startsWith("Actual battery level: ") && Float.parseFloat(toast.substring(22)) >= 3.6f);

		// a detail tap cycles its unit; a gauge tap moves to the next sensor
		temp.performClick();
		// The second unit applies its formula. A tempint of 20 gives 20 × 1.8 + 32 = 68.0,
		// formatted with Locale.US so the decimal mark is a dot, as the screen shows it.
		until("temperature in °F", () -> "°F".equals(text(temp, R.id.textView_unit)) && text(temp, R.id.textView_value).equals(
				String.format(Locale.US, "%.1f", Integer.parseInt(city.sent().get("tempint")) * 1.8f + 32)));
		// A tap on the circular gauge moves to the next scaled sensor, humidity, with its 0..100
		// scale and % unit.
		main.findViewById(R.id.circularSeekBar1).performClick();
		assertEquals("Humidity", text(screen, R.id.TextViewGaugeSensorName));
		assertEquals("100", text(screen, R.id.TextViewGaugeMaxValue));
		assertEquals("%", text(screen, R.id.TextViewUnit));

		// the name hides and shows the details; the state icon disconnects
		row.findViewById(R.id.TextView_pod_name).performClick();
		// Each tap on the pod name toggles the detail rows between GONE and VISIBLE.
		assertEquals(View.GONE, temp.getVisibility());
		row.findViewById(R.id.TextView_pod_name).performClick();
		assertEquals(View.VISIBLE, temp.getVisibility());
		row.findViewById(R.id.ImageView_pod_state).performClick();
		// A second tap on the state icon disconnects; the wait needs both the StandInPod side and
		// the IpodUID to report no link.
		until("link closed", () -> !city.linked() && !uid.isConnected());
	}

	static String stored(String key) {
		// Reads a stored Configuration string through get_and_set_String with a null default.
		return Configuration.instance().get_and_set_String(key, null);
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs the activity through create, start, postCreate and resume and makes it
		// visible, so views and receivers set up in those steps exist before the test touches
		// them.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen the activity launched last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Takes the intent the activity started last and checks its target class before building
		// that screen from it, so a wrong screen fails here.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	static IpodUID storedPod(String address, String name) {
		// put_if_different replaces the whole list with this single entry, so each call drops any
		// pod stored before. The gauge test therefore saves and re-appends a list itself.
		Configuration.instance().put_if_different(LIST,
				"POD_UID=" + address + ";POD_NAME=" + name + ";KEY_SOURCE_MSG=SOURCE_IO_BT;,");
		// The IpodUID for the same address is fetched or created in SenseApi, so the test drives
		// the pod the screens list.
		return SenseApi.instance().get_or_create_pod(address, "SOURCE_IO_BT", name);
	}

	static ViewGroup podRows(IndiceActivity main) {
		// Each child of this view is one pod row, in stored list order.
		return (ViewGroup) main.findViewById(R.id.listView_indice_pod_list);
	}

	static View listRow(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// populateItems makes the ListView create its row views; without it getChildAt can return
		// null.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** Ticks or unticks an item of the dialog shown, its rows drawn as on screen. */
	static void tick(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's list rows are created the same way, so clickOnItem has a row to click.
		shadowOf(dialog.getListView()).populateItems();
		shadowOf(dialog).clickOnItem(item);
	}

	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is run until idle, so work posted by the button's handler runs before
		// the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addPod_plusScanAndTapAddShowAndStoreIt() throws Exception {
		// the scanner service, started as the app does once Bluetooth is on
		Application app = RuntimeEnvironment.getApplication();
		// init_scanBT must report success. The loop then skips any other services the app started
		// before ScanBT.
		assertTrue(SenseApi.instance().init_scanBT());
		Intent service;
		do {
			service = shadowOf(app).getNextStartedService();
		} while (!ScanBT.class.getName().equals(service.getComponent().getClassName()));
		// Robolectric does not run started services by itself, so ScanBT is created and started
		// here, as Android would after startService.
		Robolectric.buildService(ScanBT.class, service).create().startCommand(0, 1);

		IndiceActivity main = start(IndiceActivity.class, null);
		main.findViewById(R.id.imageButton_find_pod).performClick();
		// The main screen opens the chooser for a result; the intent is kept so the chooser's
		// result can be routed back to it later.
		Intent toChooser = shadowOf(main).getNextStartedActivityForResult().intent;
		PodChooseActivity chooser = start(PodChooseActivity.class, toChooser);
		chooser.findViewById(R.id.button_bt_scan).performClick();
		Intent toScan = shadowOf(chooser).getNextStartedActivityForResult().intent;
		PodSelectActivity scan = start(PodSelectActivity.class, toScan);

		StandInPod pod = StandInPod.attach("Dylos", "00:0C:02:00:00:22", null);
		// The StandInPod is announced to the application so the running scan can find it.
		pod.announce(app);
		final ListView found = (ListView) scan.findViewById(R.id.listView_scan_pod_list);
		until("the pod listed", () -> found.getAdapter().getCount() == 1);
		View found0 = listRow(scan, R.id.listView_scan_pod_list, 0);
		// Scan rows hide the remove button; only removable lists such as the favourites show it.
		assertEquals(View.GONE, found0.findViewById(R.id.img_remove).getVisibility());
		found0.findViewById(R.id.TV_name).performClick();
		// Tapping the found pod's name selects it and finishes the scan screen with its result
		// set.
		assertTrue(scan.isFinishing());

		// Results travel back in Android's order, scan to chooser and then chooser to main, each
		// with the code and intent its screen set.
		shadowOf(chooser).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		shadowOf(main).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(pod.name(), text(podRows(main).getChildAt(0), R.id.TextView_pod_name));
		assertTrue(stored(LIST), stored(LIST).contains("POD_NAME=" + pod.name() + ";"));
		// A new main screen also shows the pod, so the row comes from the stored list and not only
		// from the earlier screen's state.
		assertEquals(pod.name(), text(podRows(start(IndiceActivity.class, null)).getChildAt(0), R.id.TextView_pod_name));
	}

	@Test
	public void graph_drawsEachSensorsValuesAndRedrawsOnEachFrame() throws Exception {
		StandInPod city = StandInPod.attach("City", "00:0C:01:00:00:23", null).every(200);
		IpodUID uid = storedPod(Utils.macx_to_UID("00:0C:01:00:00:23"), city.name());
		IndiceActivity main = start(IndiceActivity.class, null);
		View row = podRows(main).getChildAt(0);
		row.findViewById(R.id.ImageView_pod_state).performClick();
		// The graph is opened only after the pod has produced a co2 sensor, so the graph screen
		// has a view for it.
		until("connected", () -> uid.isConnected() && uid.get_sensor("co2") != null);
		row.findViewById(R.id.textView_icon_graphical).performClick();
		GraphActivity graph = next(main, GraphActivity.class);

		// The graph screen keeps one DessinView per sensor id.
		final DessinView co2 = (DessinView) graph.viewsBySensorId.get("co2");
		// At least three points are required, along with equal lengths and an equal last value. A
		// graph drawn once and never redrawn would stop matching as new frames extend the sensor's
		// serie.
		until("co2 graph follows the pod", () -> {
			float[] drawn = drawn(co2);
			Float[] values = uid.get_sensor("co2").get_brute_normalised_serie_array();
			return drawn != null && drawn.length >= 3 && drawn.length == values.length
					&& drawn[drawn.length - 1] == values[values.length - 1];
		});

		uid.disconnect();
		// Once the pod is disconnected, the graph view's background turns to the grey 0xFFCCCCCC.
		until("grey when disconnected", () -> ((ColorDrawable) co2.getBackground()).getColor() == 0xFFCCCCCC);
	}

	/** The values the graph view holds for drawing. */
	static float[] drawn(DessinView view) {
		try {
			// getSerie is private and is reached by reflection. computeValues(1000) returns at
			// most the last 1000 values of the "GR_GRAPH1" serie, oldest first, or null when the
			// serie is empty.
			Method serie = DessinView.class.getDeclaredMethod("getSerie", String.class);
			serie.setAccessible(true);
			return ((Serie) serie.invoke(view, "GR_GRAPH1")).computeValues(1000);
		} catch (Exception e) {
			// Any reflection failure becomes an AssertionError, so the test fails instead of
			// seeing null.
			throw new AssertionError(e);
		}
	}

	@Test
	public void removePod_confirmTakesItOffTheScreenAndTheStore() {
		// The address is given without colons, already in the form used as POD_UID.
		storedPod("0011223344A1", "SENSPOD-R");
		IndiceActivity main = start(IndiceActivity.class, null);
		assertEquals(1, podRows(main).getChildCount());

		podRows(main).getChildAt(0).findViewById(R.id.ImageView_pod_list_remove).performClick();
		confirm();

		assertEquals(0, podRows(main).getChildCount());
		// Removing the only pod leaves the stored list as "".
		assertEquals("", stored(LIST));
		// A new main screen has no row either, so the removal reached the store and not only the
		// screen.
		assertEquals(0, podRows(start(IndiceActivity.class, null)).getChildCount());
	}

	@Test
	public void favourites_aScannedPodIsKeptListedChosenAndRemoved() {
		// The pod exists in SenseApi but is not in the main list; only the favourites are checked
		// here.
		IpodUID pod = SenseApi.instance().get_or_create_pod("0011223344A2", "SOURCE_IO_BT", "SENSPOD-F");
		PodChooseActivity chooser = start(PodChooseActivity.class, null);
		chooser.findViewById(R.id.button_bt_scan).performClick();
		Intent scan = shadowOf(chooser).getNextStartedActivityForResult().intent;
		// Plays the scan screen's answer: RESULT_OK with the pod's int id. The chooser must then
		// finish and pass the same id on to its own caller.
		shadowOf(chooser).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("POD_UID", pod.toInt()));
		assertTrue(chooser.isFinishing());
		assertEquals(pod.toInt(), shadowOf(chooser).getResultIntent().getIntExtra("POD_UID", -1));
		// The favourite entry stores the name twice, as "POD_NAME=SENSPOD-F=SENSPOD-F;".
		assertTrue(stored(FAVORITES), stored(FAVORITES).contains("POD_NAME=SENSPOD-F=SENSPOD-F;"));

		// A new chooser must list the favourite read back from the store.
		chooser = start(PodChooseActivity.class, null);
		View row = listRow(chooser, R.id.listView_favorite_pod_list, 0);
		assertEquals("SENSPOD-F", text(row, R.id.TV_name));
		// Tapping a favourite's name chooses it: RESULT_OK with its int id.
		row.findViewById(R.id.TV_name).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(pod.toInt(), shadowOf(chooser).getResultIntent().getIntExtra("POD_UID", -1));

		chooser = start(PodChooseActivity.class, null);
		// The favourites list shows the remove button; removing the last favourite and confirming
		// empties both the adapter and the stored string.
		listRow(chooser, R.id.listView_favorite_pod_list, 0).findViewById(R.id.img_remove).performClick();
		confirm();
		assertEquals(0, ((ListView) chooser.findViewById(R.id.listView_favorite_pod_list)).getAdapter().getCount());
		assertEquals("", stored(FAVORITES));
	}

	@Test
	public void settings_findPodOpensAMainScreenWithThePod() {
		IpodUID pod = SenseApi.instance().get_or_create_pod("0011223344A3", "SOURCE_IO_BT", "SENSPOD-S");
		SettingsActivity settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.button_find_pod).performClick();
		Intent choose = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(PodChooseActivity.class.getName(), choose.getComponent().getClassName());
		// Plays the chooser's answer to settings; settings must then finish and open a main
		// screen.
		shadowOf(settings).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("POD_UID", pod.toInt()));
		assertTrue(settings.isFinishing());

		IndiceActivity main = next(settings, IndiceActivity.class);
		assertEquals("SENSPOD-S", text(podRows(main).getChildAt(0), R.id.TextView_pod_name));
		// The main screen opened with the chosen pod also writes it into the stored list.
		assertTrue(stored(LIST).contains("POD_NAME=SENSPOD-S;"));

		settings = start(SettingsActivity.class, null);
		View screen = settings.getWindow().getDecorView();
		// A new settings screen shows the pod's name and device address.
		assertEquals("SENSPOD-S", text(screen, R.id.textView_pod_name));
		assertEquals(pod.get_device_address(), text(screen, R.id.textView_pod_address));
	}

	@Test
	public void settings_storingDialogStartsRotatesAndStopsTheFrameFile() {
		// Storage is turned off first, so the dialog starts with item 0 unticked.
		FrameStorage.getInstance().setStorageActive(false, false);
		SettingsActivity settings = start(SettingsActivity.class, null);
		File dir = Utils.get_or_create_norlavio_base_dir_file();
		File frames = new File(dir, "norlavio_frames.txt");

		settings.findViewById(R.id.button_storing).performClick();
		// Item 0 is ticked and confirmed: storing must be on, the preference saved, and
		// norlavio_frames.txt must already hold data.
		tick(0);
		confirm();
		assertTrue(FrameStorage.getInstance().isStoring());
		assertTrue(Configuration.instance().getBoolean("PREFS_KEY_BOOL_is_storing_active", false));
		assertTrue(frames.length() > 0);

		settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.button_storing).performClick();
		// On the second opening item 0 is unticked and item 1 ticked. After confirming, storing is
		// off, norlavio_frames.txt no longer exists under that name, and the first directory entry
		// ends with "_norlavio_frames.txt".
		tick(0);
		tick(1);
		confirm();
		assertFalse(FrameStorage.getInstance().isStoring());
		assertFalse(Configuration.instance().getBoolean("PREFS_KEY_BOOL_is_storing_active", true));
		assertFalse(frames.exists());
		assertTrue(dir.list()[0], dir.list().length > 0 && dir.list()[0].endsWith("_norlavio_frames.txt"));
	}

	@Test
	public void settings_gpsDialogTracksGeocodesAndCanBeTurnedOffAndOnAgain() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The gps provider is enabled and the app's GPS setting is set off, so the first
		// setPhoneGps(true) really turns it on.
		shadowOf(locations).setProviderEnabled("gps", true);
		GpsSettings.getInstance().setGps(false, true);
		IndiceActivity main = start(IndiceActivity.class, null);
		View screen = main.getWindow().getDecorView();

		setPhoneGps(true);
		// The geocoder answers "Paris" for the fix; the main screen must show that city and the
		// green GPS icon.
		locate(locations, 48.85, 2.35, "Paris");
		until("Paris shown", () -> "Paris".equals(text(screen, R.id.textViewLocalisation)));
		assertEquals(R.drawable.gps_android_green, icon(screen, R.id.imageButton_gps_status));
		screen.findViewById(R.id.imageButton_gps_status).performClick();
		// A tap on the GPS icon toasts the place as country, newline, city.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("France\nParis"));
		// GPS is turned off and on again; the Lyon fix must still reach the main screen, so
		// tracking resumes after a restart.
		setPhoneGps(false);
		setPhoneGps(true);
		locate(locations, 45.76, 4.84, "Lyon");
		until("Lyon shown", () -> "Lyon".equals(text(screen, R.id.textViewLocalisation)));
	}

	/** Ticks or unticks "GPS on" in the settings' GPS dialog, then starts the service it asked for. */
	static void setPhoneGps(boolean on) {
		SettingsActivity settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.button_gps).performClick();
		// Item 0 is a toggle, so the result depends on the stored value. The default !on makes a
		// missing preference fail the check.
		tick(0);
		confirm();
		assertEquals(on, Configuration.instance().getBoolean("PREFS_KEY_BOOL_PHONE_GPS", !on));
		if (on) {
			Intent service;
			do {
				service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			} while (!TrackingService.class.getName().equals(service.getComponent().getClassName()));
			Robolectric.buildService(TrackingService.class, service).create().startCommand(0, 1);
		}
	}

	/** A fix at (lat, lng), which the geocoder names city. */
	static void locate(LocationManager locations, double lat, double lng, String city) throws Exception {
		Address address = new Address(Locale.FRANCE);
		address.setCountryName("France");
		address.setLocality(city);
		// The private geocoder field of the GpsController.worker thread is read by reflection, so
		// its shadow can be told what address to return.
		Field geocoder = GeocodingThread.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(GpsController.worker)).setFromLocation(Arrays.asList(address));
		Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix goes through the LocationManager shadow; idling the main looper delivers it to
		// listeners on that looper.
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settings_diagnosticShowsTheLog() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, null);
		MyLog.e("ScreensTest", "diagnostic marker");
		// MyLog.logBuffer is polled for up to 100 × 20 ms = 2 s before the diagnostic screen
		// opens. That screen shows only what get_and_clear_log returns at onResume.
		for (int i = 0; i < 100 && !MyLog.logBuffer.toString().contains("diagnostic marker"); i++) {
			Thread.sleep(20);
		}
		settings.findViewById(R.id.button_diagnostic).performClick();
		SensLinkLogActivity log = next(settings, SensLinkLogActivity.class);
		// logText is package-visible, so the shown text can be read directly.
		assertTrue(log.logText.getText().toString().contains("diagnostic marker"));
	}

	@Test
	public void bluetoothOff_theScanScreenAsksAndClosesOnRefusal_theMainScreenAsksWhenTold() {
		// With Bluetooth disabled, the scan screen must ask for it with ACTION_REQUEST_ENABLE. On
		// RESULT_CANCELED it finishes and passes RESULT_CANCELED on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		PodSelectActivity scan = start(PodSelectActivity.class, null);
		Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());

		IndiceActivity main = start(IndiceActivity.class, null);
		// The main screen asks for Bluetooth only when told to by the ACTION_BT_NOT_ENABLED local
		// broadcast, delivered once the looper idles.
		MyLocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.norlavio.senscore.ACTION_BT_NOT_ENABLED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void navigation_flingsAndMenuMoveBetweenMainAndSettings() {
		IndiceActivity main = start(IndiceActivity.class, null);
		// A leftward fling from 400 to 100 leaves main for settings; a rightward fling from 100 to
		// 400 leaves settings for main.
		fling(main, 400, 100);
		assertTrue(main.isFinishing());
		SettingsActivity settings = next(main, SettingsActivity.class);
		fling(settings, 100, 400);
		assertTrue(settings.isFinishing());
		next(settings, IndiceActivity.class);

		main = start(IndiceActivity.class, null);
		// The options menu links the same two screens.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		settings = next(main, SettingsActivity.class);
		shadowOf(settings).clickMenuItem(R.id.menu_indice);
		next(settings, IndiceActivity.class);
	}

	static void fling(Activity screen, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up at y = 300, 10 ms apart, with the move halfway, form a fling; for 400
		// to 100 the move is at 250.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void mainScreen_emptyListTipAndCloudState() {
		IndiceActivity main = start(IndiceActivity.class, null);
		// clearStores emptied the list, so the main screen opens with this tip.
		assertEquals("Pod list is empty Please select a SensPod (+)", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.textView_indice_info).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Prefer standing in parks"));

		// A remote-server state of 3 must set the cloud icon's level to 3, and tapping the icon
		// reports remote access on.
		MyLocalBroadcastManager.getInstance(main).sendBroadcast(
				new Intent("com.norlavio.senscore.ACTION_REMOTE_SERVER_STATE").putExtra("KEY_REMOTE_SERVER_STATE", 3));
		shadowOf(Looper.getMainLooper()).idle();
		ImageView cloud = (ImageView) main.findViewById(R.id.imageButton_cloud_status);
		assertEquals(3, cloud.getDrawable().getLevel());
		cloud.performClick();
		assertEquals("Remote access is ON", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.imageButton_find_pod).performClick();
		assertEquals(PodChooseActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void favourites_removeButtonWorksOnARowFirstDrawnWithoutIt() {
		IpodUID pod = SenseApi.instance().get_or_create_pod("0011223344A4", "SOURCE_IO_BT", "SENSPOD-V");
		FavoritePods.addFavorite(pod);
		PodChooseActivity chooser = start(PodChooseActivity.class, null);
		// An adapter is built over the chooser's own pods and listens to the chooser, so its rows
		// can be drawn without and then with the remove button.
		PodAdapter adapter = new PodAdapter(chooser, chooser.pods);
		adapter.addListener(chooser);
		ListView list = (ListView) chooser.findViewById(R.id.listView_favorite_pod_list);
		// Without a convertView the first row is drawn while the adapter is not yet removable.
		View row = adapter.getView(0, null, list);
		adapter.setRemovable(true);
		// The same row is reused after setRemovable(true). Its remove button must now work, and
		// confirming must empty the stored favourites.
		adapter.getView(0, row, list).findViewById(R.id.img_remove).performClick();
		confirm();
		assertEquals("", stored(FAVORITES));
	}

	@Test
	public void detailValue_aSensorMissingFromTheLastMessageIsNaN() {
		DisplayItem item = new DisplayItem();
		// The item is given a parent, and the message gets empty extras, so no value for co2 can
		// be found.
		item.setParent(new DisplayItem());
		LocalMessage message = LocalMessage.obtain();
		message.extras = new HashMap();
		assertTrue(Float.isNaN(PodIndiceAdapter.computeDisplayValue(new SensorChannel("co2"), item, message)));
		// The message was taken with obtain and is handed back with release.
		message.release();
	}

	@Test
	public void noBluetooth_theScanScreenClosesAndTheMainScreenDoesNotAsk() {
		IpodUID pod = storedPod("0011223344A5", "SENSPOD-N");
		// Bluetooth is reported as unsupported, so the scan screen must finish at once.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(start(PodSelectActivity.class, null).isFinishing());
		IndiceActivity main = start(IndiceActivity.class, null);
		// An unconnected state change on the main screen must not start a Bluetooth request,
		// unlike ACTION_BT_NOT_ENABLED when Bluetooth is only disabled.
		MyLocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.norlavio.senscore.ACTION_POD_STATE_CHANGE")
				.putExtra("POD_UID", pod.toInt()).putExtra("KEY_POD_CNX_OP", "POD_CNX_OP_UNCONNECTED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void receivers_onePerScreenThroughPausesStillHeardAndGoneAtDestroy() throws Exception {
		IpodUID pod = SenseApi.instance().get_or_create_pod("0011223344A6", "SOURCE_IO_BT", "SENSPOD-G");
		// Counts receivers already registered by screens of earlier tests, so only this test's
		// change is compared.
		long before = screenReceivers();
		ActivityController<IndiceActivity> main = Robolectric.buildActivity(IndiceActivity.class).setup();
		ActivityController<GraphActivity> graph = Robolectric.buildActivity(GraphActivity.class,
				new Intent().putExtra("POD_UID", pod.toInt())).setup();
		// Repeated pause and resume must leave exactly one receiver per screen: before + 2.
		main.pause().resume().pause().resume();
		graph.pause().resume().pause().resume();
		assertEquals(before + 2, screenReceivers());

		MyLocalBroadcastManager.getInstance(main.get()).sendBroadcast(new Intent("com.norlavio.senscore.ACTION_BT_NOT_ENABLED"));
		MyLocalBroadcastManager.getInstance(main.get()).sendBroadcast(
				new Intent("com.norlavio.senscore.ACTION_POD_STATE_CHANGE").putExtra("POD_UID", pod.toInt()));
		shadowOf(Looper.getMainLooper()).idle();
		// ACTION_BT_NOT_ENABLED must start exactly one request; a second request would come from a
		// duplicate receiver.
		assertNotNull(shadowOf(main.get()).getNextStartedActivityForResult());
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
		// The graph screen still hears the state change after its pauses, and greys its first view
		// for the unconnected pod.
		assertEquals(0xFFCCCCCC, ((ColorDrawable) ((View) graph.get().dessinViews.get(0)).getBackground()).getColor());

		// Destroying both screens must unregister their receivers, bringing the count back to
		// before.
		main.pause().stop().destroy();
		graph.pause().stop().destroy();
		assertEquals(before, screenReceivers());
	}

	/** The main and graph screens' receivers registered with the app's broadcast manager. */
	static long screenReceivers() throws Exception {
		Field field = MyLocalBroadcastManager.class.getDeclaredField("receiversByReceiver");
		field.setAccessible(true);
		// receiversByReceiver is private; only the keys of the two screen receiver types are
		// counted.
		return ((Map<?, ?>) field.get(MyLocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).keySet()
				.stream().filter(r -> r instanceof IndiceEventReceiver || r instanceof GraphStateReceiver).count();
	}

	@Test
	public void navigation_aLongVerticalFlingOpensTheScreenRegisteredThere() {
		// An upward fling mapped to 90 on the chooser is registered to open settings. At x = 200
		// the fling runs from y = 700 to 200.
		ClassRotationMap.getInstance().register(PodChooseActivity.class, Collections.singletonMap(90, SettingsActivity.class));
		PodChooseActivity chooser = start(PodChooseActivity.class, null);
		long t = SystemClock.uptimeMillis();
		chooser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 700, 0));
		chooser.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 450, 0));
		chooser.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 200, 0));
		// The mapping is cleared before any assertion, so a failure cannot leave it for later
		// tests.
		ClassRotationMap.getInstance().register(PodChooseActivity.class, Collections.singletonMap(90, null));
		assertTrue(chooser.isFinishing());
		next(chooser, SettingsActivity.class);
	}

	@Test
	public void podLists_keepNamesWithSeparatorsAndEmptyNames() {
		// The name holds the list format's own separators (comma, semicolon and '='), and the
		// second pod's name is empty; both must survive being stored and read back.
		String odd = "Pod, 1; a=b %2C";
		IpodUID first = SenseApi.instance().get_or_create_pod("0011223344A7", "SOURCE_IO_BT", odd);
		IpodUID second = SenseApi.instance().get_or_create_pod("0011223344A8", "SOURCE_IO_BT", "");
		for (IpodUID pod : new IpodUID[] {first, second}) {
			// Opening the main screen with POD_UID adds the pod to the stored list, and the
			// chooser's scan result adds it to the favourites.
			start(IndiceActivity.class, new Intent().putExtra("POD_UID", pod.toInt()));
			PodChooseActivity chooser = start(PodChooseActivity.class, null);
			chooser.findViewById(R.id.button_bt_scan).performClick();
			Intent scan = shadowOf(chooser).getNextStartedActivityForResult().intent;
			shadowOf(chooser).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("POD_UID", pod.toInt()));
		}
		assertEquals(2, podRows(start(IndiceActivity.class, null)).getChildCount());
		assertEquals(odd, PodListStore.getInfo(first).get("POD_NAME"));
		assertEquals("", PodListStore.getInfo(second).get("POD_NAME"));
		assertEquals(2, start(PodChooseActivity.class, null).pods.size());
		// The favourites map, keyed by IpodUID, keeps each pod's info map with its exact name.
		assertEquals(odd, ((Map) FavoritePods.favoritePods.get(first)).get("POD_NAME"));
		assertEquals("", ((Map) FavoritePods.favoritePods.get(second)).get("POD_NAME"));
	}

	@Test
	public void settings_aCancelledTickIsNotShownAgainOnceTheMenuIsPrepared() {
		FrameStorage.getInstance().setStorageActive(false, false);
		SettingsActivity settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.button_storing).performClick();
		tick(0);
		// Item 0 is ticked and the dialog cancelled; after onPrepareOptionsMenu, the reopened
		// dialog must not show item 0 ticked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settings.onPrepareOptionsMenu(null);
		settings.findViewById(R.id.button_storing).performClick();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getListView().isItemChecked(0));
	}

	@Test
	public void gauge_staysWithItsPodAndScaledSensor_startsOverOnTheNextPodWhenItsPodDisconnects() throws Exception {
		serveCityDisplaying();
		StandInPod a = StandInPod.attach("City", "00:0C:01:00:00:31", null).every(300);
		StandInPod b = StandInPod.attach("City", "00:0C:01:00:00:32", null).every(300);
		IpodUID ub = storedPod(Utils.macx_to_UID("00:0C:01:00:00:32"), b.name());
		// storedPod keeps a single entry, so B's entry is saved, A is stored, and B is appended.
		// The list is A then B, giving rows 0 = A and 1 = B.
		String listB = stored(LIST);
		IpodUID ua = storedPod(Utils.macx_to_UID("00:0C:01:00:00:31"), a.name());
		Configuration.instance().put_if_different(LIST, stored(LIST) + listB);
		ua.set_pod_server_type("1");
		ub.set_pod_server_type("1");
		IndiceActivity main = start(IndiceActivity.class, null);
		View screen = main.getWindow().getDecorView();
		View rowA = podRows(main).getChildAt(0);
		View rowB = podRows(main).getChildAt(1);

		// a state change of B, which is not the highlighted pod, leaves the gauge alone
		rowB.findViewById(R.id.TextView_pod_name).performClick();
		MyLocalBroadcastManager.getInstance(main).sendBroadcast(
				new Intent("com.norlavio.senscore.ACTION_POD_STATE_CHANGE").putExtra("POD_UID", ub.toInt()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(screen, R.id.textViewPodName));

		// A connected shows its temperature; a tap on it turns it to °F, which has no scale: the gauge keeps it
		rowA.findViewById(R.id.ImageView_pod_state).performClick();
		final View temp = rowA.findViewById(R.id.pod_detail_item_0);
		until("A's temperature on the gauge", () -> a.name().equals(text(screen, R.id.textViewPodName))
				&& "Temperature".equals(text(screen, R.id.TextViewGaugeSensorName)) && temp.getVisibility() == View.VISIBLE);
		// °F has no scaleMin or scaleMax, so after the unit tap the gauge keeps the temperature on
		// its °C scale of -10 to 50.
		temp.performClick();
		assertEquals("Temperature", text(screen, R.id.TextViewGaugeSensorName));
		assertEquals("-10", text(screen, R.id.TextViewGaugeMinValue));
		assertEquals("50", text(screen, R.id.TextViewGaugeMaxValue));

		// the gauge moves to A's humidity; A disconnects; B connected next shows its own first sensor
		main.findViewById(R.id.circularSeekBar1).performClick();
		assertEquals("Humidity", text(screen, R.id.TextViewGaugeSensorName));
		// A disconnects while the gauge is on its humidity. B then connects and shows its first
		// scaled sensor, temperature, not A's humidity.
		rowA.findViewById(R.id.ImageView_pod_state).performClick();
		until("A closed", () -> !a.linked() && !ua.isConnected());
		rowB.findViewById(R.id.ImageView_pod_state).performClick();
		until("B's temperature on the gauge", () -> b.name().equals(text(screen, R.id.textViewPodName))
				&& "Temperature".equals(text(screen, R.id.TextViewGaugeSensorName)));
		rowB.findViewById(R.id.ImageView_pod_state).performClick();
		until("B closed", () -> !b.linked() && !ub.isConnected());
	}
}
