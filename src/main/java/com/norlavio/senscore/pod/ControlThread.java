/*
 * Acts as a watchdog: every connector.timeout milliseconds while the connector stays connected, it
 * compares connector.bytesRead with the value from the previous check. Each silent period uses up
 * one of SenseApi.recnxRetry retries by calling openConnection(true). When the retries run out,
 * the connector is marked disconnected and disconnect(false) is called. Any received byte restores
 * the full retry count, and a timeout of 0 means the loop never runs.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;

/**
 * 
 * Control data communications, and reconnect
 * 
 */
final class ControlThread extends Thread
{
    /**
     * Bluetooth pod connector
     */
    final PodConnectorBT   connector;

    /**
     * Measure on byte read at previous check
     */
    long                   lastByteCount;

    /**
     * Build local control thread
     * 
     * @param connector
     *            Bluetooth pod connector
     */
    ControlThread(final PodConnectorBT connector)
    {
        this.connector = connector;
    }

    @Override
    public final void run()
    {
        if (SenseApi.debugMode) {
            Thread.currentThread().setName("ControlCnxThread " +
                    this.connector.getModel());
        }

        lastByteCount = this.connector.bytesRead;
        this.connector.retryDelay = SenseApi.recnxRetry;

        while (this.connector.connected && 0L != this.connector.timeout) {
            try {
                Thread.sleep(this.connector.timeout);
            } catch (Exception e) {
                return;
            }

            // the pod was disconnected
            if (!this.connector.connected) {
                return;
            }

            // Example with recnxRetry 3 and no bytes arriving: the first and second periods
            // reconnect with retryDelay at 2 and then 1, and the third period reaches 0 and
            // disconnects.
            if (lastByteCount == this.connector.bytesRead) {
                this.connector.retryDelay--;

                if (this.connector.retryDelay <= 0) {
                    this.connector.connected = false;
                    MyLog.e(this.connector.logTag, "NO MORE cnx retry - failure");
                    this.connector.disconnect(false);
                } else {
                    MyLog.e(this.connector.logTag, "CNX RETRY " + this.connector.retryDelay);
                    this.connector.openConnection(true);
                    
                }
            } else {
                this.connector.retryDelay = SenseApi.recnxRetry;
            }
            lastByteCount = this.connector.bytesRead;
        }

        MyLog.d(this.connector.logTag, "ctl thread exiting");
    }

}
