package com.norlavio.senscore.pod;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.IntelPodFrame;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;

/**
 * Connector for binary frames ended by byte -88 and parsed into an IntelPodFrame.
 */
public class IntelPodConnectorBT extends SensPodConnectorBT
{
   public IntelPodConnectorBT(IpodUID uid)
   {
      super(uid);
      lineTerminator = new byte[1];
      lineTerminator[0] = Constant.INTEL_FRAME_EOF;
      TAG = "IntelPodConnectorBT";
   }

   protected final SensorFrame parseFrame(byte aBuffer[], String s, String s1)
   {
      SensorFrame sensorframe = null;
      // Buffers shorter than 5 bytes yield null.
      if (aBuffer.length < 5)
      {
         return sensorframe;
      }
      sensorframe = null;
      try
      {
         sensorframe = new IntelPodFrame(intelPodName, intelPodVersion);
         boolean flag1 = sensorframe.parseFrame(aBuffer, androidLinkName, getPodName(), getUid().get_address_part(),
                 "SOURCE_IO_BT", s, s1, uid);
         if (flag1 && sensorframe.ready() == null)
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
