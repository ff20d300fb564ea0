/*
 * On a click, moves the row's display item to the next calibration in its container chain. It does
 * this by reading the DetailItemHolder tagged on the view. It then reports the pod uid and the row
 * name to each adapter listener, starting with the one added last.
 */
package com.norlavio.mobisense;

import android.view.View;

import com.norlavio.senscore.pod.DisplayItem;

final class DetailItemClickListener implements View.OnClickListener {

	final PodIndiceAdapter m_adap;

	DetailItemClickListener(PodIndiceAdapter adapter) 
	{
		this.m_adap = adapter;
	}

	@Override
	public final void onClick(View v)
	{
		DetailItemHolder dih = (DetailItemHolder) v.getTag();
		DisplayItem sensorcalib=dih.podSensor;
		
		DisplayItem parentsensorcalib= sensorcalib.getParent();
		//modification du parent
		sensorcalib.setParent(parentsensorcalib.getContainer());	
		
		for (int i = m_adap.listeners.size()-1; i >= 0; --i)
		{
			final PodIndiceListener l = (PodIndiceListener) m_adap.listeners.get(i);
			l.onDetailSelected(sensorcalib.getIpodUid(), dih.podSensor.getName());
		}
	}
}
