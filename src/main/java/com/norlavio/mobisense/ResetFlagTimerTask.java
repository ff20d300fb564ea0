package com.norlavio.mobisense;

import java.util.TimerTask;

/**
 * Timer task that moves the flag reset onto the UI thread through handler.
 */
final class ResetFlagTimerTask extends TimerTask {
    
    final IndiceActivity activity;

    ResetFlagTimerTask(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void run() {
    	// Timer threads are not the UI thread, so the reset is posted rather than run here.
    	this.activity.handler.post(new ResetFlagRunnable(this));
    }
}
