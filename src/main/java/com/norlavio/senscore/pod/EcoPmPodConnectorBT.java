package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.util.Utils;

/**
 * Same averaging and peak logic as the AtmoTrack connector, with other field names.
 */
public class EcoPmPodConnectorBT extends SensPod2ConnectorBT
{
   PodSession pm1Average;
   PodSession pm2Average;
   PodSession pm1Peak;
   PodSession pm2Peak;
   private final String deviceName = "EcoPmPodConnectorBT";
   /**
    * Unused; the literal 30 is written directly.
    */
   private final int windowSize = 30;// average window size

   public EcoPmPodConnectorBT(IpodUID uid)
   {
      super(uid);
      pm1Average = new PodSession(this);
         pm1Average.calibration = new float[30];
      pm1Average.bitCount = 0;
      pm1Average.offset = 0.0F;
      pm1Average.sampleCount = 0;
      pm1Average.name = "pm_1_1s";
      pm1Average.address = "pm_1_30s";
      pm1Average.resolution = 0.0F;
      pm2Average = new PodSession(this);
         pm2Average.calibration = new float[30];
      pm2Average.bitCount = 0;
      pm2Average.offset = 0.0F;
      pm2Average.name = "pm_2_1s";
      pm2Average.address = "pm_2_30s";
      pm2Average.resolution = 0.0F;
      pm1Peak = new PodSession(this);
         pm1Peak.name = "pm_1_1s";
         pm1Peak.address = "pm_1_30s_peak";
         pm1Peak.calibration = new float[30];
         pm1Peak.bitCount = 0;
         pm1Peak.offset = 0.0F;
         pm1Peak.minimum = 0.0F;
         pm1Peak.scale = 0.0F;
         pm1Peak.sampleCount = 0;
         pm1Peak.resolution = 0.0F;
      pm2Peak = new PodSession(this);
         pm2Peak.name = "pm_2_1s";
         pm2Peak.address = "pm_2_30s_peak";
         pm2Peak.calibration = new float[30];
         pm2Peak.bitCount = 0;
         pm2Peak.offset = 0.0F;
         pm2Peak.minimum = 0.0F;
         pm2Peak.scale = 0.0F;
         pm2Peak.sampleCount = 0;
         pm2Peak.resolution = 0.0F;
   }

   /**
    * offset holds the running sum, sampleCount the number of samples capped at 30, bitCount the
    * ring index.
    */
   private static float computeAverage(SensorFrame frame, PodSession sample)
   {
      float ret = Float.NaN;
      String data4 = frame.getValue(sample.name);
      if(data4 != null && data4.length() != 0)
      {
         float pm1_1s = Float.parseFloat(data4);
         // The reading leaving the window is removed before its slot is overwritten; before 30
         // samples that slot still holds its initial 0.
         sample.offset -= sample.calibration[sample.bitCount];
         sample.calibration[sample.bitCount++] = pm1_1s;
         sample.bitCount = sample.bitCount % 30;
         sample.offset +=pm1_1s;
         if(sample.sampleCount < 30) sample.sampleCount++;
         // Example: sum 300 over 2 samples gives 300 / 2 / 10 = 15.
         ret = sample.offset / sample.sampleCount / 10F;
         frame.putValue(sample.address, String.valueOf(ret));
      }
      return ret;
   }

   /**
    * Peak stored in minimum decays 2% per frame and is raised by a higher, non-NaN average.
    */
   private static void updatePeak(SensorFrame frame, PodSession sample, float pm1_30s)
   {
      sample.minimum *= 0.98F;
      if(!Float.isNaN(pm1_30s) && pm1_30s > sample.minimum)
      {
         sample.minimum = pm1_30s;
      }
      frame.putValue(sample.address, String.valueOf(sample.minimum));
   }

   protected final synchronized void processFrame(SensorFrame frame)
   {
      String s = frame.getFrameCode();
      
      String s1 = (new StringBuilder()).append(Utils.byte_to_unsign_int((byte) 5)).toString();
      if(s1.equals(s))
      {
         // Averages come before peaks because each peak uses the average just computed.
         float pm1_30s = computeAverage(frame, pm1Average);
         updatePeak(frame, pm1Peak, pm1_30s);
         float pm2_30s = computeAverage(frame, pm2Average);
         updatePeak(frame, pm2Peak, pm2_30s);
            super.processFrame(frame);
      };
   }
}
