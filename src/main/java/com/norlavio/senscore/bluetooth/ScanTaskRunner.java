package com.norlavio.senscore.bluetooth;

/**
 * Runs the owner's performScan on the handler thread.
 */
final class ScanTaskRunner implements Runnable {

    final PeriodicScanTask scanTask;

    ScanTaskRunner(PeriodicScanTask pPreodicScanTask) {
        scanTask = pPreodicScanTask;
    }

    public final void run() {
        scanTask.owner.performScan();
    }
}
