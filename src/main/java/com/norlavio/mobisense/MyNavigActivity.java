package com.norlavio.mobisense;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavio.senscore.log.MyLog;

import java.util.Map;

/**
 * Base screen for the app: routes touches through a gesture detector so a fling opens the screen
 * registered for that direction, and supplies the shared options menu.
 */
public abstract class MyNavigActivity extends Activity implements GestureDetector.OnGestureListener {
	Toast toast = null;
	private GestureDetector gestureDetector;
	SensApplication sensApplication;
	private Typeface typeface;

	/**
	 * Walks the view tree depth first and sets the typeface on every TextView; does nothing if
	 * either argument is null.
	 */
	private static void applyTypeface(
			ViewGroup container, Typeface typeface) {

		if(container != null && typeface != null)	{
			int viewCount = container.getChildCount(); 
			// enumerate the container child sub views
			for(int k=0; k < viewCount; k++)		{
				View view = container.getChildAt(k);
				// A TextView is not itself searched as a container, so only ViewGroups are
				// descended into.
				if(view instanceof TextView)	{
					((TextView) view).setTypeface(typeface);
				}
				else	{
					// The child is a container?!
					if(view instanceof ViewGroup)	{
						applyTypeface((ViewGroup) view, typeface);
					}
				}
			}
		}
	}

	private void openAdjacentScreen(int angle) {
		// Looks up the screen registered for this class at the given angle; null means no screen
		// is registered there and the fling is ignored.
		Class cl = ClassRotationMap.getInstance().getRotated(this.getClass(), angle);
		if (null != cl) {
			Intent i = new Intent(this, cl);
			startActivity(i);
			// The current screen is finished so swiping between screens does not stack them up.
			finish();
		}
	}

	protected void registerScreens(Map<Integer, Class<?>> map) {
		ClassRotationMap.getInstance().register(this.getClass(), map);
	}

	// redirect gesture detection to activities
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector is null until onCreate runs; a gesture it consumes is not passed on to
		// child views.
		if ((gestureDetector != null) && gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_screen, menu);
		return true;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// A vertical drift over 250 pixels with more than 120 pixels across counts as no swipe
			// at all; a longer vertical fling that stays within 120 pixels across is kept.
			if (Math.abs(e1.getY() - e2.getY()) > 250 && Math.abs(e1.getX() - e2.getX()) > 120) {
				return false;
			} else {
				// A fling needs more than 120 pixels of travel and over 4000 pixels per second;
				// the first matching direction wins, horizontal before vertical.
				if ((e1.getX() - e2.getX()) > 120
						&& Math.abs(velocityX) > 4000) {
					openAdjacentScreen(180);
				} else if ((e2.getX() - e1.getX()) > 120
						&& Math.abs(velocityX) > 4000) {
					openAdjacentScreen(0);
				} else if ((e1.getY() - e2.getY()) > 120
						&& Math.abs(velocityY) > 4000) {
					openAdjacentScreen(90);
				} else if ((e2.getY() - e1.getY()) > 120
						&& Math.abs(velocityY) > 4000) {
					openAdjacentScreen(270);
				}
			}
		} catch (Exception ex) {
			// e1 can be null for some flings; any failure is logged and the fling still reports as
			// handled.
			MyLog.e("", " " + ex.toString());
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {}

	/* overridable menus */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_settings: {
			// Without a break, choosing settings while already on a settings screen drops into the
			// indice case.
			if (!(this.getClass().getName().contains("Settings"))) {
				Intent intent = new Intent(this, SettingsActivity.class);
				this.startActivity(intent);
				break;
			}
		}
		// falls through when already on the settings screen
		case R.id.menu_indice: {
			if (!(this.getClass().getName().contains("Indice"))) {
				Intent reintent = new Intent(this, IndiceActivity.class);
				this.startActivity(reintent);
				break;
			}
		}
		// falls through when already on the indice screen
		default: {
			ret = super.onOptionsItemSelected(item);
		}
		}
		return ret;
	}

	public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			float distanceX, float distanceY ) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Unlike dispatchTouchEvent this does not check for null, so it relies on onCreate having
		// run.
		this.gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// The detector is set up before super.onCreate, so subclasses that finish onCreate later
		// still find it ready.
		this.gestureDetector = new GestureDetector(this);
		typeface = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");
		// The content view is not yet set here, so only views already in the window at this point
		// get the font; onContentChanged gives it to the screen's views once they are set.
		ViewGroup viewg = (ViewGroup)	this.findViewById(android.R.id.content).getRootView();
		applyTypeface(viewg, typeface);
		super.onCreate(savedInstanceState);
	}

	public void onContentChanged() {
		super.onContentChanged();
		applyTypeface((ViewGroup) this.findViewById(android.R.id.content).getRootView(), typeface);
	}

}
