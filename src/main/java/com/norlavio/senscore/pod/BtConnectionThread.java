/*
 * Runs one long-lived thread per Bluetooth pod that opens an RFCOMM socket, reads bytes from it,
 * and hands each terminator-delimited frame to the owning connector, either as a Message to its
 * handler or through handleMessage. The thread never exits: connect() and disconnect() only set
 * the reconnect flag and the volatile stopped flag, and run() polls stopped, idling in 200 ms
 * sleeps while it is true. When started, it cancels discovery and tries three socket kinds in
 * turn. It then updates connector state and calls onConnecting, onConnected or onUnconnected,
 * skipping some of these calls when reconnect is set. A companion WriteThread is created alongside
 * and enabled once connected, and in simulator mode synthetic frames replace socket reads.
 */
package com.norlavio.senscore.pod;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.TimeSync;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * Bluetooth cnx thread support
 * 
 */
public final class BtConnectionThread extends Thread
{
    /**
     * Owning Bluetooth pod connector
     */
    final PodConnectorBT connector;
    /**
     * Bluetooth socket
     */
    BluetoothSocket      socket;
    /**
     * Input stream for remote device
     */
    InputStream          input;
    /**
     * Output stream to remote device
     */
    DataOutputStream     output;
    /**
     * Thread name
     */
    String               threadName;

    /**
     * Stop flag
     */
    volatile boolean     stopped;

    /**
     * Reconnect retry flag
     */
    boolean              reconnect;

    /**
     * BtConnectionThread
     * 
     * @param connector
     *            reference to current pod connector
     */
    BtConnectionThread(final PodConnectorBT connector)
    {
        // The thread is started before writeThread is assigned. Since stopped begins true, run()
        // only sleeps until connect() is called, so writeThread is set before the read path
        // dereferences it, provided connect() comes after construction.
        this.connector = connector;

        // threadCounter is a shared static counter bumped by both this class and WriteThread, so each
        // thread name gets a distinct sequence number; the increment is not synchronized.
        PodConnectorBT.threadCounter++;
        threadName = "CnxThread.CnxThread_"
                + PodConnectorBT.threadCounter + "-"
                + this.connector.model;

        // The thread must start idle: run() opens nothing until connect() clears this flag.
        stopped = true;

        // create a thread to handle communications with this device
        start();
        
        // create a write thread to send data command to this device
        connector.writeThread = new WriteThread(connector);
    }

