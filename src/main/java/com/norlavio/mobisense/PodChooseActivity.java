/*
 * Shows the favorite pods loaded by FavoritePods in a list and returns the one the user picks to
 * the caller as an int POD_UID extra. openPodSelect starts PodSelectActivity for a result, and a
 * pod that comes back from it is saved as a favorite and passed straight on to this screen's
 * caller. removeFavorite keeps the stored favorites and the shown list in step. A pod broadcast
 * receiver is registered in onResume and unregistered in onPause.
 */
package com.norlavio.mobisense;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;

import java.util.List;
import java.util.Vector;

public class PodChooseActivity extends MyNavigActivity	implements PodChoiceListener {

	View backButton;

	PodAdapter adapter;
	/**
	 * The list handed to the adapter; removeFavorite edits it in place and then notifies the
	 * adapter so the rows match.
	 */
	List pods;
	/**
	 * Serialises removeFavorite, so the stored favorites and the shown list are updated together.
	 */
	private Object lock = new Object();
	BroadcastReceiver receiver;
	View scanButton;

	// Redraws the list when one of its pods changed.
	static void refreshPodState(PodChooseActivity activity, IpodUID pod)	{
		if(activity.pods.contains(pod))	{
			activity.adapter.notifyDataSetChanged();
		}
	}

	protected final void cancel()	{
		this.setResult(RESULT_CANCELED);
		finish();
	}

	public final void onPodChosen(IpodUID chosenPod) {

		Intent result = new Intent();
		// The pod travels as its int form, which callers read back with getIntExtra("POD_UID",
		// ...), as onActivityResult here does.
		result.putExtra("POD_UID", chosenPod.toInt());
		this.setResult(RESULT_OK, result);

		this.finish();
	}

	protected final void openPodSelect()	{
		Intent subActivity = new Intent(this, PodSelectActivity.class);
		this.startActivityForResult(subActivity, Constant.ACTIVITY_CHOOSE_POD);
	}

	public final void onRemoveRequested(IpodUID pod) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setTitle("Favorite pod list");
		adb.setMessage("Confirm remove from favorite : " + pod.get_name() + " " + pod.get_device_address());
		adb.setPositiveButton("Yes remove", new PodChooseConfirmListener(this, pod));
		adb.setNegativeButton("NO, no change", null);
		adb.show();

		return;
	}

	public final void removeFavorite(IpodUID pod) {

		synchronized(lock)	{
			boolean result = FavoritePods.removeFavorite(pod);		
			// Only a pod that really was a favorite is dropped from the shown list; otherwise the
			// list stays as it is and an error is logged.
			if(result)	{
				pods.remove(pod);
				adapter.notifyDataSetChanged();
			}
			else {
				// List not change, an error
				MyLog.e("SensPodChooseActivity", "favo not chnage derror ! " + pod.get_address_part());
			}
			adapter.notifyDataSetChanged();
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((Constant.ACTIVITY_CHOOSE_POD == requestCode) && (RESULT_OK == resultCode))	{
			// A pod picked in the scan screen becomes a favorite and is passed straight through to
			// this screen's caller.
			FavoritePods.addFavorite(SenseApi.instance().get_pod(data.getIntExtra("POD_UID", -1)));
			// The scan screen's intent is forwarded unchanged, so the caller receives the same
			// POD_UID extra.
			this.setResult(resultCode, data);
			this.finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_choose_pods);
		// Copied into a Vector so that removing a row does not write through to the key view of
		// the static favorites map.
		pods = new Vector(FavoritePods.load());

		backButton = findViewById(R.id.button_find_pod_back);
		if(backButton != null)	{
			backButton.setOnClickListener(new PodChooseBackClickListener(this));
		}

		scanButton = findViewById(R.id.button_bt_scan);
		if(scanButton != null)	{
			scanButton.setOnClickListener(new PodChooseScanClickListener(this));
		}

		adapter = new PodAdapter(this, pods);
		adapter.setRemovable(true);		adapter.addListener(this);

		ListView listView = (ListView) findViewById(R.id.listView_favorite_pod_list);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver listens only while the screen
		// is in the foreground.
		MyLocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listen for pod state change intents.
		final IntentFilter filter
		= new IntentFilter("com.norlavio.senscore.ACTION_POD_STATE_CHANGE");

		filter.addAction("com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED");
		filter.addAction("com.norlavio.senscore.ACTION_POD_SCAN_LOST");
		receiver = new PodChooseEventReceiver(this);
		MyLocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}
}
