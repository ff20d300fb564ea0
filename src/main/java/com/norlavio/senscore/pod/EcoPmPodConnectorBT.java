/*
 * For frames whose code matches byte 5, turns the per-second readings pm_1_1s and pm_2_1s into
 * 30-reading averages divided by 10 and into peaks that decay between frames. It stores all four
 * figures in the frame and hands the frame to the base class, while other frames go no further.
 * The averaging samples hold a circular buffer, running sum and count, and the peak samples carry
 * the peak value from one frame to the next.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.util.Utils;

public class EcoPmPodConnectorBT extends SensPod2ConnectorBT
{
   EcoPmSample pm1Average;
   EcoPmSample pm2Average;
   EcoPmSample pm1Peak;
   EcoPmSample pm2Peak;
   private final String deviceName = "EcoPmPodConnectorBT";
   private static final int windowSize = 30;// average window size

   public EcoPmPodConnectorBT(IpodUID uid)
   {
      super(uid);
      pm1Average = new EcoPmSample(this);
         pm1Average.samples = new float[windowSize];
      pm1Average.nextSlot = 0;
      pm1Average.sum = 0.0F;
      pm1Average.count = 0;
      pm1Average.name = "pm_1_1s";
      pm1Average.resultKey = "pm_1_30s";
      pm1Average.resolution = 0.0F;
      pm2Average = new EcoPmSample(this);
         pm2Average.samples = new float[windowSize];
      pm2Average.nextSlot = 0;
      pm2Average.sum = 0.0F;
      pm2Average.name = "pm_2_1s";
      pm2Average.resultKey = "pm_2_30s";
      pm2Average.resolution = 0.0F;
      pm1Peak = new EcoPmSample(this);
         pm1Peak.name = "pm_1_1s";
         pm1Peak.resultKey = "pm_1_30s_peak";
         pm1Peak.samples = new float[windowSize];
         pm1Peak.nextSlot = 0;
         pm1Peak.sum = 0.0F;
         pm1Peak.peak = 0.0F;
         pm1Peak.scale = 0.0F;
         pm1Peak.count = 0;
         pm1Peak.resolution = 0.0F;
      pm2Peak = new EcoPmSample(this);
         pm2Peak.name = "pm_2_1s";
         pm2Peak.resultKey = "pm_2_30s_peak";
         pm2Peak.samples = new float[windowSize];
         pm2Peak.nextSlot = 0;
         pm2Peak.sum = 0.0F;
         pm2Peak.peak = 0.0F;
         pm2Peak.scale = 0.0F;
         pm2Peak.count = 0;
         pm2Peak.resolution = 0.0F;
   }

   /**
    * The count is capped at the window size.
    */
   private static float computeAverage(SensorFrame frame, EcoPmSample sample)
   {
      float ret = Float.NaN;
      String text = frame.getValue(sample.name);
      if(text != null && text.length() != 0)
      {
         // A non-numeric value throws NumberFormatException out of processFrame; an absent or
         // empty value returns NaN and writes nothing.
         float reading = Float.parseFloat(text);
         // The reading leaving the window is removed before its slot is overwritten; before 30
         // samples that slot still holds its initial 0.
         sample.sum -= sample.samples[sample.nextSlot];
         sample.samples[sample.nextSlot++] = reading;
         // After the 30th reading the index returns to 0, which is the oldest slot.
         sample.nextSlot = sample.nextSlot % windowSize;
         sample.sum +=reading;
         if(sample.count < windowSize) sample.count++;
         // For example, a window holding 40, 60 and 80 has sum 180 and count 3, so the average is
         // 180 / 3 / 10 = 6.
         ret = sample.sum / sample.count / 10F;
         frame.putValue(sample.resultKey, String.valueOf(ret));
      }
      return ret;
   }

   /**
    * The peak decays 2% per frame and is raised by a higher, non-NaN average.
    */
   private static void updatePeak(SensorFrame frame, EcoPmSample sample, float average)
   {
      sample.peak *= 0.98F;
      if(!Float.isNaN(average) && average > sample.peak)
      {
         sample.peak = average;
      }
      // The peak is written even when the average was NaN.
      frame.putValue(sample.resultKey, String.valueOf(sample.peak));
   }

   /**
    * The method is synchronized, so the four sample objects are updated by one frame at a time.
    */
   protected final synchronized void processFrame(SensorFrame frame)
   {
      String s = frame.getFrameCode();
      
      String s1 = (new StringBuilder()).append(Utils.byte_to_unsign_int((byte) 5)).toString();
      if(s1.equals(s))
      {
         // pm1Peak and pm2Peak receive the averages just returned, so each peak tracks a
         // 30-reading average rather than a raw reading.
         float pm1_30s = computeAverage(frame, pm1Average);
         updatePeak(frame, pm1Peak, pm1_30s);
         float pm2_30s = computeAverage(frame, pm2Average);
         updatePeak(frame, pm2Peak, pm2_30s);
            super.processFrame(frame);
      };
   }
}
