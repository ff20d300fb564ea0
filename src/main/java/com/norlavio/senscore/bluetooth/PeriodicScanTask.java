package com.norlavio.senscore.bluetooth;

/**
 * The Timer calls this on its own thread; the task only posts the scan to the owner's handler
 * thread.
 */
final class PeriodicScanTask extends java.util.TimerTask {

    final ScanBT owner;

    PeriodicScanTask(ScanBT owner) { // save a reference to the owner:
        this.owner = owner;
    }

    public final void run() {
        // stopPeriodicScan cancels the timer; this check stops a run already due from posting.
        if (owner.periodicScanActive == false)
            return;

        owner.handler.post(new ScanTaskRunner(this));

    }

}
