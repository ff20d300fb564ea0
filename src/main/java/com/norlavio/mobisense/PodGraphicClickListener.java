/*
 * On a click, reads the PodDisplay tagged on the view and passes it to each listener registered on
 * the adapter, starting with the one registered last.
 */
package com.norlavio.mobisense;

import android.view.View;

final class PodGraphicClickListener implements View.OnClickListener {

	final PodIndiceAdapter m_adap;

	PodGraphicClickListener(PodIndiceAdapter adapter) {
		this.m_adap = adapter;
	}

	@Override
	public final void onClick(View v) {

		for (int i = m_adap.listeners.size() - 1; i >= 0; --i) 
		{
			final PodIndiceListener l = (PodIndiceListener) m_adap.listeners.get(i);
			l.onPodGraphicClicked((PodDisplay) v.getTag());
		}
	}
}
