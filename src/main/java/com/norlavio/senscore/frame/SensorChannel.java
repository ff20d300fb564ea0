/*
 * Stores the latest reading of one sensor channel, along with its display attributes and an
 * optional series of parsed numeric values. A static table builds one template per sensor name,
 * holding its numeric flag, unit, range and hardware, and maps frame keys to those names. Each
 * public instance copies its template's attributes, or registers a blank template for an unknown
 * id. Writers call setValue and readers use test_and_reset_value_set, with both guarded by the
 * per-instance lock, so each new value is noticed once.
 */
package com.norlavio.senscore.frame;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SensorChannel implements Isensor2 {

	private String sensorId;
	private boolean storeNormalisedSeries = true;
	private boolean reserved = true;
	protected boolean valueSet;
	protected int decimal;
	protected Object lock;
	protected ImageView icon;
	protected long timestamp;
	protected Float floatValue;
	protected Float factor;
	protected String stringValue;
	protected boolean numeric;
	protected String unit;
	protected String epoch;
	protected String range;
	protected String hardware;
	protected String description;
    private ArrayList normalisedSeries;
	protected SensorChannel template;

    /**
     * The keys of the first group are a command and a field joined by "*", which is the form
     * translateName builds for its lookup. Where a range is given, it holds two bounds separated
     * by a space.
     */
    static String[] sensorTable = {
		// entries of six: frame key, sensor name, numeric flag, unit, range, hardware
		"Hum*H", "humint", "1", "%", "", "",
		"Hum*T", "tempint", "1", "°C", "", "",
		"Batt*V", "batt", "0", "V", "3.30 4.70", "",
		"RTC*Date", "date", "0", "", "", "",
		"RTC*Time", "time", "0", "", "", "",
		"Noise*dB", "noise", "1", "dB", "", "",
		"NOx*V", "nox", "1", "V", "", "",
		"COx*V", "cox", "1", "V", "", "",
		"O3*V", "o3", "1", "V", "", "",
		"UV*V", "uv", "1", "V", "", "",
		"CO2*ppm", "co2", "1", "ppm", "", "",
		"Rad5*cp", "rad5", "1", "cp", "", "",
		"Rad60*cpm", "rad60", "1", "cpm", "", "",
		"uSv*usv/h", "usv", "1", "\u00b5Sv/h", "", "",

		"1", "tempext", "1", "°C", "-20 65", "Sensirion SHT10",
		"2", "humext", "1", "%", "5 95", "Sensirion SHT10",
		"3", "lum", "1", "lux", "10 220K", "TSL 45313",
		"4", "voc", "1", "ppm", "400 5000", "Applied Sensor, equivalent iAQ Engine",
		"5", "noisea", "1", "dBA", "25 100", "ADMP 404",
		"6", "rf", "1", "dBm", "+50 -10", "LT5534",
		"7", "uvi", "1", "indice", "1 15", "Reyax UV A and UV B",
		"8", "pres", "1", "hPa", "950 1100", "Freescale MPL115A2",
		"Hum", "hum", "1", "%", "", "",
	};

	/**
	 * Must equal the number of columns per entry, or the static loop below reads fields from the
	 * wrong entries.
	 */
	static int stride = 6;

	/**
	 * Maps a frame key to a sensor name; translateName is its only reader.
	 */
	static Map keyToName = new HashMap();
	/**
	 * Maps a sensor name to its template instance; the public constructor also adds blank
	 * templates here for ids not in the table.
	 */
	static Map sensorsByName = new HashMap();

	// boucle d'initialisation
	static {
		for (int i = 0; i < sensorTable.length; i += stride) {
			String sensorName;
			sensorName = sensorTable[i + 1];
			keyToName.put(sensorTable[i], sensorName);
			boolean numeric = "1".equals(sensorTable[i + 2]);
			// Uses the private constructor so the entry is itself a template and does not look up
			// or register another template.
			SensorChannel sensor = new SensorChannel(sensorName, (byte) 0);
			sensorsByName.put(sensorName, sensor);
			sensor.numeric = numeric;
			sensor.unit = sensorTable[i + 3];
			sensor.range = sensorTable[i + 4];
			sensor.hardware = sensorTable[i + 5];
		}
	}

	// Constructors
	public SensorChannel(String sensorId) {
		this.sensorId = sensorId;
		init(false);
	}

	/**
	 * The byte parameter only selects this overload; init(true) skips all template handling.
	 */
	private SensorChannel(String sensorId, byte hack) {
		this.sensorId = sensorId;
		init(true);
	}

	/**
	 * Renames only for "$PSEN" frames whose command*name key is in the table, for example
	 * ("$PSEN", "Hum", "T") returns "tempint"; any other input returns name unchanged.
	 */
	public static String translateName(String frameType, String commandName, String name) {
		if (frameType != null && "$PSEN".equals(frameType)) {
			String title = (String) keyToName.get(commandName + "*" + name);
			if (title != null) {
				name = title;
			}
		}
		return name;
	}

	/**
	 * The dummy flag true is used only for templates. For a normal channel, a missing template is
	 * created and registered, so later channels with the same id share it. Otherwise the
	 * template's attributes are copied, but its value, factor and epoch are not.
	 */
	private void init(boolean dummy) {
		valueSet = false;
		numeric = false;
		stringValue = "--";
		floatValue = (float) 0;
		factor = (float) 1;
		unit = "";
		epoch = "";
		range = "";
		hardware = "";
		description = "";
		lock = new Object();
		if (!dummy) {
			this.template = (SensorChannel) sensorsByName.get(this.sensorId);
			if (this.template == null) {
				this.template = new SensorChannel(this.sensorId, (byte) 0);
				sensorsByName.put(this.sensorId, this.template);
			} else {
				numeric = this.template.numeric;
				decimal = this.template.decimal;
				unit = this.template.unit;
				icon = this.template.icon;
				range = this.template.range;
				hardware = this.template.hardware;
				description = this.template.description;
			}
		}
	}

	public final void setDefaultDecimal() {
		decimal = 2;
	}


	public final void setTimestamp(long timestampInMillis) {
		timestamp = timestampInMillis;
	}

	/**
	 * valueSet is set even when parsing fails. In that case floatValue becomes 0 and nothing is
	 * appended, so "21.5" adds 21.5 to the series while "--" adds nothing.
	 */
	public final void setValue(String value) {
		synchronized(lock) {
			stringValue = value;
			valueSet = true;
			try {
				floatValue = new Float(value);
				if (storeNormalisedSeries) {
					if (normalisedSeries == null) {
						normalisedSeries = new ArrayList();
					}
					normalisedSeries.add(floatValue);
				}
			} catch (Exception e) {
				floatValue = (float) 0;
			}
		}
	}

	public final void setEpoch(String epoch) {
		this.epoch = epoch;
	}

	/**
	 * Empties the list but keeps the same list object; before the first stored number there is no
	 * list to clear.
	 */
	@Override
	public final void clear_brute_normalised_serie() {
		synchronized(lock) {
			if (normalisedSeries != null) normalisedSeries.clear();
		}
	}

	@Override
	public final Float get_brute_normalised_float_value() {
		return floatValue;
	}

	/**
	 * Returns the live list rather than a copy, so later setValue calls show up in it; the result
	 * is null until a number has been stored.
	 */
	@Override
	public final ArrayList get_brute_normalised_serie() {
		synchronized(lock) {
			return normalisedSeries;
		}
	}

	/**
	 * Copies the list under the lock so the snapshot cannot change while it is taken; it needs at
	 * least one stored numeric value first.
	 */
	@Override
	public final Float[] get_brute_normalised_serie_array() {
		synchronized(lock) {
			return (Float[]) normalisedSeries.toArray(new Float[0]);
		}
	}

	@Override
	public final String get_brute_normalised_string_value() {
		return stringValue;
	}

	@Override
	public final int get_decimal() {
		return decimal;
	}

	@Override
	public final String get_epoch() {
		return epoch;
	}

	@Override
	public final Float get_factor() {
		return factor;
	}

	@Override
	public final String get_hardware() {
		return hardware;
	}

	@Override
	public final String get_range() {
		return range;
	}

	@Override
	public final long get_timestamp() {
		return timestamp;
	}

	@Override
	public final String get_unit() {
		return unit;
	}

	/**
	 * Stops later values from being appended, but keeps the values already stored.
	 */
	@Override
	public final void reset_store_brute_normalised_serie() {
		storeNormalisedSeries = false;
	}

	@Override
	public final void reset_value_set() {
		synchronized(lock) {
			valueSet = false;
		}
	}

	@Override
	public final String sensor_id() {
		return sensorId;
	}

	@Override
	public final void set_factor(Float factor) {
		this.factor = factor;
	}

	@Override
	public final void set_store_brute_normalised_serie() {
		storeNormalisedSeries = true;
	}

	@Override
	public final void set_unit(String unit) {
		this.unit = unit;
	}

	/**
	 * Reads and clears the flag under the lock as one step, so one setValue makes at most one call
	 * return true.
	 */
	@Override
	public final boolean test_and_reset_value_set() {
		boolean result = false;
		synchronized(lock) {
			if (valueSet) {
				valueSet = false;
				result = true;
			}
		}
		return result;
	}

}
