package com.norlavio.mobisense;

import android.view.View;

import com.norlavio.senscore.IpodUID;

/**
 * Removes the pod at the row index stored in the view tag.
 */
final class RemovePodClickListener
implements android.view.View.OnClickListener
{

	final PodAdapter adapter;

	RemovePodClickListener(PodAdapter adapter1)
	{
		adapter = adapter1;
	}

	public final void onClick(View view)
	{
		Integer integer = (Integer)view.getTag();
		PodAdapter.removePod(adapter, (IpodUID)adapter.uids.get(integer.intValue()));
	}
}
