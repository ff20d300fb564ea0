/*
 * Runs the app inside Robolectric as an interactive session driven from standard input. main runs
 * in a plain JVM, stores the pod types in a system property and runs the single test, run. run
 * grants permissions, enables Bluetooth and the gps provider, attaches the pods and opens
 * IndiceActivity, then executes one command per input line. After startup and after each command,
 * settle pumps the main looper and plays the host's part until a round changes nothing. The
 * screens list is a back stack whose last entry is the top, and commands act on that top activity
 * or on the dialog currently showing.
 */
package com.norlavio.mobisense;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.norlavio.senscore.util.GpsController;
import com.norlavio.senscore.view.DessinView;
import com.norlavio.senscore.view.Serie;
import com.norlavio.stubs.StandInPod;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The start: runs the app under Robolectric from a terminal, doing the host's part (the application from the
 * manifest, the launcher screen, the services the app starts, the main looper, the screens it opens) and the
 * user's hands (commands read from standard input, one a line; see README).
 * Arguments: the types of the stand-in pods in range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPod.Radio.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// Set before runClasses so the Robolectric runner sees it when it starts.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The test instance cannot receive args, so the pod types travel as one space-separated
		// string; with no arguments it is empty and no pods are attached.
		System.setProperty("start.pods", args.length > 0 && args[0] != null ? String.join(" ", args) : "");
		// Failures are printed, not rethrown, and exit(0) follows, so the exit code is 0 whether
		// or not the run failed.
		JUnitCore.runClasses(Start.class).getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
		System.exit(0);
	}

	/** A screen and the request code it was started with (-1 for none). */
	static final class Screen {
		/**
		 * Drives the activity's lifecycle; its get() is the Activity that commands act on.
		 */
		ActivityController<? extends Activity> controller;
		/**
		 * A value of 0 or more makes settle deliver this screen's result to the screen below when
		 * it finishes.
		 */
		int requestCode;
		/**
		 * Kept to be passed back as the request intent in receiveResult.
		 */
		Intent intent;
	}

	/**
	 * Back stack: the last element is the top screen read by top().
	 */
	final ArrayList<Screen> screens = new ArrayList<>();
	/**
	 * At most one instance per service class, because settle reuses an existing one on a repeated
	 * start.
	 */
	final ArrayList<Service> services = new ArrayList<>();
	/**
	 * Each pod here is announced on every discovery the app starts.
	 */
	final ArrayList<StandInPod> pods = new ArrayList<>();
	Application app;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled("gps", true);
		// Addresses count up from 1 in two hex digits: with two types the pods get
		// 00:0D:00:00:00:01 and 00:0D:00:00:00:02.
		int n = 1;
		for (String type : System.getProperty("start.pods", "").split("\\s+"))
			if (!type.isEmpty()) pods.add(StandInPod.attach(type, String.format("00:0D:00:00:00:%02X", n++), null));
		// Request code -1, so no result is delivered when the main screen finishes.
		open(new Intent(app, IndiceActivity.class), -1);
		// Settled before "ready" is printed, so the first screen has processed its queued work and
		// started services before any command is read.
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		System.out.println("ready");
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			// Blank lines and lines starting with # are skipped with no echo and no settle.
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			try {
				// Reaching end of input also ends the loop.
				if (w[0].equals("quit")) break;
				command(w);
			} catch (Exception e) {
				// A failing command is only reported; the session continues and settle still runs.
				System.out.println("error: " + e);
			}
			settle();
		}
		StandInPod.stopAll();
	}

	void command(String[] w) throws Exception {
		// Both are read once before the command, and a showing dialog takes precedence for tap and
		// back.
		Activity top = top();
		Dialog dialog = openDialog();
		switch (w[0]) {
		case "tap": {
			View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
			int id = id(w[1]);
			// Only shown views count; several can share an id, as in list rows, so the optional N
			// picks the N-th in tree order: "tap ID 1" clicks the second one.
			List<View> found = find(root, v -> v.getId() == id && v.isShown(), new ArrayList<>());
			int n = w.length > 2 ? Integer.parseInt(w[2]) : 0;
			if (found.size() <= n) throw new IllegalArgumentException("no view " + w[1]);
			found.get(n).performClick();
			break;
		}
		case "click": {
			// The list is the view with the given id, or else the first shown ListView.
			View list = w.length > 2 ? top.findViewById(id(w[2])) : first(top.getWindow().getDecorView(),
					v -> v instanceof ListView && v.isShown());
			// An all-digit argument is a row index; anything else leaves -1 and starts a search by
			// text.
			int n = w[1].matches("\\d+") ? Integer.parseInt(w[1]) : -1;
			// An AdapterView counts adapter items, any other ViewGroup its children.
			int rows = list instanceof AdapterView ? ((AdapterView<?>) list).getAdapter().getCount()
					: ((ViewGroup) list).getChildCount();
			// The n < 0 test stops the search at the first row whose concatenated texts contain
			// the argument.
			for (int i = 0; n < 0 && i < rows; i++) {
				StringBuilder text = new StringBuilder();
				texts(row(list, i), text);
				if (text.toString().contains(w[1])) n = i;
			}
			if (n < 0 || n >= rows) throw new IllegalArgumentException("no row " + w[1]);
			// For an AdapterView this is a fresh view built by the adapter, so clicks go to that
			// view's listeners.
			View row = row(list, n);
			// the row itself when it takes clicks, else its first child that does
			View target = first(row, View::hasOnClickListeners);
			if (target != null) target.performClick();
			else ((AdapterView<?>) list).performItemClick(row, n, n);
			break;
		}
		case "check":
			// The items are populated first so that clickOnItem has item views to click.
			shadowOf(((AlertDialog) dialog).getListView()).populateItems();
			shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(w[1]));
			break;
		case "fling":
			// "left" swipes from x 600 to x 100; any other word swipes right.
			fling(top, w[1].equals("left"));
			break;
		case "menu":
			shadowOf(top).clickMenuItem(id(w[1]));
			break;
		case "back":
			if (dialog != null) dialog.dismiss();
			else top.onBackPressed();
			break;
		case "gps": {
			Location l = new Location("gps");
			l.setLatitude(Double.parseDouble(w[1]));
			l.setLongitude(Double.parseDouble(w[2]));
			// Accuracy, wall time and elapsed realtime are set so the fix carries a current
			// timestamp.
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			if (w.length > 3) {
				// The phone's geocoder answers with the city given after the coordinates.
				Address a = new Address(Locale.getDefault());
				a.setLocality(w[3]);
				a.setCountryName(Locale.getDefault().getDisplayCountry());
				a.setLatitude(l.getLatitude());
				a.setLongitude(l.getLongitude());
				// The Geocoder is read by reflection from GpsController.worker, and its answer is
				// set before the location is delivered below.
				shadowOf((Geocoder) field(GpsController.worker, "geocoder")).setFromLocation(Collections.singletonList(a));
			}
			shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(l);
			break;
		}
		case "wait": {
			// Seconds may be fractional: "wait 1.5" ends 1500 ms later, and settle runs every 50
			// ms so work posted meanwhile is processed.
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
			while (System.currentTimeMillis() < end) {
				Thread.sleep(50);
				settle();
			}
			break;
		}
		case "show":
			show(top, dialog);
			break;
		case "shot": {
			View root = top.getWindow().getDecorView();
			// At least 1x1, because createBitmap rejects a zero width or height before the view is
			// laid out; only the activity's decor is drawn, not a dialog.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(w[1])) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("shot " + w[1]);
			break;
		}
		default:
			// Any unknown word prints this help and changes nothing.
			System.out.println("commands: tap ID [N] | click N|TEXT [LIST] | check N | fling left|right | menu ID | back"
					+ " | gps LAT LNG [CITY] | wait S | show | shot FILE | quit");
		}
	}

	/** Runs the main looper and does what the host does with what the app asked for, until nothing changes. */
	void settle() {
		// At most 20 rounds, so a screen that keeps changing cannot hold the loop forever.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Discovery is answered at once: the pods announce, then discovery is cancelled and
			// the finished broadcast is sent, so the app sees a complete cycle.
			if (adapter.isDiscovering()) {
				// The stand-in pods in range answer the app's discovery.
				for (StandInPod pod : pods) pod.announce(app);
				adapter.cancelDiscovery();
				app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				changed = true;
			}
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// Intents without a component are dropped.
				if (started.getComponent() == null) continue;
				try {
					Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
					Service running = null;
					for (Service s : services) if (s.getClass() == cls) running = s;
					if (running == null) {
						running = Robolectric.buildService(cls, started).create().get();
						services.add(running);
					}
					// The current number of services is passed as the start id.
					running.onStartCommand(started, 0, services.size());
					changed = true;
				} catch (ClassNotFoundException e) {
					System.out.println("unknown service " + started.getComponent());
				}
			}
			// Read again here, because the work above can start activities from the top screen.
			Activity top = top();
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) {
				// Also takes one entry off the application's started-activity queue.
				shadowOf(app).getNextStartedActivity();
				if (next.intent.getComponent() == null) {
					// An implicit intent, such as a system settings action, is only reported.
					System.out.println("(the system screen " + next.intent.getAction() + " is not shown here)");
					continue;
				}
				open(next.intent, next.requestCode);
				changed = true;
			}
			// Walking from the top down keeps the indices still to be visited valid after
			// remove(i).
			for (int i = screens.size() - 1; i >= 0; i--) {
				Screen s = screens.get(i);
				Activity a = s.controller.get();
				if (!a.isFinishing()) continue;
				// Measured before removal; only when the top screen goes is the one below resumed,
				// and a finishing screen deeper in the stack is simply dropped.
				boolean wasTop = i == screens.size() - 1;
				s.controller.pause().stop().destroy();
				screens.remove(i);
				changed = true;
				if (wasTop && !screens.isEmpty()) {
					Screen below = screens.get(screens.size() - 1);
					if (s.requestCode >= 0) {
						shadowOf(below.controller.get()).receiveResult(s.intent, shadowOf(a).getResultCode(),
								shadowOf(a).getResultIntent());
					}
					// The screen below was stopped by open, so it is restarted and resumed.
					below.controller.restart().resume();
				}
			}
			// top() would fail on an empty stack, so the main screen is opened again.
			if (screens.isEmpty()) {
				System.out.println("(no screen left: the main screen is opened again)");
				open(new Intent(app, IndiceActivity.class), -1);
				changed = true;
			}
			if (!changed) return;
		}
	}

	void open(Intent intent, int requestCode) throws RuntimeException {
		// The current top is paused and stopped before the new screen is set up, as on a real
		// screen switch.
		if (!screens.isEmpty()) screens.get(screens.size() - 1).controller.pause().stop();
		Screen s = new Screen();
		s.intent = intent;
		s.requestCode = requestCode;
		try {
			// setup takes the new activity through create, start and resume; callers pass only
			// intents that have a component.
			s.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		screens.add(s);
	}

	Activity top() {
		// Throws on an empty stack; settle keeps at least one screen open.
		return screens.get(screens.size() - 1).controller.get();
	}

	static Dialog openDialog() {
		// Only the latest dialog is checked, and it is returned only while it is showing.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	int id(String name) {
		Resources r = app.getResources();
		int id = r.getIdentifier(name, "id", app.getPackageName());
		// getIdentifier returns 0 when the name is not found, so the app's ids come first and the
		// framework's are tried second.
		if (id == 0) id = r.getIdentifier(name, "id", "android");
		if (id == 0) throw new IllegalArgumentException("no id " + name);
		return id;
	}

	/** The views of the tree under v that match, in tree order. */
	static List<View> find(View v, Predicate<View> match, List<View> found) {
		// Pre-order: a parent is tested before its children, and all calls share one list.
		if (match.test(v)) found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), match, found);
		return found;
	}

	static View first(View v, Predicate<View> match) {
		List<View> found = find(v, match, new ArrayList<>());
		return found.isEmpty() ? null : found.get(0);
	}

	static View row(View list, int n) {
		// A plain ViewGroup returns its existing child; an AdapterView gets a new view from its
		// adapter with no recycled view.
		if (!(list instanceof AdapterView)) return ((ViewGroup) list).getChildAt(n);
		AdapterView<?> av = (AdapterView<?>) list;
		return av.getAdapter().getView(n, null, av);
	}

	static void fling(Activity a, boolean left) {
		long t = SystemClock.uptimeMillis();
		// Left: down at x 600, move to 350, up at 100, over 20 ms at a fixed y of 300.
		float from = left ? 600 : 100, to = left ? 100 : 600;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 300, 0));
	}

	void show(Activity top, Dialog dialog) {
		System.out.println("screen " + top.getClass().getSimpleName());
		describe(top.getWindow().getDecorView(), "  ");
		// Title, message and items are read only for an AlertDialog, then its view tree is printed
		// as well.
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog d = shadowOf((AlertDialog) dialog);
			System.out.println("dialog " + d.getTitle() + (d.getMessage() != null ? ": " + d.getMessage() : ""));
			ListView lv = ((AlertDialog) dialog).getListView();
			CharSequence[] items = lv != null ? d.getItems() : null;
			for (int i = 0; items != null && i < items.length; i++)
				System.out.println("  item " + i + " " + (lv != null && lv.isItemChecked(i) ? "[x] " : "[ ] ") + items[i]);
			describe(dialog.getWindow().getDecorView(), "  ");
		}
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
	}

	void describe(View v, String indent) {
		// A hidden view and its whole subtree are skipped.
		if (!v.isShown()) return;
		String name = v.getId() > 0 ? entry(v.getId()) : "";
		// Rows are printed from fresh adapter views, and the list's own children are not visited.
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			System.out.println(indent + name + " rows " + (av.getAdapter() == null ? 0 : av.getAdapter().getCount()));
			for (int i = 0; av.getAdapter() != null && i < av.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(av.getAdapter().getView(i, null, av), row);
				System.out.println(indent + "  row " + i + ":" + row);
			}
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + name + " \"" + ((TextView) v).getText() + "\"");
		else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && !name.isEmpty()) {
			int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			System.out.println(indent + name + " " + (res > 0 ? entry(res) : "image") + " level "
					+ ((ImageView) v).getDrawable().getLevel());
		} else if (v instanceof CircularSeekBar)
			System.out.println(indent + name + " progress " + field(v, "progress") + " of " + field(v, "max"));
		else if (v instanceof DessinView) {
			// Each series is printed by its label field and computeValues(1000).
			Map<?, ?> series = (Map<?, ?>) field(v, "series");
			for (Map.Entry<?, ?> e : series.entrySet())
				System.out.println(indent + "graph " + field(e.getValue(), "label") + " "
						+ Arrays.toString(((Serie) e.getValue()).computeValues(1000)));
		}
		// Children keep the same indent, so the output is flat.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), indent);
	}

	static Object field(Object o, String name) {
		// The first field with this name is taken, searching up through the superclasses; null
		// comes back when none has it.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
				// look in the superclass
			}
		return null;
	}

	static void texts(View v, StringBuilder out) {
		// Each visible TextView adds a space and its text, so texts "Pod" and "A1" give " Pod A1";
		// only the TextView's own visibility is checked, not its parents'.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.append(' ').append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	String entry(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			// Ids that are not resources print as an empty name.
			return "";
		}
	}
}
