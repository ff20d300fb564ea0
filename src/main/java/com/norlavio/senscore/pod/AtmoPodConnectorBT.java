package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.GenericSensorFrame;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Connector whose frames carry a sequence byte, a length, a command byte and a CRC8, wrapped by
 * start and end markers.
 */
public class AtmoPodConnectorBT extends AsyncBTConnector
{
   static Set supportedTypes;

   public AtmoPodConnectorBT(IpodUID ipoduid)
   {
      super(ipoduid);
      useSequenceNumber = true;
      usePadding = true;
      lineTerminator = new byte[1];
      lineTerminator[0] = -88;
      TAG = (new StringBuilder("AtmoPodConnectorBT_")).append(uid).toString();
   }

   /**
    * Fills header and CRC in place and returns null when the payload length exceeds 254.
    */
   private byte[] buildFrame(byte abyte0[], byte byte0)
   {
      byte abyte1[] = null;
      abyte0[2] = byte0;
      // The length byte counts everything after the three header bytes, including the CRC byte.
      int i = -3 + abyte0.length;
      if (i <= 0xfe)
      {
         abyte0[1] = (byte) (i & 0xff);
         if (useSequenceNumber)
         {
            abyte0[0] = (byte) nextSendSequence();
         } else
         {
            abyte0[0] = 0;
         }
         // The CRC covers every byte before the last one and is stored in the last byte.
         abyte0[-1 + abyte0.length] = Utils.CRC8(abyte0, 0, -1 + abyte0.length);
         byte abyte2[] = Utils.bitstuffA7(abyte0);
         // Two extra bytes hold the start marker -89 and end marker -88 around the stuffed bytes.
         int j = 2 + abyte2.length;
         int k;
         if (usePadding)
         {
            // With padding, 60 zero bytes follow the end marker.
            k = 60;
         } else
         {
            k = 0;
         }
         abyte1 = new byte[k + j];
         System.arraycopy(abyte2, 0, abyte1, 1, abyte2.length);
         abyte1[0] = -89;
         abyte1[-1 + j] = -88;
      }
      return abyte1;
   }

   protected final SensorFrame parseFrame(byte abyte0[], String s, String s1)
   {
      GenericSensorFrame genericsensorframe = null;
      // Buffers shorter than 5 bytes are rejected and yield null.
      if (abyte0.length >= 5)
      {

         genericsensorframe = null;
         try
         {
            genericsensorframe = new GenericSensorFrame(atmoPodName, atmoPodVersion);
            if (genericsensorframe.parseFrame(abyte0, androidLinkName, getPodName(), getUid().get_address_part(), "SOURCE_IO_BT", s, s1, uid) && genericsensorframe.ready() == null)
            {
               MyLog.e(TAG, "type is null ");
            }
         }
         catch (Exception e)
         {
            MyLog.e(TAG, (new StringBuilder(".parse_byte_frame: ")).append(e).toString());
         }
         return genericsensorframe;
      }
      return genericsensorframe;
   }

   protected final void resetState()
   {
      super.resetState();
      resetSequence();
      setAcceptedKeys(supportedTypes);
      // 0xffffffff appends as "-1", which becomes the key treated as an error answer.
      addErrorKey((new StringBuilder()).append(0xffffffff).toString());
   }

   /**
    * Only frames with code 3 are published; responses to queued commands are not.
    */
   protected final synchronized void processFrame(SensorFrame frame)
   {
      String s = frame.getFrameCode();
      String s1 = (new StringBuilder()).append(Utils.byte_to_unsign_int((byte) 3)).toString();
      if (s1.equals(s))
      {
         super.processFrame(frame);
      }
   }

   public final void onConnected()
   {
      MyLog.i(TAG, (new StringBuilder("queue GET STATUS cmde: ")).append(1).toString());
      // The status request is queued first, so it is sent at once and the time request waits for
      // its answer.
      sendCommand(buildFrame(new byte[4], (byte) 1), (new StringBuilder()).append(1).toString());
      MyLog.i(TAG, (new StringBuilder("queue now SET TIME mde: ")).append(2).toString());
      // Three header bytes, the date text, and a final CRC byte must fit in 16 bytes.
      byte[] buffer = new byte[16];
      byte[] buffer2 = Utils.atmotag_date(System.currentTimeMillis()).getBytes();
      System.arraycopy(buffer2, 0, buffer, 3, buffer2.length);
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
      // "-1" is accepted so that error answers reach the request matching in handleResponse.
      supportedTypes.add((new StringBuilder()).append(-1).toString());
   }
}
