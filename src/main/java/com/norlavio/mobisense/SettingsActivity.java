/*
 * Settings screen that shows the first pod from IndiceActivity and gives access to pod choice,
 * storing options, GPS options and diagnostics. openPodChoose starts PodChooseActivity for a
 * result, and a chosen pod's intent is redirected to IndiceActivity with its POD_UID extra intact.
 * The storing and GPS dialogs are built from the current FrameStorage and GpsSettings state in
 * onCreate, and again in onPrepareOptionsMenu so they show the latest values. registerScreens maps
 * horizontal flings in either direction to IndiceActivity.
 */
package com.norlavio.mobisense;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.GpsSettings;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.podserver.FrameStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends MyNavigActivity {

	View findPodButton;
	private TextView podNameText, podAddressText;

	Dialog storingDialog;
	AlertDialog.Builder storingDialogBuilder;
	ArrayList storingChoices;

	Dialog gpsDialog;
	AlertDialog.Builder gpsDialogBuilder;
	ArrayList gpsChoices;

	/**
	 * Uses the same request code that onActivityResult checks, so the result from the chooser is
	 * recognised.
	 */
	static void openPodChoose(SettingsActivity activity)	{
		Intent subActivity = new Intent(activity, PodChooseActivity.class);
		activity.startActivityForResult(subActivity, Constant.ACTIVITY_CHOOSE_POD);
	}

	private Dialog createStoringDialog() {

		storingChoices = new ArrayList();

		// Index 0 is storing and index 1 is rotate pending; the array gives the initial checked
		// states of the dialog items in order.
		boolean[] currentChoices = new boolean[2];

		currentChoices[0] = FrameStorage.getInstance().isStoring();
		currentChoices[1] = FrameStorage.getInstance().isRotatePending();

		// Leaves storingChoices holding the indices of the options that are on; for example,
		// storing on and rotate off gives [0].
		for(int i = 0; i < currentChoices.length; i++) {
			if(currentChoices[i])	{
				if(!(storingChoices.contains(Integer.valueOf(i))))	{
					storingChoices.add(Integer.valueOf(i));
				} else {
					storingChoices.remove(Integer.valueOf(i));
				}
			}
		}

		storingDialogBuilder = new AlertDialog.Builder(this);
		storingDialogBuilder
		.setTitle("Storing choice")
		.setMultiChoiceItems(     
				R.array.storing_choice,
				currentChoices, new SettingsMultiChoiceListener(this))
				.setPositiveButton(R.string.txt_validate, new SettingsApplyListener(this))
				.setNegativeButton(R.string.txt_cancel, new SettingsCancelListener(this));

		return storingDialogBuilder.create();
	}	

	private Dialog createGpsDialog() {

		gpsChoices = new ArrayList();
		boolean[] currentChoices = new boolean[2];

		currentChoices[0] = GpsSettings.getInstance().isPhoneGps();
		currentChoices[1] = GpsSettings.getInstance().isSensPodGps();
		// Same as the storing dialog: phone GPS on and pod GPS on gives [0, 1].
		for(int i = 0; i < currentChoices.length; i++) {
			if(currentChoices[i])	{
				if(!(gpsChoices.contains(Integer.valueOf(i))))	{
					gpsChoices.add(Integer.valueOf(i));
				} else {
					gpsChoices.remove(Integer.valueOf(i));
				}
			}
		}

		gpsDialogBuilder = new AlertDialog.Builder(this);
		gpsDialogBuilder
		.setTitle("GPS choice")
		.setMultiChoiceItems(     
				R.array.gps_choice,
				currentChoices, new SettingsGpsChoiceListener(this))
				.setPositiveButton(R.string.txt_validate, new SettingsGpsApplyListener(this))
				.setNegativeButton(R.string.txt_cancel, new SettingsGpsCancelListener(this));

		return gpsDialogBuilder.create();
	}	

	protected final void openLinkLog()	{
		Intent subActivity = new Intent(this, SensLinkLogActivity.class);
		this.startActivity(subActivity);
	}

	/**
	 * Angle 0 is a rightward fling and angle 180 a leftward one in MyNavigActivity.onFling, so a
	 * horizontal swipe either way opens IndiceActivity.
	 */
	@Override
	protected final void registerScreens(Map<Integer, Class<?>> map) {
		map.put(0, IndiceActivity.class);
		map.put(180, IndiceActivity.class);

		super.registerScreens(map);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if ((Constant.ACTIVITY_CHOOSE_POD == requestCode) && (RESULT_OK == resultCode)) {
			try {
				// Retargets the chooser's own result intent, so IndiceActivity receives the
				// POD_UID extra unchanged.
				data.setClass(this, IndiceActivity.class);
				startActivity(data);
				this.finish();
			} catch (final Exception ex) {
				// On failure the user sees a toast and this screen stays open.
				Toast.makeText(this, "Unkown error",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_settings);

		findPodButton = findViewById(R.id.button_find_pod);
		if (null != findPodButton) {
			findPodButton.setOnClickListener(new SettingsFindPodClickListener(this));
		}
		podNameText = (TextView) findViewById(R.id.textView_pod_name);
		podAddressText = (TextView) findViewById(R.id.textView_pod_address);

		View buttonStoring = findViewById(R.id.button_storing);
		if(buttonStoring != null) {
			buttonStoring.setClickable(true);
			buttonStoring.setEnabled(true);
			buttonStoring.setOnClickListener(new SettingsStoringClickListener(this));
		}

		storingDialog = createStoringDialog();

		View buttonGps = findViewById(R.id.button_gps);
		if(buttonGps != null)	{
			buttonGps.setClickable(true);
			buttonGps.setEnabled(true);
			buttonGps.setOnClickListener(new SettingsGpsClickListener(this));
		}

		gpsDialog = createGpsDialog();

		View diagnosticButton = findViewById(R.id.button_diagnostic);
		if(diagnosticButton != null)	{
			diagnosticButton.setClickable(true);
			diagnosticButton.setEnabled(true);
			diagnosticButton.setOnClickListener(new SettingsDiagnosticClickListener(this));
		}

		// Starts empty; the override above fills it before passing it to the rotation map.
		Map<Integer, Class<?>> map = new HashMap<Integer, Class<?>>();
		registerScreens(map);
	}

	/**
	 * Rebuilds both dialogs each time the menu is prepared, so they show settings changed
	 * elsewhere, and returns true so the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		gpsDialog = createGpsDialog();

		storingDialog = createStoringDialog();

		return true;
	}

	protected void onResume() {
		super.onResume();

		// Name and address are shown only when a first pod exists and is local; every other case
		// blanks both fields.
		if (null != podNameText) {
			PodDisplay pd = IndiceActivity.firstPod();
			if (null != pd) {
				IpodUID uid = pd.getUid();
				if (uid.is_local()) {
					podNameText.setText(uid.get_name());
					if (null != podAddressText)
						podAddressText.setText(pd.get_device_address());
					// Returns early so the blanking below does not overwrite the values just set.
					return;
				}
			}
			podNameText.setText("");
			if (null != podAddressText)
				podAddressText.setText("");
		}
	}
}
