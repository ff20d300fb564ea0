package com.norlavio.senscore.map;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.norlavio.senscore.log.MyLog;

/**
 * Listener that writes provider events into the owning service's state and forwards fixes to its
 * worker.
 */
final class LocationRelay implements LocationListener
{
   final TrackingService service;

   LocationRelay(TrackingService srv)
   {
      service = srv;
   }

   public final void onLocationChanged(Location location)
   {
      try
      {
         service.state.markOperational();
         service.locationData.latitude = location.getLatitude();
         service.locationData.longitude = location.getLongitude();
         service.locationData.status.markOperational();
         // The shared fix object is enqueued, not a copy, so a later fix can overwrite values
         // still waiting in the queue.
         service.consumer.enqueue(service.locationData);
      }
      catch (Exception e)
      {
         MyLog.e("TrackingService.LocationListener", e.toString());
      }
   }

   public final void onProviderDisabled(String s)
   {
      service.state.markStopped();
      service.broadcastGpsState();
   }

   public final void onProviderEnabled(String s)
   {
      service.state.markOperational();
      service.broadcastGpsState();
   }

   /**
    * Status 0 is OUT_OF_SERVICE, 1 TEMPORARILY_UNAVAILABLE (ignored) and 2 AVAILABLE.
    */
   public final void onStatusChanged(String s, int i, Bundle bundle)
   {
      switch (i)
      {
         default:
            break;

         case 0:
            service.state.markStopped();
            service.broadcastGpsState();
            break;

         case 1:
            break;

         case 2:
            service.state.markOperational();
            service.broadcastGpsState();
            break;
      }
   }
}
