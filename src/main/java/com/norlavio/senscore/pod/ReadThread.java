package com.norlavio.senscore.pod;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;

/**
 * IP read thread support
 * 
 *
 */
final class ReadThread extends Thread {
    /**
     * The ip pod connector
     */
    final PodConnectorIP connector;
    
    /**
     * Stop flag
     */
    boolean stopped = false;
    
    /**
     * ReadThread
     * 
     * @param connector the ip pod connector
     */
    private ReadThread(PodConnectorIP connector) {
        this.connector = connector;
    }

    /**
     * ReadThread
     * 
     * @param connector the ip pod connector
     * @param marker ignored
     */
    ReadThread(PodConnectorIP connector, byte marker) {
        // The marker argument is not used.
        this(connector);
    }

    @Override
    public final void run() {
        // Opens the IP socket itself when there is no stream or the owner is inactive; a failed
        // open reports onUnconnected and ends the thread.
        try {
            while (!stopped) {
                // try to be fast - even if we do not known the size in use by a particular command
                // allocate a local buffer to concatenate all message received
                byte data[] = new byte[5000];
                
                try {
                    if (connector.inputStream == null
                                    || !connector.owner.active) {
                                connector.closeStreams();
                                connector.onConnecting();
                                connector.socketOpen = connector.openSocket();
                                // if failed, we stop
                                if (!connector.socketOpen) {
                                    connector.onUnconnected();
                                    break;
                                }
                            }
                            int dataIdx = 0;
                            // Keep listening to the InputStream while connected
                            // Read from the InputStream
                            while (!stopped
                                            && connector.inputStream != null) {
                                // read() blocks; -1 at end of stream means the peer closed the
                                // connection, which ends it like any other IOException.
                                int b = connector.inputStream.read();
                                if (b < 0) throw new IOException("end of stream");
                                data[dataIdx] = (byte) b;
                                // check for terminator
                                if (connector.terminator == data[dataIdx]) {
                                    dataIdx++;
                                    try {
                                        // adjust current data array
                                        byte[] adjusted = new byte[dataIdx];
                                        System.arraycopy(data, 0, adjusted, 0,
                                                        dataIdx);
                                        String strDataOut = new String(adjusted);
                                        if (null != connector.handler) {
                                            Message myMessage = connector.handler
                                                            .obtainMessage(
                                                                    connector.msgWhat);
                                            Bundle myData = new Bundle();
                                            myMessage.setData(myData);
                                            myData.putString(
                                                            "KEY_DATA_TYPE_SENSOR_UPDATE",
                                                            strDataOut);
                                            myMessage.sendToTarget();
                                        } else {
                                            HashMap params = new HashMap();
                                            params.put(
                                                    "KEY_DATA_TYPE_SENSOR_UPDATE",
                                                    strDataOut);
                                            connector.handleMessage(connector.owner,params);
                                        }
                                    } catch (Exception exp) {
                                        PodLog.logError(connector.owner, PodConnectorIP.logTag, exp.toString());
                                    }
                                    dataIdx = 0;
                                } else {
                                    dataIdx++;
                                    // A frame longer than 5000 bytes is dropped and collection
                                    // starts over.
                                    if (dataIdx >= data.length) {
                                        // message does not fit the receive buffer: drop it
                                        PodLog.logError(connector.owner, PodConnectorIP.logTag, "recv buffer full, message dropped");
                                        dataIdx = 0;
                                    }
                                }
                            }
                } catch (IOException exp) {
                    // Connection exception indicates a lost connection
                    PodLog.logError(connector.owner, PodConnectorIP.logTag, "ioexp "
                            + exp);
                    // Any IOException closes the connection and ends the thread; no reconnect is
                    // attempted here.
                    connector.closeConnection();
                    return;
                }
            }
        } catch (Exception e) {
            PodLog.logError(connector.owner, PodConnectorIP.logTag, "Connection err "
                    + e);
            connector.closeConnection();
            return;
        }
        // close anyway
        connector.closeConnection();

        // reset state
        connector.socketOpen = false;
    }
    
}
