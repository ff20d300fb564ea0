package com.norlavio.mobisense;

import android.view.View;

import com.norlavio.senscore.IpodUID;

/**
 * Adds the pod at the row index stored in the view tag.
 */
final class AddPodClickListener
implements android.view.View.OnClickListener
{

	final PodAdapter adapter;

	AddPodClickListener(PodAdapter adapter1)
	{
		adapter = adapter1;
	}

	public final void onClick(View view)
	{
		Integer integer = (Integer)view.getTag();
		PodAdapter.addPod(adapter, (IpodUID)adapter.uids.get(integer.intValue()));
	}
}
