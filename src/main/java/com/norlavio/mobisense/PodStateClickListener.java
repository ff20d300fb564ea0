/*
 * Sends onPodStateClicked, with the PodDisplay tagged on the clicked state icon, to each adapter
 * listener, walking the list from its end to its start.
 */
package com.norlavio.mobisense;

import android.view.View;

final class PodStateClickListener implements View.OnClickListener {

	final PodIndiceAdapter m_adap;

	PodStateClickListener(PodIndiceAdapter adapter) {
		this.m_adap = adapter;
	}

	@Override
	public final void onClick(View v) {

		for (int i = m_adap.listeners.size()-1; i >= 0; --i)
		{
			final PodIndiceListener l = (PodIndiceListener) m_adap.listeners.get(i);
			l.onPodStateClicked((PodDisplay) v.getTag());
		}
	}
}
