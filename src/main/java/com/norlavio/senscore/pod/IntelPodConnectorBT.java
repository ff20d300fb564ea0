/*
 * Parses byte frames from a Bluetooth pod into IntelPodFrame objects, with each line ended by
 * Constant.INTEL_FRAME_EOF. Reset and connect behaviour is left unchanged from the base class.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.IntelPodFrame;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;

public class IntelPodConnectorBT extends SensPodConnectorBT
{
   public IntelPodConnectorBT(IpodUID uid)
   {
      super(uid);
      // The single-byte terminator is set after the base constructor has run.
      lineTerminator = new byte[1];
      lineTerminator[0] = Constant.INTEL_FRAME_EOF;
      TAG = "IntelPodConnectorBT";
   }

   protected final SensorFrame parseFrame(byte frame[], String sensorEpoch, String recvEpoch)
   {
      SensorFrame sensorframe = null;
      // Frames shorter than 5 bytes return null.
      if (frame.length < 5)
      {
         return sensorframe;
      }
      sensorframe = null;
      try
      {
         sensorframe = new IntelPodFrame(intelPodName, intelPodVersion);
         // A parse failure still returns the constructed frame; only an exception from the
         // constructor leaves null.
         boolean parsed = sensorframe.parseFrame(frame, androidLinkName, getPodName(), getUid().get_address_part(),
                 "SOURCE_IO_BT", sensorEpoch, recvEpoch, uid);
         if (parsed && sensorframe.getType() == null)
         {
            MyLog.e(TAG, "type is null ");
         }
      }
      catch (Exception exception)
      {
         MyLog.e(TAG, (new StringBuilder(".parse_byte_frame: ")).append(exception).toString());
      }
      return sensorframe;
   }

   protected final void resetState()
   {
      super.resetState();
   }

   public final void onConnected()
   {
      super.onConnected();
   }

   private String TAG;
}
