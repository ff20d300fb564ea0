/*
 * Lists pods found by the periodic scan and returns the one the user picks as an int POD_UID
 * extra. onResume rebuilds the list from the current scan result and registers PodScanReceiver for
 * state, discovery, list and scan-start broadcasts. It then checks Bluetooth: with no adapter it
 * closes the screen, with Bluetooth off it asks the user to enable it, and otherwise it starts the
 * periodic scan. The static helpers update the shared foundPods list and adapter, and onPause or
 * picking a pod stops the scan and unregisters the receiver.
 */
package com.norlavio.mobisense;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;

import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Displays a adapter view with pods that are periodically found 
 * by the 'scan' feature of the API. To get an updated adapter of found 
 * pods, the scan functionality must be turned on. 
 */
public class PodSelectActivity extends MyNavigActivity	implements PodChoiceListener {

	PodAdapter adapter;
	/**
	 * Shared with the adapter; the helpers below change it in place and then notify the adapter.
	 */
	List foundPods;
	BroadcastReceiver receiver;
	TextView statusText;
	private void stopScanAndFinish()	{
		SenseApi.instance().stop_period_scan();
		this.unregisterScanReceiver();
		this.finish();
	}

	/**
	 * state 1 means a scan completed, 0 means one started, and -1 means waiting; empty picks the
	 * wording for an empty list. For example (-1, false) clears the text, and any other state
	 * leaves it unchanged.
	 */
	final void setScanStatus(int state, boolean empty)	{
		if(statusText != null)	{

			switch(state)	{
			case 1:
				statusText.setText(empty ? "Scan completed, no visible device, please wait for next scan .." : "Scan completed, next soon ..");
				break;
			case 0:
				statusText.setText(empty ?  "Scan started, please wait for completion .." : "Scan started ..");
				break;
			case -1:
				statusText.setText(empty ? "Please wait for next scan completion .." : "");
				break;
			default:
				break;
			}


		}
	}

	// Replaces the shown pods by the current scan result.
	static void reloadFoundPods(PodSelectActivity activity)	{
		// A null result leaves the list empty instead of keeping stale pods.
		Set slist = SenseApi.instance().scan_pod_list();
		activity.foundPods.clear();
		if(slist != null)	{
			activity.foundPods.addAll(slist);
		}
		activity.adapter.notifyDataSetChanged();
	}

	static void addFoundPod(PodSelectActivity activity, IpodUID pod)	{
		// Skips a pod that is already listed, so repeated discovery broadcasts never add a second
		// row.
		if(!activity.foundPods.contains(pod))	{
			activity.foundPods.add(pod);
			activity.adapter.notifyDataSetChanged();
		}
	}

	private void unregisterScanReceiver()	{
		MyLocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	// Redraws the list when one of its pods changed.
	static void refreshFoundPod(PodSelectActivity activity, IpodUID pod)	{
		if(activity.foundPods.contains(pod))	{
			activity.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the picked pod to caller activity and quits.
	 */
	public final void onPodChosen(final IpodUID chosenPod) {
		final Intent result = new Intent();

		result.putExtra("POD_UID", chosenPod.toInt());
		this.setResult(RESULT_OK, result);
		this.stopScanAndFinish();
	}

	public final void onRemoveRequested(IpodUID pod) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Favorite pod list");
		adb.setMessage("Confirm remove from favorite : " + pod.get_device_address());
		adb.setPositiveButton("Yes remove", new EmptyDialogClickListener(this));
		adb.setNegativeButton("NO, no change", null);
		adb.show();

		return;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an accepted Bluetooth enable request starts scanning; any other result, including a
		// refusal, stops and closes the screen.
		if ((requestCode == Constant.ACTIVITY_REQUEST_ENABLE_BT) && (resultCode == RESULT_OK)) {
			SenseApi.instance().init_scanBT();
		} else {
			this.stopScanAndFinish();
			MyLog.e("SelectPodActivity", "unexpected result, req.code: " + requestCode + ", res.code: " + resultCode);
		}

	}

	/**
	 * Initialise the Activity.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_bt_pod);
		statusText = (TextView) findViewById(R.id.textView_scan_state);
	}

	/**
	 * Stop listening for pod state change intents.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SenseApi.instance().stop_period_scan();
		this.unregisterScanReceiver();
	}

	/**
	 * Start listening for pod state change intents.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A new list and adapter on each resume, so the screen starts from the scan result as it
		// stands now.
		foundPods = new Vector();

		Set slist = SenseApi.instance().scan_pod_list();
		if(slist != null)	{
			foundPods.addAll(slist);
		}

		adapter = new PodAdapter(this, foundPods);
		adapter.setRemovable(false);
		adapter.addListener(this);

		final ListView listView = (ListView) findViewById(R.id.listView_scan_pod_list);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Listen for pod state change intents.
		final IntentFilter filter
		= new IntentFilter("com.norlavio.senscore.ACTION_POD_STATE_CHANGE");
		filter.addAction("com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED");
		filter.addAction("com.norlavio.senscore.ACTION_POD_SCAN_LIST");
		filter.addAction("com.norlavio.senscore.ACTION_POD_SCAN_STARTED");
		receiver = new PodScanReceiver(this);
		MyLocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// -1 shows the waiting text before any scan broadcast arrives.
		this.setScanStatus(-1, foundPods.isEmpty());

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth; the screen then closes as on a
		// refusal.
		if (mBluetoothAdapter == null) {
			this.stopScanAndFinish();
		} else if (mBluetoothAdapter.isEnabled() == false) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, Constant.ACTIVITY_REQUEST_ENABLE_BT);
		} else {
			SenseApi.instance().start_period_scan();

		}

	}

}
