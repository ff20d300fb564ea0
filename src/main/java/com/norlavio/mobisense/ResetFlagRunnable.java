/*
 * Runs on the handler that ResetFlagTimerTask posts to, and clears the activity's frameReceived
 * flag if it is set.
 */
package com.norlavio.mobisense;

final class ResetFlagRunnable implements Runnable {
    
    final ResetFlagTimerTask task;

    ResetFlagRunnable(ResetFlagTimerTask task) {
	    this.task = task;
    }

    @Override
    public final void run() {
            if(this.task.activity.frameReceived) {
                    this.task.activity.frameReceived = false;
            }
    }
}
