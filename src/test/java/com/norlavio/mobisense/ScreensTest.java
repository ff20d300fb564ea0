package com.norlavio.mobisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.map.TrackingService;
import com.norlavio.senscore.podserver.FrameStorage;
import com.norlavio.senscore.util.GeocodingThread;
import com.norlavio.senscore.util.GpsController;
import com.norlavio.senscore.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

/** The screens' jobs (issue 4), each run from its own screen as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static final String LIST = "PREFS_KEY_STR_INDICE_POD_LIST";
	static final String FAVORITES = "PREFS_KEY_STR_POD_FAVORITE_LIST";

	@Before
	public void clearStores() {
		Configuration.instance().put_if_different(LIST, "");
		Configuration.instance().put_if_different(FAVORITES, "");
	}

	static String stored(String key) {
		return Configuration.instance().get_and_set_String(key, null);
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen the activity launched last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	static IpodUID storedPod(String address, String name) {
		Configuration.instance().put_if_different(LIST,
				"POD_UID=" + address + ";POD_NAME=" + name + ";KEY_SOURCE_MSG=SOURCE_IO_BT;,");
		return SenseApi.instance().get_or_create_pod(address, "SOURCE_IO_BT", name);
	}

	static ViewGroup podRows(IndiceActivity main) {
		return (ViewGroup) main.findViewById(R.id.listView_indice_pod_list);
	}

	static View listRow(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** Ticks or unticks an item of the dialog shown, its rows drawn as on screen. */
	static void tick(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog.getListView()).populateItems();
		shadowOf(dialog).clickOnItem(item);
	}

	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void removePod_confirmTakesItOffTheScreenAndTheStore() {
		storedPod("0011223344A1", "SENSPOD-R");
		IndiceActivity main = start(IndiceActivity.class, null);
		assertEquals(1, podRows(main).getChildCount());

		podRows(main).getChildAt(0).findViewById(R.id.ImageView_pod_list_remove).performClick();
		confirm();

		assertEquals(0, podRows(main).getChildCount());
		assertEquals("", stored(LIST));
		assertEquals(0, podRows(start(IndiceActivity.class, null)).getChildCount());
	}

	@Test
	public void favourites_aScannedPodIsKeptListedChosenAndRemoved() {
		IpodUID pod = SenseApi.instance().get_or_create_pod("0011223344A2", "SOURCE_IO_BT", "SENSPOD-F");
		PodChooseActivity chooser = start(PodChooseActivity.class, null);
		chooser.findViewById(R.id.button_bt_scan).performClick();
		Intent scan = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("POD_UID", pod.toInt()));
		assertTrue(chooser.isFinishing());
		assertEquals(pod.toInt(), shadowOf(chooser).getResultIntent().getIntExtra("POD_UID", -1));
		assertTrue(stored(FAVORITES), stored(FAVORITES).contains("POD_NAME=SENSPOD-F=SENSPOD-F;"));

		chooser = start(PodChooseActivity.class, null);
		View row = listRow(chooser, R.id.listView_favorite_pod_list, 0);
		assertEquals("SENSPOD-F", ((TextView) row.findViewById(R.id.TV_name)).getText().toString());
		row.findViewById(R.id.TV_name).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(pod.toInt(), shadowOf(chooser).getResultIntent().getIntExtra("POD_UID", -1));

		chooser = start(PodChooseActivity.class, null);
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
		shadowOf(settings).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("POD_UID", pod.toInt()));
		assertTrue(settings.isFinishing());

		IndiceActivity main = next(settings, IndiceActivity.class);
		assertEquals("SENSPOD-S", ((TextView) podRows(main).getChildAt(0).findViewById(R.id.TextView_pod_name)).getText().toString());
		assertTrue(stored(LIST).contains("POD_NAME=SENSPOD-S;"));

		settings = start(SettingsActivity.class, null);
		assertEquals("SENSPOD-S", ((TextView) settings.findViewById(R.id.textView_pod_name)).getText().toString());
		assertEquals(pod.get_device_address(), ((TextView) settings.findViewById(R.id.textView_pod_address)).getText().toString());
	}

	@Test
	public void settings_storingDialogStartsRotatesAndStopsTheFrameFile() {
		SettingsActivity settings = start(SettingsActivity.class, null);
		File dir = Utils.get_or_create_norlavio_base_dir_file();
		File frames = new File(dir, "norlavio_frames.txt");

		settings.findViewById(R.id.button_storing).performClick();
		tick(0);
		confirm();
		assertTrue(FrameStorage.getInstance().isStoring());
		assertTrue(Configuration.instance().getBoolean("PREFS_KEY_BOOL_is_storing_active", false));
		assertTrue(frames.length() > 0);

		settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.button_storing).performClick();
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
		shadowOf(locations).setProviderEnabled("gps", true);
		IndiceActivity main = start(IndiceActivity.class, null);
		TextView city = (TextView) main.findViewById(R.id.textViewLocalisation);

		setPhoneGps(true);
		locate(locations, 48.85, 2.35, "Paris");
		waitFor(city, "Paris");
		setPhoneGps(false);
		assertFalse(Configuration.instance().getBoolean("PREFS_KEY_BOOL_PHONE_GPS", true));
		setPhoneGps(true);
		locate(locations, 45.76, 4.84, "Lyon");
		waitFor(city, "Lyon");
	}

	/** Ticks or unticks "GPS on" in the settings' GPS dialog, then starts the service it asked for. */
	static void setPhoneGps(boolean on) {
		SettingsActivity settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.button_gps).performClick();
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
		Field geocoder = GeocodingThread.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(GpsController.worker)).setFromLocation(Arrays.asList(address));
		Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(TextView view, String text) throws InterruptedException {
		for (int i = 0; i < 250 && !text.equals(view.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, view.getText().toString());
	}

	@Test
	public void settings_diagnosticShowsTheLog() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, null);
		MyLog.e("ScreensTest", "diagnostic marker");
		for (int i = 0; i < 100 && !MyLog.logBuffer.toString().contains("diagnostic marker"); i++) {
			Thread.sleep(20);
		}
		settings.findViewById(R.id.button_diagnostic).performClick();
		SensLinkLogActivity log = next(settings, SensLinkLogActivity.class);
		assertTrue(log.logText.getText().toString().contains("diagnostic marker"));
	}

	@Test
	public void navigation_flingsAndMenuMoveBetweenMainAndSettings() {
		IndiceActivity main = start(IndiceActivity.class, null);
		fling(main, 400, 100);
		assertTrue(main.isFinishing());
		SettingsActivity settings = next(main, SettingsActivity.class);
		fling(settings, 100, 400);
		assertTrue(settings.isFinishing());
		next(settings, IndiceActivity.class);

		main = start(IndiceActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		settings = next(main, SettingsActivity.class);
		shadowOf(settings).clickMenuItem(R.id.menu_indice);
		next(settings, IndiceActivity.class);
	}

	static void fling(Activity screen, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void mainScreen_emptyListTipAndCloudState() {
		IndiceActivity main = start(IndiceActivity.class, null);
		assertEquals("Pod list is empty Please select a SensPod (+)", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.textView_indice_info).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Prefer standing in parks"));

		com.norlavio.senscore.MyLocalBroadcastManager.getInstance(main).sendBroadcast(
				new Intent("com.norlavio.senscore.ACTION_REMOTE_SERVER_STATE").putExtra("KEY_REMOTE_SERVER_STATE", 3));
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ImageView cloud = (android.widget.ImageView) main.findViewById(R.id.imageButton_cloud_status);
		assertEquals(3, cloud.getDrawable().getLevel());
		cloud.performClick();
		assertEquals("Remote access is ON", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.imageButton_find_pod).performClick();
		assertEquals(PodChooseActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
