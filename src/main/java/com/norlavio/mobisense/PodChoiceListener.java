/*
 * Callbacks through which a pod list reports a chosen pod or a removal request.
 */
package com.norlavio.mobisense;

import com.norlavio.senscore.IpodUID;

public interface PodChoiceListener
{

	void onPodChosen(IpodUID iPodUID);

	void onRemoveRequested(IpodUID iPodUID);
}
