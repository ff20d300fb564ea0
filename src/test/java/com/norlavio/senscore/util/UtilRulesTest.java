/*
 * Robolectric tests of utility rules: a bounded queue whose taker is interrupted, ln and sqrt in
 * the formula interpreter, obtain/release reuse of LocalMessage, the GPS worker keeping a geocoded
 * address across a nearby fix, file helpers meeting a missing file, and DessinView drawing and
 * drag handling. Most tests build their own objects. The geocoding test uses GpsController's
 * static worker and polls with until. Private fields such as geocoder, groups and currentGroup are
 * reached through reflection.
 */
package com.norlavio.senscore.util;

import static com.norlavio.senscore.pod.PodLinkTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norlavio.senscore.view.DessinView;
import com.norlavio.senscore.view.DotStyle;
import com.norlavio.senscore.view.Serie;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/** The utilities' rules: queue, formulas, pooled messages, geocoding, files, and the graph view's drawing and gestures. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void queueTakerInterruptedLeavesTheLine() throws Exception {
		BoundedQueue queue = new BoundedQueue(2);
		Object[] got = new Object[2];
		// Both takers block on the empty queue; the 100 ms sleeps make the first start waiting
		// before the second.
		Thread first = new Thread(() -> got[0] = queue.take());
		Thread second = new Thread(() -> got[1] = queue.take());
		first.start();
		Thread.sleep(100);
		second.start();
		Thread.sleep(100);
		// The interrupted taker is expected to return null and leave, so the single put below
		// reaches the second taker.
		first.interrupt();
		first.join(2000);
		queue.put("x");
		second.join(2000);
		assertFalse(second.isAlive());
		assertNull(got[0]);
		assertEquals("x", got[1]);
	}

	@Test
	public void formulasTakeLnAndSqrt() {
		// Operand first, then the operator, comma-separated; ln of 2.7182817 is 1 within 1e-5.
		assertEquals(1f, FormulaInterpreter.evaluateFormula("2.7182817,ln", null), 1e-5f);
		assertEquals(3f, FormulaInterpreter.evaluateFormula("9,sqrt", null), 1e-5f);
		// The compile-then-execute path, given an empty variable map, must agree with
		// evaluateFormula.
		assertEquals(1f, FormulaInterpreter.executeCompiled(FormulaInterpreter.compile("2.7182817,ln"), new HashMap()), 1e-5f);
	}

	@Test
	public void recycledMessageCarriesNoOldJsonOrExtras() throws Exception {
		LocalMessage msg = LocalMessage.obtain();
		msg.json = new JSONObject("{\"a\":1}");
		msg.extras = new HashMap(Collections.singletonMap("co2", 400f));
		// After release, the next obtain must start with json and extras cleared, whichever
		// instance it returns.
		msg.release();
		LocalMessage again = LocalMessage.obtain();
		assertNull(again.json);
		assertNull(again.extras);
		again.release();
	}

	@Test
	public void closeFixKeepsTheGeocodedAddress() throws Exception {
		GeocodingThread worker = GpsController.getWorker();
		Field geocoder = GeocodingThread.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		Address address = new Address(Locale.FRANCE);
		address.setCountryName("France");
		address.setLocality("Marseille");
		// The shadow Geocoder now answers every lookup with this one address.
		shadowOf((Geocoder) geocoder.get(worker)).setFromLocation(Collections.singletonList(address));
		worker.enqueue(fix(43.30, 5.37));
		until("first fix", () -> GpsController.getLocation().latitude == 43.30);
		// This second fix is only 0.001 degrees away; the test expects locality and address to
		// survive it.
		worker.enqueue(fix(43.301, 5.371));
		until("close fix", () -> GpsController.getLocation().latitude == 43.301);
		assertEquals("Marseille", GpsController.getLocation().locality);
		assertNotNull(GpsController.getLocation().address);
	}

	static LocationFix fix(double lat, double lng) {
		LocationFix fix = new LocationFix();
		fix.latitude = lat;
		fix.longitude = lng;
		// Both fixes are marked operational before they are enqueued.
		fix.status.markOperational();
		return fix;
	}

	@Test
	public void missingFileIsNotCreatedToBeRead() {
		File missing = new File(Utils.get_or_create_norlavio_base_dir_file(), "missing.txt");
		// Opening a missing file for read gives null and must not create it; renaming a missing
		// file gives false.
		assertNull(Utils.open_existing_file_read(null, "missing.txt"));
		assertFalse(missing.exists());
		assertFalse(Utils.file_rename(null, "missing.txt", "renamed.txt"));
	}

	@Test
	public void xyPlotDrawsEveryPointInPlace() {
		DessinView view = new DessinView(RuntimeEnvironment.getApplication(), 100, 100);
		Serie serie = view.setBlackColor("P_XY");
		// With line type 3 the series is drawn through drawCircle, so the canvas below can count
		// its points.
		serie.setProperty("K_LINE_TYPE", 3);
		DotStyle[] styles = new DotStyle[5];
		for (int i = 0; i < styles.length; i++) {
			styles[i] = new DotStyle();
			styles[i].paint = new Paint();
			styles[i].radius = 2;
		}
		serie.setProperty("K_AR_DOT_OBJECT", styles);
		for (float v : new float[] {0, 10, 20, 30}) view.addValue("P_XY", v);
		List<Float> xs = new ArrayList<>();
		// The canvas records only the x of each circle drawn.
		view.draw(new Canvas() {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				xs.add(x);
			}
		});
		assertEquals(4, xs.size());
		assertEquals(0f, xs.get(0), 0.01f);
		// Four points across a width of 100 are spaced 100/3 apart: x is 0, 33.33, 66.67 and 100.
		assertEquals(100f / 3, xs.get(1), 0.01f);
		assertEquals(100f, xs.get(3), 0.01f);
	}

	@Test
	public void graphDragSwitchesTheGroupOnce() throws Exception {
		DessinView view = new DessinView(RuntimeEnvironment.getApplication(), 100, 100);
		TreeMap groups = new TreeMap();
		// Three groups with keys 1 to 3; only the keys matter here.
		for (int i = 1; i <= 3; i++) groups.put(i, null);
		Field groupsField = DessinView.class.getDeclaredField("groups");
		groupsField.setAccessible(true);
		groupsField.set(view, groups);
		Field current = DessinView.class.getDeclaredField("currentGroup");
		current.setAccessible(true);
		current.setInt(view, 1);
		// One drag of three moves must advance currentGroup once, from 1 to 2. The next drag, at
		// t=1000, moves it to 3.
		drag(view, 0);
		assertEquals(2, current.getInt(view));
		drag(view, 1000);
		assertEquals(3, current.getInt(view));

		// touched before its layout set it up
		DessinView inflated = new DessinView(RuntimeEnvironment.getApplication(), (AttributeSet) null);
		// This view comes from the attribute constructor without layout; the test passes if this
		// touch does not throw.
		inflated.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
	}

	/** One drag from left to right, in three moves. */
	static void drag(DessinView view, long t) {
		// x goes 10, 30, 50, 70 in 10 ms steps, a 60-pixel rightward drag at fixed y 50, released
		// at 40 ms.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
		for (int i = 1; i <= 3; i++) {
			view.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10 + 20 * i, 50, 0));
		}
		view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 70, 50, 0));
	}
}
