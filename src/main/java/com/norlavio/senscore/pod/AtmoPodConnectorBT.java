/*
 * Speaks a binary framed protocol with one Bluetooth pod. buildFrame fills in a command's header
 * and checksum, byte-stuffs it and wraps it in start and end markers. onConnected queues a status
 * request and a set-time request through the inherited queue, and parseFrame turns incoming bytes
 * into GenericSensorFrame objects. resetState restarts the sequence and registers the accepted
 * response codes, with "-1" also counting as an error answer.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.GenericSensorFrame;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class AtmoPodConnectorBT extends AsyncBTConnector
{
   static Set supportedTypes;

   public AtmoPodConnectorBT(IpodUID uid)
   {
      super(uid);
      useSequenceNumber = true;
      usePadding = true;
      lineTerminator = new byte[1];
      lineTerminator[0] = -88;
      TAG = (new StringBuilder("AtmoPodConnectorBT_")).append(uid).toString();
   }

   /**
    * The caller's array is filled in place. Byte 0 holds the sequence number or 0, byte 1 the
    * length, byte 2 the type, then comes the payload, and the last byte holds the checksum. For
    * example, new byte[4] with type 1 gives length 1 and no payload.
    */
   private byte[] buildFrame(byte msg[], byte type)
   {
      byte ret[] = null;
      msg[2] = type;
      int length = -3 + msg.length;
      // An array longer than 257 bytes gives a length above 0xfe, and then null is returned.
      if (length <= 0xfe)
      {
         msg[1] = (byte) (length & 0xff);
         if (useSequenceNumber)
         {
            msg[0] = (byte) nextSendSequence();
         } else
         {
            msg[0] = 0;
         }
         msg[-1 + msg.length] = Utils.CRC8(msg, 0, -1 + msg.length);
         byte stuffed[] = Utils.bitstuffA7(msg);
         int framedLength = 2 + stuffed.length;
         int padding;
         if (usePadding)
         {
            padding = 60;
         } else
         {
            padding = 0;
         }
         // The end marker sits at framedLength - 1, so with padding the frame ends in 60 zero
         // bytes after it. For example, 4 stuffed bytes give a 66-byte array with the marker at
         // index 5.
         ret = new byte[padding + framedLength];
         System.arraycopy(stuffed, 0, ret, 1, stuffed.length);
         ret[0] = -89;
         ret[-1 + framedLength] = -88;
      }
      return ret;
   }

   protected final SensorFrame parseFrame(byte frame[], String sensorEpoch, String recvEpoch)
   {
      GenericSensorFrame genericsensorframe = null;
      if (frame.length >= 5)
      {

         genericsensorframe = null;
         try
         {
            genericsensorframe = new GenericSensorFrame(atmoPodName, atmoPodVersion);
            if (genericsensorframe.parseFrame(frame, androidLinkName, getPodName(), getUid().get_address_part(), "SOURCE_IO_BT", sensorEpoch, recvEpoch, uid) && genericsensorframe.getType() == null)
            {
               MyLog.e(TAG, "type is null ");
            }
         }
         catch (Exception e)
         {
            MyLog.e(TAG, (new StringBuilder(".parse_byte_frame: ")).append(e).toString());
         }
         // The frame object is returned even when its parseFrame reports failure or throws after
         // construction; handleMessage checks isValid before matching it.
         return genericsensorframe;
      }
      return genericsensorframe;
   }

   protected final void resetState()
   {
      super.resetState();
      resetSequence();
      setAcceptedKeys(supportedTypes);
      // 0xffffffff is the int -1, so the error key is the string "-1". supportedTypes also
      // contains "-1", which handleResponse requires of any key it acts on.
      addErrorKey((new StringBuilder()).append(0xffffffff).toString());
   }

   protected final synchronized void processFrame(SensorFrame frame)
   {
      String s = frame.getFrameCode();
      String s1 = (new StringBuilder()).append(Utils.byte_to_unsign_int((byte) 3)).toString();
      // Frames with any other code stop here and never reach the base processFrame.
      if (s1.equals(s))
      {
         super.processFrame(frame);
      }
   }

   public final void onConnected()
   {
      MyLog.i(TAG, (new StringBuilder("queue GET STATUS cmde: ")).append(1).toString());
      sendCommand(buildFrame(new byte[4], (byte) 1), (new StringBuilder()).append(1).toString());
      MyLog.i(TAG, (new StringBuilder("queue now SET TIME mde: ")).append(2).toString());
      // Bytes 3 to 14 hold the date text and byte 15 the checksum, so the length byte is 13 and
      // the text must fit in 12 bytes.
      byte[] buffer = new byte[16];
      byte[] buffer2 = Utils.atmotag_date(System.currentTimeMillis()).getBytes();
      System.arraycopy(buffer2, 0, buffer, 3, buffer2.length);
      // This command is queued behind the status request and is written only after that request is
      // answered.
      sendCommand(buildFrame(buffer, (byte) 2), (new StringBuilder()).append(2).toString());
      super.onConnected();
   }

   public final void disconnect()
   {
      super.disconnect();
   }

   private boolean useSequenceNumber;
   boolean usePadding;
   private String TAG;
   static 
   {
      supportedTypes = new HashSet();
      supportedTypes.add((new StringBuilder()).append(3).toString());
      supportedTypes.add((new StringBuilder()).append(5).toString());
      supportedTypes.add((new StringBuilder()).append(6).toString());
      supportedTypes.add((new StringBuilder()).append(7).toString());
      supportedTypes.add((new StringBuilder()).append(2).toString());
      supportedTypes.add((new StringBuilder()).append(1).toString());
      supportedTypes.add((new StringBuilder()).append(-1).toString());
   }
}
