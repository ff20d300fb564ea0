package com.norlavio.mobisense;

import com.norlavio.senscore.IpodUID;

/**
 * Les types de "listener" d'un indice
 *
 */
public interface PodIndiceListener 
{
	/**
	 * Clique de l'icone de l'etat
	 * @param pod
	 */
	void onPodStateClicked(PodDisplay pod);

	/**
	 * Pod seléctionné
	 * @param pod
	 */
	void onPodClicked(final PodDisplay pod);

	/**
	 * PodGraphic
	 * @param pod
	 */
	void onPodGraphicClicked(final PodDisplay pod);

	/**
	 * Pod enlevé
	 * @param pod
	 */
	void onPodRemoveRequested(final PodDisplay pod);

	/**
	 * Clique d'un détecteur
	 */
	void onDetailSelected(IpodUID ipodUid, String fieldnamefilter);
}
