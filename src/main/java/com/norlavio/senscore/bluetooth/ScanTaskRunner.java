/*
 * PeriodicScanTask posts this to ScanBT.handler, moving each timer tick's scan off the timer
 * thread onto the handler's thread.
 */
package com.norlavio.senscore.bluetooth;

final class ScanTaskRunner implements Runnable {

    final PeriodicScanTask scanTask;

    ScanTaskRunner(PeriodicScanTask scanTask) {
        this.scanTask = scanTask;
    }

    public final void run() {
        scanTask.owner.performScan();
    }
}
