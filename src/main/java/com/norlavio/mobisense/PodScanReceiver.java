/*
 * Receives pod scan broadcasts and forwards them to the PodSelectActivity given at construction. A
 * discovered pod is added, and a state change refreshes that pod. A scan list reloads all found
 * pods. Both a scan list and a scan start then set the scan status, together with whether the
 * found list is empty.
 */
package com.norlavio.mobisense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;

final class PodScanReceiver extends BroadcastReceiver 
{
	PodScanReceiver(PodSelectActivity a) 
	{
		activity = a;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (action != null)
		{
			// A missing POD_UID extra yields -1. The pod lookup runs for every action, including
			// those that never use the pod.
			final int uid = intent.getIntExtra("POD_UID",-1);
			IpodUID ipodUid = SenseApi.instance().get_pod(uid);
			if ("com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED" == action) 
			{
				PodSelectActivity.addFoundPod(this.activity,ipodUid);
			} 
			else if ("com.norlavio.senscore.ACTION_POD_STATE_CHANGE" == action) 
			{
				PodSelectActivity.refreshFoundPod(this.activity,ipodUid);
			} 
			else if ("com.norlavio.senscore.ACTION_POD_SCAN_LIST" == action)
			{
				PodSelectActivity.reloadFoundPods(this.activity);
				
				this.activity.setScanStatus(1
						,this.activity.foundPods.isEmpty());
			} 
			else if ("com.norlavio.senscore.ACTION_POD_SCAN_STARTED" == action)
			{
				this.activity.setScanStatus(0
						,this.activity.foundPods.isEmpty());				
			} 
			else 
			{
				MyLog.e("SelectPodActivity", "Unhandled action " + action);
			}
		}
	}
	
	final PodSelectActivity activity;
}
