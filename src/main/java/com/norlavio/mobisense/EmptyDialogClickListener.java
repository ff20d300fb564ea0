package com.norlavio.mobisense;

import android.content.DialogInterface;

/**
 * Does nothing on a dialog button click; it only keeps a reference to the activity it was created
 * for.
 */
final class EmptyDialogClickListener implements DialogInterface.OnClickListener
{
	EmptyDialogClickListener(final PodSelectActivity a){activity=a;}
	
	//classe contenant une implementation vide de l'interface
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
	//activité parent
	final PodSelectActivity activity;
}
