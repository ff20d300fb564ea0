/*
 * Shows MyLog's collected lines in a scrolling TextView. Each onResume appends what
 * get_and_clear_log returns, so earlier text stays and only newer lines are added.
 */
package com.norlavio.mobisense;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlavio.senscore.log.MyLog;

/**
 * Diagnostic screen: shows the log lines MyLog collected since they were last shown.
 */
public class SensLinkLogActivity extends Activity {

	TextView logText;

	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before any content is set, which setContentView does
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		logText = new TextView(this);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(logText);
		setContentView(scroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		logText.append(MyLog.get_and_clear_log());
	}
}
