/*
 * Mutable location record shared between the geocoding thread and GpsController. Coordinates start
 * as NaN and text fields as null. reset restores those values but keeps the status object, which
 * only the constructor creates.
 */
package com.norlavio.senscore.util;

import android.location.Address;

public final class LocationFix{
        
        public Double
        latitude,
        longitude;
        
        public Address
        address;
        
        public String
        label,
        countryName,
        locality;
        
        public GpsStatus
        status;
        
        public LocationFix(){
            reset();
            status = new GpsStatus();
        }
        
        final void reset(){
            latitude = longitude = Double.NaN;
            address = null;
            label = countryName = locality = null;
        }
    }