    /**
     * Open by sending socket creation
     * 
     * The routine first does a call for SPP profile
     * Then a call for insecured rfcomm socket for android 4.0.3 BUG
     * FInally for headset profile
     * 
     * @return true if success
     */
    private boolean openSocket()
    {

        // This outer try catches anything the inner attempts do not, such as a failure in
        // getRemoteDevice or setPodName, and falls through to the final closeStreams and a false
        // result.
        try {
            PodLog.logInfo(
                    this.connector.owner,
                    threadName,
                    ".open_socket(): Creating BT socket... ("
                            + this.connector.model + ")");

            // The device is resolved once, using model as the remote address, and the owner's pod
            // name is copied from it at that moment; later calls reuse connector.device.
            if (null == this.connector.device) {
                connector.device = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(this.connector.model);
                this.connector.owner
                        .setPodName(this.connector.device.getName());
            }

            // Guards against getRemoteDevice yielding nothing; no socket attempt is made in that
            // case.
            if (null == this.connector.device) {
                MyLog.e("CnxThread", " Unable to get curent local BT device");
                return false;
            }

            // SPP Device Profile : 0x00001101-0000-1000-8000-00805F9B34FB
            // Headset Profile: 0x00001108-0000-1000-8000-00805F9B34FB

            try {
                // A new socket is created only when none is held. A leftover socket is reused, and
                // connect is called on it only if it is not already connected.
                if (null == this.socket) {
                    PodLog.logInfo(this.connector.owner, threadName,
                            ".. try SPP profile (0x1101) for " + this.connector.model) ;

                    socket = this.connector.device
                            .createRfcommSocketToServiceRecord(UUID
                                    .fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
                if (null != socket) {
                    MyLog.i(threadName, ".open_socket(): BT socket created, now connect to "
                            + this.connector.model);
                    // Because discovery has been cancelled, connect can take
                    // forever
                    if (!socket.isConnected()) {
                        // connect() blocks until the link is up or throws. A throw is caught below
                        // and logged, and control moves on to the next attempt.
                        socket.connect();
                    } else {
                        MyLog.i(threadName, "socket already connected") ;
                    }

                    // If the streams cannot be obtained, the attempt counts as failed even though
                    // the socket connected.
                    if (openStreams()) {
                        MyLog.i(threadName, ".open_socket(): BT socket connected to "
                                + this.connector.model);
                        return true;
                    }
                }
            } catch (SecurityException e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            } catch (Exception e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            }

            // close anyway
            closeStreams();

            // The closeStreams call just before this block nulls socket, so the null check passes
            // and a fresh socket is built through reflection. Any reflection failure (method
            // absent, access refused, invocation error) is caught and leads to the third attempt.
            try {
                if (null == this.socket) {
                    PodLog.logInfo(
                            this.connector.owner,
                            threadName,
                            ".. try createInsecureRfcommSocket - workaround for BUG on Android 4.03 - for "
                                    + this.connector.model);

                    java.lang.reflect.Method m = this.connector.device
                            .getClass()
                            .getMethod("createInsecureRfcommSocket",
                                    new Class[] { int.class });

                    // The int argument is boxed for Method.invoke, and the result is cast to
                    // BluetoothSocket.
                    socket = (BluetoothSocket) m.invoke(this.connector.device,
                            1);
                }
                if (null != socket) {
                    MyLog.i(threadName,
                            ".open_socket(): BT socket created, now connect to "
                                    + this.connector.model);
                    if (!socket.isConnected()) {

                        socket.connect();
                    }

                    if (openStreams()) {
                        MyLog.i(threadName, ".open_socket(): BT socket connected to "
                                + this.connector.model);
                        return true;
                    }
                }
            } catch (SecurityException e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            } catch (NoSuchMethodException e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            } catch (IllegalArgumentException e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            } catch (IllegalAccessException e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            } catch (InvocationTargetException e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            } catch (Exception e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            }

            // close anyway
            closeStreams();
            // Third and last attempt, using the second service UUID listed above. It runs only
            // after the previous socket was closed and nulled.
            try {
                if (null == this.socket) {
                    PodLog.logWarning(this.connector.owner, threadName,
                            ".. try Headset profile (0x1108) for " + this.connector.model) ;
                    socket = this.connector.device
                            .createRfcommSocketToServiceRecord(UUID
                                    .fromString("00001108-0000-1000-8000-00805F9B34FB"));
                }
                if (null != socket) {
                    MyLog.i(threadName,
                            ".open_socket(): BT socket created, now connect to "
                                    + this.connector.model);
                    // Because discovery has been cancelled, connect can take
                    // forever
                     socket.connect();

                    if (openStreams()) {
                        MyLog.i(threadName, ".open_socket(): BT socket connected to "
                                + this.connector.model);
                        return true;
                    }
                }
            } catch (SecurityException e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            } catch (Exception e) {
                PodLog.logError(this.connector.owner, threadName, e.toString());
                MyLog.e(threadName, e.toString()) ;
            }

        } catch (Exception e) {
            PodLog.logError(this.connector.owner, threadName,
                    ".open_socket(): connection BT socket ( "
                            + this.connector.model + ") error: " + e);
            MyLog.e(threadName, ".open_socket(): connection BT socket ( "
                    + this.connector.model + ") error: " + e) ;
        }

        // Reached only when all three attempts fail or the outer try throws. Afterwards socket,
        // input and output are all null.
        closeStreams();
        return false;
    }

    /**
     * Open communications streams for current socket
     * 
     * @return true if success
     */
    private boolean openStreams()
    {
        // Returns true only when both streams were obtained. On failure, input may already be set,
        // so callers rely on closeStreams to release it.
        try {
            PodLog.logInfo(this.connector.owner, threadName,
                    ".open_socket(): Opening input and output streams ...  ");
            input = socket.getInputStream();
            output = new DataOutputStream(socket.getOutputStream());
            return true;
        } catch (IOException e) {
            PodLog.logError(this.connector.owner, threadName,
                    ".open_socket(): BT Opening input and output streams ERR: "
                            + e);
            MyLog.e(threadName,
                    ".open_socket(): BT Opening input and output streams ERR: "
                            + e) ;
        } catch (Exception e) {
            PodLog.logError(this.connector.owner, threadName,
                    ".open_socket(): BT Opening input and output streams ERR: "
                            + e);
            MyLog.e(threadName,
                    ".open_socket(): BT Opening input and output streams ERR: "
                            + e) ;
        }

        return false;

    }

    /**
     * Close communication streams
     */
    private synchronized void closeStreams()
    {
        // Each close swallows its own exception so the remaining resources still get closed. Each
        // field is nulled so the null checks in run() see the closed state.
        if (null != input) {
            try {
                input.close();
            } catch (Exception e) {
                // void
            }
            input = null;
        }
        if (null != output) {
            try {
                output.close();
            } catch (Exception e) {
                // void
            }
            output = null;
        }

        if (null != socket) {
            try {
                socket.close();
            } catch (Exception e) {
                // void
            }

            socket = null;
        }
    }

    /**
     * Disconnect from pod
     * 
     * @param reconnect
     */
    public final void disconnect(boolean reconnect)
    {
        // stopped is set before the streams are closed. When the read loop then fails or sees null
        // streams, it finds stopped already true and skips the onUnconnected call at the end of
        // run().
        this.reconnect = reconnect;
        this.stopped = true;
        closeStreams();
    }

    /**
     * Start the connection loop
     * 
     * @param reconnect
     */
    public final void connect(boolean reconnect)
    {
        // Opens nothing itself. run() notices stopped turning false within one 200 ms idle sleep
        // and performs the whole connection sequence.
        this.reconnect = reconnect;
        this.stopped = false;     
    }

    @Override
    public final void run()
    {
        // Gives this thread a Looper; loop() is never called here.
        Looper.prepare();

        if (SenseApi.debugMode) {
            setName(threadName);
        }

        // The continue statements below jump to the while(true) condition. With stopped now true,
        // the next pass falls into the idle branch until connect() is called again.
        do {
            if (!stopped){
               
                // Commands queued before this connection are discarded, so the write thread only
                // sends what is queued after the open starts.
                this.connector.writeQueue.clear();
                // Cleared again on every exit path of the open sequence: open failure, exception,
                // or success.
                this.connector.connecting = true;
                
                MyLog.i(threadName, "open BT socket") ;

                // Cancel Discovery
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

                boolean bSuccessOpen = false;
                // Any unexpected exception during the open sequence is handled like a failed open:
                // the thread returns to idle and the owner is told unless reconnect is set.
                try
                {
                    {
                        // do not deceive owner of device connection
                        if (!this.reconnect) {
                            this.connector.onConnecting();
                        }
                        
                        PodLog.logInfo(this.connector.owner, threadName, "open BT socket") ;

                        // Simulator mode skips the socket entirely and counts as an immediate
                        // success.
                        if (!SenseApi.simulatorMode) {
                            // call virtual open sequence
                            bSuccessOpen = openSocket();
                            if (bSuccessOpen) {
                                // Double-checks that openSocket left all three fields set. If not,
                                // they are logged and closed, and the open is treated as failed.
                                if ((null != socket) && (null != input)
                                        && (null != output)) {
                                    bSuccessOpen = true;
                                } else {
                                    PodLog.logError(this.connector.owner, threadName,
                                            "Bluetooth socket: " + socket);
                                    PodLog.logError(this.connector.owner, threadName,
                                            "Bluetooth input : " + input);
                                    PodLog.logError(this.connector.owner, threadName,
                                            "Bluetooth output : " + output);
                                    bSuccessOpen = false;
                                    closeStreams();
                                }
                            }

                            // On failure the thread goes back to idle. A later connect() is needed
                            // before another attempt is made.
                            if (!bSuccessOpen) {
                                this.connector.connecting = false;
                                stopped=true ;

                                // do not stop device
                                if (!this.reconnect) {
                                    this.connector.onUnconnected();
                                }
                                
                                continue ;
                            }
                        } else {
                            bSuccessOpen = true;
                        }
                    }
                }catch (Exception e){
                    this.connector.connecting = false;
                    stopped=true ;
                  
                    MyLog.e(threadName, "Bluetooth open_socket(): " + e) ;
                    closeStreams();
                    if (!this.reconnect) {
                        this.connector.onUnconnected();
                    }
                    continue ;
                }           

                // connection done
                this.connector.connecting = false;
                // owner.active also controls the simulator loop below, which runs until something
                // else clears it.
                this.connector.owner.active = true;

                // do not disturb owner of device connection
                PodLog.logInfo(this.connector.owner, threadName, "connected");
                MyLog.i(threadName, "connected") ;
                // With reconnect set, a successful reopen does not repeat the connected
                // notification to the owner.
                if (!this.reconnect) {
                    this.connector.onConnected();
                }
                // The connector's send counter restarts at zero for each new connection.
                this.connector.sendCounter = 0;

                // Simulator mode sends one synthetic frame per second while owner.active stays
                // true. simulatorFrameIndex indexes the command tables and wraps modulo
                // their lengths.
                if (SenseApi.simulatorMode) {
                    String epoch = null;
                    long lEpoch = 0;
                    // Each pass reads the synced clock as an ISO date and the local wall clock in
                    // milliseconds; both are delivered with the frame.
                    while (connector.owner.active) {
                        epoch = Utils.iso_date(TimeSync.getSyncedTime());
                        lEpoch = System.currentTimeMillis();

                        HashMap params = new HashMap();
                        // connecting was cleared just before this loop, so this branch runs only
                        // if it is set to true again elsewhere.
                        if (this.connector.connecting) {
                            byte[] currentCmd = PodConnectorBT.startCommandTable[this.connector.simulatorFrameIndex];
                            // A frame is built from the command bytes plus a CRC8 byte, passed
                            // through Utils.bitstuffA7, then wrapped in SOF and EOF markers. For
                            // example, a 3-byte command becomes 4 bytes with the checksum; if
                            // stuffing yields n bytes, the frame is n+2 bytes long.
                            byte checkSum = Utils.CRC8(currentCmd, 0,
                                    currentCmd.length);
                            byte[] data0 = new byte[currentCmd.length + 1];
                            System.arraycopy(currentCmd, 0, data0, 0,
                                    currentCmd.length);
                            data0[data0.length - 1] = checkSum;
                            byte[] data = Utils.bitstuffA7(data0);

                            byte[] data2 = new byte[data.length + 2];
                            System.arraycopy(data, 0, data2, 1, data.length);
                            data2[0] = Constant.INTEL_FRAME_SOF;
                            data2[data2.length - 1] = Constant.INTEL_FRAME_EOF;
                            
                            params.put(
                                    "KEY_DATA_TYPE_SENSOR_UPDATE",
                                    data2);

                            this.connector.simulatorFrameIndex++;
                            this.connector.simulatorFrameIndex %= PodConnectorBT.startCommandTable.length;
                        } else {
                            params.put(
                                    "KEY_DATA_TYPE_SENSOR_UPDATE",
                                    PodConnectorBT.readCommandTable[this.connector.simulatorFrameIndex]);
                            this.connector.simulatorFrameIndex++;
                            this.connector.simulatorFrameIndex %= PodConnectorBT.readCommandTable.length;
                        }
                        params.put("KEY_DATA_TYPE_SENSOR_EPOCH",
                                epoch);
                        params.put("KEY_DATA_TYPE_RECV_EPOCH",
                                String.valueOf(lEpoch));

                        // Simulated frames always go through handleMessage with a HashMap, never
                        // through the Handler path. The start branch supplies a byte[], while the
                        // other branch supplies an element of readCommandTable.
                        this.connector.handleMessage(this.connector.owner, params);

                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            // void
                        }
                    }
                    // After the simulator loop ends, control falls through to closeStreams.
                    // Because stopped is still false, onUnconnected is then called.
                    MyLog.e(threadName, "exit simulator");
                } else {

                    // a sibling thread was created to filter sending of command
                    this.connector.writeThread.stopped=false ;

                    // CONNECTION read loop
                    try {
                        // The outer loop is entered again whenever the inner loop ends without an
                        // exception. Each entry allocates a fresh 5000-byte buffer.
                        while (!stopped) {
                            // try to be fast - even if we do not known the size in use by a particular command
                            // allocate a local buffer to concatenate all message received
                            byte data[] = new byte[5000];
                            // Index of the next byte to store, which equals the number of bytes
                            // already held for the current frame.
                            int dataIdx = 0;
                            try {
                                // Number of consecutive lineTerminator bytes matched so far,
                                // counted from its first byte.
                                int idxLineTerminator = 0;
                                // Keep listening to the InputStream while connected
                                // Read from the InputStream
                                while (!stopped
                                        && input != null && output != null
                                        && socket != null) {

                                    // if there is something to consume
                                    if (input.available() > 0) {
                                        // read one by one...
                                        data[dataIdx] = (byte) input.read();

                                        // A byte read after a stop request is neither counted nor
                                        // processed. bytesRead is the value ControlThread watches
                                        // to detect a silent link.
                                        if (!stopped){
                                            // one more byte read
                                            this.connector.bytesRead++ ;
                                        } else {
                                            break ;
                                        }
                                    } else {
                                        // to consume as less CPU as possible
                                        try {
                                            // available() is polled rather than calling a blocking
                                            // read, so the loop checks stopped and the stream
                                            // fields at least every 10 ms.
                                            Thread.sleep(10);
                                        } catch (Exception e) {
                                            // void
                                        }
                                        continue;
                                    }
                                      
                                    // Example with lineTerminator {0x0D,0x0A} and input
                                    // 'O','K',0x0D,0x0A: the match count goes 0, 0, 1, 2, and
                                    // reaches 2 at dataIdx 3. A mismatching byte resets the count
                                    // to 0.
                                    if (data[dataIdx] == this.connector.lineTerminator[idxLineTerminator]) {
                                        idxLineTerminator++;
                                    } else {
                                        idxLineTerminator = 0;
                                    }
                                
                                    // The full terminator has matched, so the bytes collected so
                                    // far form a complete frame, and that frame includes the
                                    // terminator.
                                    if (idxLineTerminator==this.connector.lineTerminator.length) {
                                        String epoch = Utils.iso_date(TimeSync.getSyncedTime());
                                        long lEpoch = System.currentTimeMillis();

                                        // adjust current data array
                                        byte[] adjusted = new byte[dataIdx+1] ;
                                        // dataIdx has not yet been advanced past the current byte,
                                        // so dataIdx+1 bytes are copied. In the example above that
                                        // is 4 bytes, including both terminator bytes.
                                        System.arraycopy(data, 0, adjusted, 0, adjusted.length);
                                        // Decoded as ISO-8859-1, which maps each byte to one char,
                                        // so binary frames reach the handler unchanged.
                                        String strDataOut = new String(adjusted, StandardCharsets.ISO_8859_1);
                                        
                                        // In debug mode each frame is logged both as hex and as
                                        // text.
                                        if (SenseApi.debugMode) {   
                                            MyLog.e(threadName," recv device (" + this.connector.model + "): " + Utils.display_hexa(adjusted) ) ;
                                            MyLog.e(threadName," recv device: " + strDataOut) ;
                                        }   

                                        // With a handler, the frame is sent as a String in a
                                        // Message tagged with msgWhat, along with the synced ISO
                                        // time and the local receive time in milliseconds.
                                        if (null != this.connector.handler) {
                                            Message myMessage = this.connector.handler.obtainMessage(
                                                            this.connector.msgWhat);

                                            Bundle myData = new Bundle();
                                            myMessage.setData(myData);
                                            myData.putString(
                                                            "KEY_DATA_TYPE_SENSOR_UPDATE",
                                                            strDataOut);
                                            myData.putString(
                                                            "KEY_DATA_TYPE_SENSOR_EPOCH",
                                                            epoch);
                                            myData.putString(
                                                            "KEY_DATA_TYPE_RECV_EPOCH",
                                                            String.valueOf(lEpoch));
                                            myMessage.sendToTarget();
                                        } else {
                                            // Without a handler, the raw byte[] is passed to
                                            // handleMessage instead of a String, so consumers see
                                            // a different value type depending on the path.
                                            HashMap params = new HashMap();

                                            params.put(
                                                            "KEY_DATA_TYPE_SENSOR_UPDATE",
                                                            adjusted);

                                            params.put(
                                                            "KEY_DATA_TYPE_SENSOR_EPOCH",
                                                            epoch);
                                            params.put(
                                                            "KEY_DATA_TYPE_RECV_EPOCH",
                                                            String.valueOf(lEpoch));

                                            this.connector.handleMessage(this.connector.owner,
                                                            params);

                                        }
                                        // Both counters restart so the next byte begins a new
                                        // frame at data[0].
                                        dataIdx=0 ;
                                        idxLineTerminator=0 ;
                                    } else {
                                        dataIdx++;
                                        // After 5000 bytes with no full terminator, all collected
                                        // bytes are discarded and collection restarts at data[0].
                                        if (dataIdx >= data.length) {
                                            // message does not fit the receive buffer: drop it
                                            MyLog.e(threadName, "recv buffer full, message dropped") ;
                                            dataIdx=0 ;
                                            idxLineTerminator=0 ;
                                        }
                                    }
                                }

                                // When the inner loop ends because of a stop or nulled streams, a
                                // partial frame without a terminator is still delivered. Here
                                // dataIdx already counts every stored byte, so exactly dataIdx
                                // bytes are copied.
                                if (dataIdx > 0) {
                                    String epoch = Utils.iso_date(TimeSync.getSyncedTime());
                                    long lEpoch = System.currentTimeMillis();

                                    // adjust current data array
                                    byte[] adjusted = new byte[dataIdx];
                                    System.arraycopy(data, 0, adjusted, 0, dataIdx);
                                    
                                    String strDataOut = new String(adjusted, StandardCharsets.ISO_8859_1);
                                    
                                    if (null != this.connector.handler) {
                                        Message myMessage = this.connector.handler.obtainMessage(
                                                        this.connector.msgWhat);

                                        Bundle myData = new Bundle();
                                        myMessage.setData(myData);
                                        myData.putString(
                                                        "KEY_DATA_TYPE_SENSOR_UPDATE",
                                                        strDataOut);
                                        myData.putString(
                                                        "KEY_DATA_TYPE_SENSOR_EPOCH",
                                                        epoch);
                                        myData.putString(
                                                        "KEY_DATA_TYPE_RECV_EPOCH",
                                                        String.valueOf(lEpoch));
                                        myMessage.sendToTarget();
                                    } else {
                                        HashMap params = new HashMap();

                                        params.put(
                                                        "KEY_DATA_TYPE_SENSOR_UPDATE",
                                                        adjusted);

                                        params.put(
                                                        "KEY_DATA_TYPE_SENSOR_EPOCH",
                                                        epoch);
                                        params.put(
                                                        "KEY_DATA_TYPE_RECV_EPOCH",
                                                        String.valueOf(lEpoch));

                                        this.connector.handleMessage(this.connector.owner,
                                                        params);

                                    }
                                }
                            } catch (IOException e) {
                                // Connection exception indicates a lost connection
                                PodLog.logError(this.connector.owner, threadName, "ioexp: "
                                        + e);
                                // For example, available() or read() on a stream closed by
                                // disconnect() lands here. The break ends the outer read loop.
                                MyLog.e(threadName, "ioexp: "
                                        + e) ;

                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure also ends the connection; the stack trace is printed
                        // and control continues to the cleanup below.
                        PodLog.logError(this.connector.owner, threadName, "BT connection err: " + e);
                        MyLog.e(threadName, "BT connection err: " + e) ;
                        e.printStackTrace();
                    }
                }

                // Every exit from the connected phase passes through here, in both simulator and
                // socket modes.
                MyLog.i(threadName,"exiting connection loop") ;

                // close anyway
                closeStreams();
                
                // reset our state
                if (!stopped) {
                    stopped=true ;
                    this.connector.onUnconnected();
                }

                // continue and reconnect
            } else {
                // Do nothing and loop to avoid overload.
                try {
                    // This idle period sets the delay between a call to connect() and the start of
                    // the open sequence: up to about 200 ms.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while(true) ;
    }
}
