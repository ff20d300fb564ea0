/*
 * Forwards a click on a pod name to onPodClicked of every adapter listener, starting with the one
 * added last, passing the PodDisplay stored as the view's tag.
 */
package com.norlavio.mobisense;

import android.view.View;

final class PodNameClickListener implements View.OnClickListener {

	final PodIndiceAdapter m_adap;

	PodNameClickListener(PodIndiceAdapter adapter) {
		this.m_adap = adapter;
	}

	@Override
	public final void onClick(View v) {

		for (int i = m_adap.listeners.size() - 1; i >= 0; --i)
		{
			final PodIndiceListener l = (PodIndiceListener) m_adap.listeners.get(i);
			l.onPodClicked((PodDisplay) v.getTag());
		}
	}
}
