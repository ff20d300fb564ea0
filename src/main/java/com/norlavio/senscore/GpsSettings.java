/*
 * Singleton holding two GPS switches, phone GPS and pod GPS, which are saved to and read back from
 * Configuration. The phone switch drives TrackingService: setGps starts the service when the
 * switch is on, and load starts or stops the service to match the stored value.
 */
package com.norlavio.senscore;

import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.map.TrackingService;

public final class GpsSettings {
	private static final GpsSettings instance = new GpsSettings();
	
	boolean phoneGps = true;
	boolean sensPodGps = true;
	
	private GpsSettings() { }
	
	public static GpsSettings getInstance() { return instance; }

	public final boolean setGps(boolean phoneGps, boolean sensPodGps) {
		this.phoneGps = phoneGps;
		Configuration.instance().setValue("PREFS_KEY_BOOL_PHONE_GPS", Boolean.valueOf(this.phoneGps));
		this.sensPodGps = sensPodGps;
		Configuration.instance().setValue("PREFS_KEY_BOOL_SENSPOD_GPS", Boolean.valueOf(this.sensPodGps));
		
		if (this.phoneGps) {
			// launch the GPS service
			SenseApi.instance().start_stop_service(TrackingService.class, this.phoneGps);
		}
		
		// Turning phone GPS off stops tracking through the running service's instance, if there is
		// one, but does not stop the service itself.
		if (!this.phoneGps && TrackingService.getInstance() != null) {
			TrackingService.getInstance().stopTracking();
		}
		return this.phoneGps;

	}

	public final boolean isSensPodGps() { return sensPodGps; }
	
	public final boolean isPhoneGps() { return phoneGps; }
	
	public final boolean load() {
		phoneGps = true;
		sensPodGps = true;

		// Stored values win; when none is stored, phone GPS is false and pod GPS true, replacing
		// the values assigned just above.
		phoneGps = Configuration.instance().getBooleanOrStore("PREFS_KEY_BOOL_PHONE_GPS", false);
		sensPodGps = Configuration.instance().getBooleanOrStore("PREFS_KEY_BOOL_SENSPOD_GPS", true);
		
		SenseApi.instance().start_stop_service(TrackingService.class, phoneGps);
		
		return false;
	}

}
