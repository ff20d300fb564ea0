/*
 * Reports a click on a whole pod row as onPodClicked, the same event the name view sends, to all
 * adapter listeners from newest to oldest.
 */
package com.norlavio.mobisense;

import android.view.View;

final class PodRowClickListener implements View.OnClickListener
{
	final PodIndiceAdapter m_adap;

	PodRowClickListener(PodIndiceAdapter adapter) 
	{
		this.m_adap = adapter;
	}

	@Override
	public final void onClick(View v)
	{
		for (int i = m_adap.listeners.size()-1 ; i >= 0; --i)
		{
			final PodIndiceListener l = (PodIndiceListener) m_adap.listeners.get(i);
			l.onPodClicked((PodDisplay) v.getTag());
		}
	}
}
