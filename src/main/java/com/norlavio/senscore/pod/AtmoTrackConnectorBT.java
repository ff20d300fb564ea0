/*
 * Derives rolling particulate figures from frames whose code matches byte 5. For pm_1_1s and
 * pm_2_1s it keeps a 30-reading running average, divided by 10, and a decaying peak of that
 * average. It writes these into the frame under the result keys and then passes the frame to the
 * base class. Frames with other codes are dropped here, and all sample objects are changed only
 * inside the synchronized processFrame.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.util.Utils;

public class AtmoTrackConnectorBT extends SensPod2ConnectorBT
{
   AtmoTrackSample pm1Average;
   AtmoTrackSample pm2Average;
   AtmoTrackSample pm1Peak;
   AtmoTrackSample pm2Peak;
   private final String deviceName = "AtmoTrackConnectorBT";
   private static final int windowSize = 30;// average window size

   public AtmoTrackConnectorBT(IpodUID uid)
   {
      super(uid);
      pm1Average = new AtmoTrackSample(this);
         pm1Average.samples = new float[windowSize];
      pm1Average.nextSlot = 0;
      pm1Average.sum = 0.0F;
      pm1Average.count = 0;
      pm1Average.label = "pm_1_1s";
      pm1Average.resultKey = "pm_1_30s";
      pm1Average.level = 0.0F;
      pm2Average = new AtmoTrackSample(this);
         pm2Average.samples = new float[windowSize];
      pm2Average.nextSlot = 0;
      pm2Average.sum = 0.0F;
      pm2Average.label = "pm_2_1s";
      pm2Average.resultKey = "pm_2_30s";
      pm2Average.level = 0.0F;
      pm1Peak = new AtmoTrackSample(this);
         pm1Peak.label = "pm_1_1s";
         pm1Peak.resultKey = "pm_1_30s_peak";
         pm1Peak.samples = new float[windowSize];
         pm1Peak.nextSlot = 0;
         pm1Peak.sum = 0.0F;
         pm1Peak.peak = 0.0F;
         pm1Peak.maxValue = 0.0F;
         pm1Peak.count = 0;
         pm1Peak.level = 0.0F;
      pm2Peak = new AtmoTrackSample(this);
         pm2Peak.label = "pm_2_1s";
         pm2Peak.resultKey = "pm_2_30s_peak";
         pm2Peak.samples = new float[windowSize];
         pm2Peak.nextSlot = 0;
         pm2Peak.sum = 0.0F;
         pm2Peak.peak = 0.0F;
         pm2Peak.maxValue = 0.0F;
         pm2Peak.count = 0;
         pm2Peak.level = 0.0F;
   }

   /**
    * The count is capped at the window size.
    */
   private static float computeAverage(SensorFrame frame, AtmoTrackSample sample)
   {
      float ret = Float.NaN;
      String text = frame.getValue(sample.label);
      if(text != null && text.length() != 0)
      {
         // Non-numeric text throws NumberFormatException, which nothing here catches; missing or
         // empty text returns NaN and leaves the window untouched.
         float reading = Float.parseFloat(text);
         // The reading leaving the window is subtracted before its slot is overwritten; until the
         // buffer fills, that slot is still 0 from the array's initial value.
         sample.sum -= sample.samples[sample.nextSlot];
         sample.samples[sample.nextSlot++] = reading;
         // The index wraps to 0 after 30, pointing at the oldest slot, which the next reading replaces.
         sample.nextSlot = sample.nextSlot % windowSize;
         sample.sum +=reading;
         if(sample.count < windowSize) sample.count++;
         // For example, readings 100 and 200 give sum 300 and count 2, so the result is 300 / 2 /
         // 10 = 15; from the 30th reading on, the divisor stays 30.
         ret = sample.sum / sample.count / 10F;
         frame.putValue(sample.resultKey, String.valueOf(ret));
      }
      return ret;
   }

   private static void updatePeak(SensorFrame frame, AtmoTrackSample sample, float average)
   {
      // Each call decays the peak by 2%, so a peak of 50 meeting a NaN or lower average becomes 49
      // and is still written.
      sample.peak *= 0.98F;
      if(!Float.isNaN(average) && average > sample.peak)
      {
         sample.peak = average;
      }
      frame.putValue(sample.resultKey, String.valueOf(sample.peak));
   }

   protected final synchronized void processFrame(SensorFrame frame)
   {
      String s = frame.getFrameCode();
      
      String s1 = (new StringBuilder()).append(Utils.byte_to_unsign_int((byte) 5)).toString();
      if(s1.equals(s))
      {
         // Each peak follows the average just computed from the same frame, and a NaN average only
         // decays it.
         float pm1_30s = computeAverage(frame, pm1Average);
         updatePeak(frame, pm1Peak, pm1_30s);
         float pm2_30s = computeAverage(frame, pm2Average);
         updatePeak(frame, pm2Peak, pm2_30s);
            super.processFrame(frame);
      };
   }
}
