/*
 * Relays Android location callbacks to the TrackingService it is built with. Each fix marks the
 * service state operational, writes latitude and longitude into the service's shared LocationFix
 * and enqueues that fix on the service's consumer. Provider enable, disable and status events
 * change the state and broadcast it.
 */
package com.norlavio.senscore.map;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.norlavio.senscore.log.MyLog;

final class LocationRelay implements LocationListener
{
   final TrackingService service;

   LocationRelay(TrackingService srv)
   {
      service = srv;
   }

   /**
    * Every fix reuses the one service.locationData object, so each enqueue hands over the same
    * instance carrying new coordinates.
    */
   public final void onLocationChanged(Location location)
   {
      try
      {
         service.state.markOperational();
         service.locationData.latitude = location.getLatitude();
         service.locationData.longitude = location.getLongitude();
         service.locationData.status.markOperational();
         service.consumer.enqueue(service.locationData);
      }
      catch (Exception e)
      {
         // An exception is logged here instead of propagating into the location callback, and that
         // fix is dropped.
         MyLog.e("TrackingService.LocationListener", e.toString());
      }
   }

   public final void onProviderDisabled(String provider)
   {
      service.state.markStopped();
      service.broadcastGpsState();
   }

   public final void onProviderEnabled(String provider)
   {
      service.state.markOperational();
      service.broadcastGpsState();
   }

   /**
    * TEMPORARILY_UNAVAILABLE is ignored.
    */
   public final void onStatusChanged(String provider, int status, Bundle extras)
   {
      switch (status)
      {
         // Status codes other than the three listed land here and change nothing.
         default:
            break;

         case LocationProvider.OUT_OF_SERVICE:
            service.state.markStopped();
            service.broadcastGpsState();
            break;

         case LocationProvider.TEMPORARILY_UNAVAILABLE:
            break;

         case LocationProvider.AVAILABLE:
            service.state.markOperational();
            service.broadcastGpsState();
            break;
      }
   }
}
