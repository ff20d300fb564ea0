/*
 * Parses text frames from a Bluetooth pod into DylosFrame objects and re-reads the link identifier
 * from Configuration on every frame. resetState raises the base timeout to 61000, and connection
 * handling is left to the base class.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.frame.DylosFrame;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;

public class DylosPodConnectorBT extends SensPodConnectorBT
{
   public DylosPodConnectorBT(IpodUID uid)
   {
      super(uid);
      TAG = "DylosPodConnectorBT";
   }

   protected final SensorFrame parseFrame(byte frame[], String sensorEpoch, String recvEpoch)
   {
      SensorFrame sensorframe = null;
      // Frames shorter than 5 bytes yield null without parsing.
      if (frame.length < 5)
      {
         return sensorframe;
      }
      sensorframe = null;
      try
      {
         // The bytes are decoded with the platform default charset.
         String text = new String(frame);
         // The stored link id is read again for each frame, with the current androidLinkName
         // passed as the default.
         androidLinkName = Configuration.instance().getString("PREFS_KEY_STR_SENSLINK_ID", androidLinkName);
         sensorframe = new DylosFrame(dylosPodName, intelPodVersion);
         boolean parsed = sensorframe.parseFrame(text, androidLinkName, getPodName(), getUid().get_address_part(),
                 "SOURCE_IO_BT", sensorEpoch, recvEpoch);
         if (parsed && sensorframe.getType() == null)
         {
            MyLog.e(TAG, "type is null ");
         }
      }
      catch (Exception exception)
      {
         MyLog.e(TAG, (new StringBuilder(".parse_byte_frame: ")).append(exception).toString());
      }
      // A frame whose parse failed, or threw after construction, is still returned.
      return sensorframe;
   }

   protected final void resetState()
   {
      super.resetState();
      timeout = 61000L;
   }

   public final void onConnected()
   {
      super.onConnected();
   }

   private String TAG;
}
