/*
 * Runs an Android service that requests GPS fixes and feeds them, through a LocationRelay, into a
 * LocationFix that the GpsController worker consumes. A GpsStatus records whether GPS is
 * delivering and is broadcast locally on each change. onCreate must run first, because it
 * publishes the static instance and builds the context, state, consumer, broadcast manager and
 * listener that later calls read. Each start request registers for updates and starts the worker;
 * stopTracking unregisters, shuts the worker down and stops the service.
 */
package com.norlavio.senscore.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.norlavio.senscore.ImyLocalBroadcastManager;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.GeocodingThread;
import com.norlavio.senscore.util.GpsController;
import com.norlavio.senscore.util.GpsStatus;
import com.norlavio.senscore.util.LocationFix;

public class TrackingService extends Service
{
   /**
    * Set in onCreate and null before it; stopTracking reads the context through it.
    */
   private static TrackingService instance;

   private LocationManager locationManager;
   private LocationListener locationListener;
   protected Context context;
   private ImyLocalBroadcastManager broadcastManager;

   GpsStatus state;
   GeocodingThread consumer;
   int mode;
   /**
    * These are static, so they outlive one service object within the process, and gpsWasEnabled
    * keeps only the provider state seen on the very first start.
    */
   static boolean firstStart = true;
   static boolean gpsWasEnabled;
   LocationFix locationData;

   public TrackingService()
   {
      mode = 1;
      locationData = new LocationFix();
   }

   public static TrackingService getInstance()
   {
      return instance;
   }

   private void startGpsUpdates()
   {
      try
      {
         locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
         // A minimum time of zero and a minimum distance of zero ask for every fix the provider
         // produces.
         locationManager.requestLocationUpdates("gps", 0L, 0.0F, locationListener);
         if (firstStart)
         {
            gpsWasEnabled = locationManager.isProviderEnabled("gps");
            firstStart = false;
         }
         // With the GPS provider off, the system location settings screen is opened for the user
         // while the updates stay registered.
         if (!locationManager.isProviderEnabled("gps"))
         {
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            // Required when starting an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
         }
         GpsController.startWorker();
         MyLog.i("TrackingService", "init GPS done");
      }
      catch (Exception e)
      {
         // A failure anywhere above, such as a SecurityException when location permission is
         // missing, is logged and skips the remaining steps, including starting the worker.
         MyLog.e("TrackingService", "Init GPS failure: " + e.toString());
      }
   }

   public final GpsStatus getState()
   {
      return state;
   }

   public final void clearState()
   {
      state.markStopped();
   }

   protected final void broadcastGpsState()
   {
      // When the state is not running, the shared fix is marked stopped as well, so its status
      // matches the service state.
      if (!state.isRunning())
      {
         locationData.status.markStopped();
      }
      Intent intent = new Intent("ACTION_GPS_PHONE_STATE_UPDATE");
      intent.putExtra("KEY_GPS_PHONE_STATE", state.getState());
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Removes the location listener and shuts down the worker, then opens location settings if the
    * GPS state differs from the one at first start, and always returns true.
    */
   public final boolean stopTracking()
   {
      boolean gpsEnabled;
      gpsEnabled = ((LocationManager) instance.context.getSystemService(LOCATION_SERVICE)).isProviderEnabled("gps");
      // locationManager is still null if startGpsUpdates never ran.
      if (locationManager != null)
      {
         locationManager.removeUpdates(locationListener);
      }
      GpsController.shutdown();
      // the GPS state differs from the one seen at the first start
      if (gpsWasEnabled != gpsEnabled)
      {
         // The location settings are opened for the user to set GPS back.
         Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(intent);
      }
      stopSelf();
      return true;
   }

   public IBinder onBind(Intent intent)
   {
      return null;
   }

   public void onCreate()
   {
      super.onCreate();
      instance = this;
      context = SenseApi.instance().getContext();

      state = new GpsStatus();
      consumer = GpsController.getWorker();
      broadcastManager = MyLocalBroadcastManager.getInstance(context);

      // Built last because its callbacks read state, consumer and the broadcast manager.
      locationListener = new LocationRelay(this);
   }

   public void onStart(Intent intent, int startId)
   {
      startGpsUpdates();
   }

   public int onStartCommand(final Intent intent, int flags, int startId)
   {
      startGpsUpdates();
      // START_STICKY lets the system recreate the service after its process is killed; that calls
      // this method again and re-registers for updates.
      return START_STICKY;
   }
}
