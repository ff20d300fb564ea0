package com.norlavio.mobisense;

import android.view.View;

import com.norlavio.senscore.IpodUID;

/**
 * Asks to remove the pod at the row index stored in the view tag.
 */
final class PodRemoveRequestClickListener
implements android.view.View.OnClickListener
{

	final PodAdapter adapter;

	PodRemoveRequestClickListener(PodAdapter adapter)
	{
		this.adapter = adapter;
	}

	public final void onClick(View view)
	{
		Integer integer = (Integer)view.getTag();
		// Only asks: the listeners decide whether the pod goes, and nothing is removed from the
		// adapter's list here.
		PodAdapter.requestRemoval(adapter, (IpodUID)adapter.uids.get(integer.intValue()));
	}
}
