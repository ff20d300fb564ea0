package com.norlavio.mobisense;

import android.view.View;

import com.norlavio.senscore.IpodUID;

/**
 * Chooses the pod at the row index stored in the view tag.
 */
final class PodChoiceClickListener
implements android.view.View.OnClickListener
{

	final PodAdapter adapter;

	PodChoiceClickListener(PodAdapter adapter)
	{
		this.adapter = adapter;
	}

	public final void onClick(View view)
	{
		// The view must carry an Integer tag, which PodAdapter.getView sets on every draw; the
		// index is read against the adapter's list at click time.
		Integer integer = (Integer)view.getTag();
		PodAdapter.choosePod(adapter, (IpodUID)adapter.uids.get(integer.intValue()));
	}
}
