package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.util.Utils;

/**
 * Adds 30-sample running averages and decaying peaks of two particle readings to frames of code 5.
 */
public class AtmoTrackConnectorBT extends SensPod2ConnectorBT
{
   AtmoTrackSample pm1Average;
   AtmoTrackSample pm2Average;
   AtmoTrackSample pm1Peak;
   AtmoTrackSample pm2Peak;
   private final String deviceName = "AtmoTrackConnectorBT";
   /**
    * Unused; the code writes the literal 30 directly.
    */
   private final int windowSize = 30;// average window size

   public AtmoTrackConnectorBT(IpodUID uid)
   {
      super(uid);
      pm1Average = new AtmoTrackSample(this);
         pm1Average.samples = new float[30];
      pm1Average.sampleCount = 0;
      pm1Average.minValue = 0.0F;
      pm1Average.errorCode = 0;
      pm1Average.label = "pm_1_1s";
      pm1Average.unit = "pm_1_30s";
      pm1Average.level = 0.0F;
      pm2Average = new AtmoTrackSample(this);
         pm2Average.samples = new float[30];
      pm2Average.sampleCount = 0;
      pm2Average.minValue = 0.0F;
      pm2Average.label = "pm_2_1s";
      pm2Average.unit = "pm_2_30s";
      pm2Average.level = 0.0F;
      pm1Peak = new AtmoTrackSample(this);
         pm1Peak.label = "pm_1_1s";
         pm1Peak.unit = "pm_1_30s_peak";
         pm1Peak.samples = new float[30];
         pm1Peak.sampleCount = 0;
         pm1Peak.minValue = 0.0F;
         pm1Peak.meanValue = 0.0F;
         pm1Peak.maxValue = 0.0F;
         pm1Peak.errorCode = 0;
         pm1Peak.level = 0.0F;
      pm2Peak = new AtmoTrackSample(this);
         pm2Peak.label = "pm_2_1s";
         pm2Peak.unit = "pm_2_30s_peak";
         pm2Peak.samples = new float[30];
         pm2Peak.sampleCount = 0;
         pm2Peak.minValue = 0.0F;
         pm2Peak.meanValue = 0.0F;
         pm2Peak.maxValue = 0.0F;
         pm2Peak.errorCode = 0;
         pm2Peak.level = 0.0F;
   }

   /**
    * In this method, minValue holds the running sum and errorCode the sample count, capped at 30.
    */
   private static float computeAverage(SensorFrame frame, AtmoTrackSample sample)
   {
      float ret = Float.NaN;
      String data4 = frame.getValue(sample.label);
      if(data4 != null && data4.length() != 0)
      {
         float pm1_1s = Float.parseFloat(data4);
         // The reading leaving the window is subtracted before its slot is overwritten; until the
         // buffer fills, that slot is still 0 from the array's initial value.
         sample.minValue -= sample.samples[sample.sampleCount];
         sample.samples[sample.sampleCount++] = pm1_1s;
         // The index wraps to 0 after 30, pointing at the oldest slot, which the next reading replaces.
         sample.sampleCount = sample.sampleCount % 30;
         sample.minValue +=pm1_1s;
         if(sample.errorCode < 30) sample.errorCode++;
         // Example: readings 100 and 200 give sum 300, count 2, and result 300 / 2 / 10 = 15.
         ret = sample.minValue / sample.errorCode / 10F;
         frame.putValue(sample.unit, String.valueOf(ret));
      }
      return ret;
   }

   /**
    * The peak decays by 2% per frame and jumps up to any higher average; NaN only decays.
    */
   private static void updatePeak(SensorFrame frame, AtmoTrackSample sample, float pm1_30s)
   {
      sample.meanValue *= 0.98F;
      if(!Float.isNaN(pm1_30s) && pm1_30s > sample.meanValue)
      {
         sample.meanValue = pm1_30s;
      }
      frame.putValue(sample.unit, String.valueOf(sample.meanValue));
   }

   protected final synchronized void processFrame(SensorFrame frame)
   {
      String s = frame.getFrameCode();
      
      String s1 = (new StringBuilder()).append(Utils.byte_to_unsign_int((byte) 5)).toString();
      if(s1.equals(s))
      {
         // Each average must be computed before its peak, which takes it as input.
         float pm1_30s = computeAverage(frame, pm1Average);
         updatePeak(frame, pm1Peak, pm1_30s);
         float pm2_30s = computeAverage(frame, pm2Average);
         updatePeak(frame, pm2Peak, pm2_30s);
            super.processFrame(frame);
      };
   }
}
