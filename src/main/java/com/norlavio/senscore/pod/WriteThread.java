package com.norlavio.senscore.pod;

import android.os.Looper;

import com.norlavio.senscore.SenseApi;

/**
 * Sends queued commands to the device; it stays idle until BtConnectionThread clears stopped after
 * a successful open.
 */
public final class WriteThread extends Thread
{
    final PodConnectorBT connector;
    String threadName ;
    boolean stopped ;
    
    /**
     * WriteThread
     * 
     * @param connector Bluetooth pod connector
     */
    WriteThread(final PodConnectorBT connector) {
        this.connector = connector ;
        PodConnectorBT.threadCounter++;
        threadName = "WriteThread.WriteThread_"
                + PodConnectorBT.threadCounter + "-"
                + this.connector.model ;
        
        // Starts idle; sending begins only when stopped is cleared.
        stopped = true ;
        
        // create thread ready to comply with future send data command
        start();
    }
    
    /**
     * Empty synchronized hook called when stopping
     */
    private synchronized void signal() {
    }
    
    /**
     * Sets stopped so the send loop exits after its current 20 ms step.
     */
    public final void halt()
    {
        this.stopped=true ;
        signal();
    }
    
    @Override
    public final void run()
    {
        Looper.prepare();
        
        if (SenseApi.debugMode) {
            setName(threadName);
        }
        
        do {
            if (!stopped) {
                try {  
                    while (!stopped) {
                        
                        // suppose having built the command : else sleep a bit...
                        try {
                           // The queue is polled every 20 ms, so at most one item is sent per 20
                           // ms.
                           Thread.sleep(20);
                        }catch(Exception e){}

                        // a command or a block od data is to be sent to device
                        Object o = this.connector.writeQueue.poll();
                        if (!stopped && (null != o)) {

                            // Items whose class name contains "String" go to writeCommand; any
                            // other item is cast to byte[], and a wrong type throws and
                            // disconnects.
                            if ( o.getClass().getCanonicalName().contains("String")){
                                //asyn send
                                this.connector.writeCommand((String)o);
                            } else {
                                //asyn send
                                this.connector.writeToDevice((byte[])o);
                            }
                        }
                    }      
                } catch(Exception ee) {
                    // disconnect on error
                    this.connector.disconnect(false) ;
                }
            } else {
                // Do nothing and loop to avoid overload.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }        
       }while (true) ;
    }
}
