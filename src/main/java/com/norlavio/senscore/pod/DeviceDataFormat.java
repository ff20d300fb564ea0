/*
 * Loads a JSON field layout for a pod data frame and uses it both to decode received frames and to
 * build outgoing ones. The constructor parses the config into a name-ordered map of
 * FieldDescriptor objects plus an index keyed by bitmap position. parseFrame reads a
 * variable-length presence bitmap (7 field bits per byte, high bit meaning another byte follows),
 * then walks the set positions in ascending order, reading byteCount bytes for each. The two
 * builders do the reverse: they collect field bytes keyed by bitmap position, then write prefix,
 * trimmed bitmap, field data, the trailing count bytes and a CRC16.
 */
package com.norlavio.senscore.pod;

import android.location.Location;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.FormulaInterpreter;
import com.norlavio.senscore.util.GpsController;
import com.norlavio.senscore.util.LocationFix;
import com.norlavio.senscore.util.Utils;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Defines the ECO-PM pod data frame format used for communication
 *
 */
public class DeviceDataFormat {
	
	/** when set, parseFrame decodes the built-in test frame instead of the received one */
	public static boolean useTemplate = false;
	/**
	 * Test frame decoded by parseFrame when useTemplate is set; it replaces only the buffer, so
	 * the caller's iStart still applies.
	 */
	static byte[] template = new byte[]{0,0,0,'0','1','2','3','4','5', 31,0x05,(byte) 0xFD,0x03,'1','4','0','4','0','8','0','9','5','6','2','8',112,(byte) 0xA0,0x5A,(byte) 0xA0,0x03,(byte) 0xE6,0x00,0x26,0x00,0x00,0x00,0x00,(byte) 0xC0,0x0D,0x00,0x63,(byte) 0xAB};

	/** field name -> field descriptor */
    TreeMap entries;
    
    /** bit field position -> field descriptor */
    HashMap entriesByBitmap;
	/**
	 * Sum of byteCount over all entries, i.e. the data size when every field is present; stays 0
	 * when the config is missing or rejected.
	 */
	int frameLength;
	
	/**
	 * A null or empty config leaves the format unloaded (entries null, frameLength 0) rather than
	 * throwing.
	 */
	public DeviceDataFormat(String jsonDataString)
	{
		entries = null;
		entriesByBitmap = null;
		frameLength = 0;
		if(jsonDataString != null && jsonDataString.length() != 0) {
			entries = parseConfig(jsonDataString);
			if(entries != null)
				frameLength = computeFrameLength();
		}
	}
	
    /**
     * Needs entries to be non-null; for example fields of 2, 2 and 4 bytes give 8.
     */
    private int computeFrameLength() {
		int size = 0;
		for (Iterator iterator = entries.values().iterator(); iterator.hasNext();) {
			FieldDescriptor fdesc = (FieldDescriptor) iterator.next();
			size += fdesc.byteCount;
		}
    	return size;
    }
	
    /**
     * Parses the device config data and builds entries with units and conversion mapping to float values
     */
    private TreeMap parseConfig(String configStr)
    {
    	// Any JSON error, such as a missing "status" or "object" key or a field value that is not
    	// an object, lands in the catch and yields null.
    	try	{
			
			JSONObject json = new JSONObject(configStr);
			String status = json.getString("status");
			// Any status other than "success" returns null at once, without the error log at the
			// end.
			if (status == null || !status.equals("success"))
				return null;
			TreeMap entries = new TreeMap();
		    if (entriesByBitmap == null)
		    	entriesByBitmap = new HashMap();
		    
		    // params
			JSONObject obj = json.getJSONObject("object");
		     Iterator iterator = obj.keys();
			 boolean parseOk = true;
			 while (iterator.hasNext()) {
				 String key = (String) iterator.next();
				 JSONObject fieldObj = obj.getJSONObject(key);
				 FieldDescriptor thisEntry = new FieldDescriptor(this, key, fieldObj);
				 // A descriptor whose attributes failed to parse has a null name; the first such
				 // field stops the loop and the whole config is rejected.
				 parseOk &= (thisEntry.name != null);
				 if (!parseOk) {
					 MyLog.e("DeviceDataFormat", "err");
					 break;
				 }
				 entries.put(key, thisEntry);
				 // Fields without a bitmap attribute keep -1 and are not indexed, so parseFrame
				 // cannot decode them; a later field with the same position replaces the earlier
				 // one in this index.
				 if (thisEntry.bitmap >= 0)
					 entriesByBitmap.put(thisEntry.bitmap, thisEntry);
			}
			 if (parseOk)
				 return entries;
    	} catch (Exception e) {
			MyLog.e("DeviceDataFormat", e.toString());
    		e.printStackTrace();
    	}
		MyLog.e("DeviceDataFormat", "error parsing config data format: " + configStr);
		return null;
    }
    
    /**
     * Returns null both when no config is loaded and when the key is unknown.
     */
    public final FieldDescriptor getEntry(String key)
    {
    	return entries != null ? (FieldDescriptor) entries.get(key) : null;
    }
    
    /**
     * Parses a received data frame to extract values for the fields defined by the loaded config data format
     */
    public final void parseFrame(PodConnector client, byte[] frameBuffer, int iStart, SensorFrame vals)
    {
    	if(useTemplate)
    		frameBuffer = template;
    	
    	// Bit i of this set means field position i is present in the frame.
    	BitSet bitmap = new BitSet(32);
    	int bitOffset = 0;
    	
    	// parse bitmaps: 7 bits per byte, 0x80 marks a following bitmap byte
    	int iCur = iStart;
    	// Example: bytes 0x85 then 0x02 set positions 0 and 2 from the first byte (low seven bits
    	// 0b0000101), then position 8 from the second (bit 1 plus offset 7); 0x02 has no high bit,
    	// so the loop stops with iCur two bytes past iStart.
    	while(true) {
    		if(iCur < 0 || iCur >= frameBuffer.length) {
    			MyLog.e("DeviceDataFormat", "Error parsing bitmaps (frame too short)");
    			vals.hasError = true;
    			return;
    		}
    		byte b = frameBuffer[iCur++];
    		int mask = 0x01;
    		for(int i=0; i<7; i++, mask<<=1)
    			if((b & mask) > 0)
    				bitmap.set(i + bitOffset);
    		bitOffset += 7;
    		// The 32 field positions take at most 5 bitmap bytes (5*7 = 35), so a sixth byte is
    		// refused.
    		if(bitOffset > 35) {
    			// should not be possible !
    			MyLog.e("DeviceDataFormat", "Error parsing bitmaps (too large or ptr error ?) ");
    			vals.hasError = true;
    		    return;
    		}
        	if((b & 0x80) == 0)
        		break;
    	}
    	
    	// Each raw value is put into this map before its formula runs, so a formula can refer to
    	// raw values of fields decoded earlier in the same frame.
    	Map currentVals = client.getFloatValues();
    	
    	// parse data
		for (int fpos = bitmap.nextSetBit(0); fpos >= 0; fpos = bitmap.nextSetBit(fpos+1))
		{
		    // Set bits are visited in ascending position, which fixes the order of fields in the
		    // data section; a set bit with no configured field aborts because its length is
		    // unknown.
		    FieldDescriptor fd = entriesByBitmap != null ? (FieldDescriptor) entriesByBitmap.get(fpos) : null;
		    if(fd == null) {
		    	MyLog.e("DeviceDataFormat", "Unknown field in bitmap: " + fpos);
		    	vals.hasError = true;
		    	return;
		    }
		    int nbBytes = fd.byteCount;
		    // Checked before extraction so a truncated frame sets hasError instead of reading
		    // past the buffer end.
		    if(nbBytes < 0 || nbBytes > frameBuffer.length - iCur) {
		    	MyLog.e("DeviceDataFormat", "Frame too short for field " + fd.name);
		    	vals.hasError = true;
		    	return;
		    }

		    if(SenseApi.debugMode && fd.name.contains("date")) {
		    	MyLog.e("DeviceDataFormat","date");
		    }
		    // parsing
		    if (fd.type.contains("float") || fd.type.contains("byte") || fd.type.contains("short") || fd.type.contains("int") || fd.type.contains("long"))
		    {
			    // Numeric types (any type name containing float, byte, short, int or long) are
			    // read as an nbBytes-long integer; the raw bytes are also kept, which lets
			    // buildFrame copy them back out unchanged.
			    long raw = Utils.extract_long(frameBuffer, iCur, nbBytes);
			    
			    vals.putRawBytes(fd.name, Utils.extract_bytes(frameBuffer, iCur, nbBytes));
			    // value stays the raw integer as a float unless one of the conversions below
			    // applies.
			    Float value = (float) raw;
			    
			    // calibrate
			    if(SenseApi.enabledFlag && fd.converters != null) {
			    	// Compiled path, taken when SenseApi.enabledFlag is set and the field's
			    	// convertFormula compiled to a non-null stack.
			    	currentVals.put(fd.name, value);
			    	if(SenseApi.debugMode)
			    		MyLog.d("DeviceDataFormat", "BRUTE VALUE: " + fd.name + " " + value);
			    	value = FormulaInterpreter.executeCompiled(fd.converters, currentVals);
			    	if(SenseApi.debugMode)
			    		MyLog.d("DeviceDataFormat", "CALIB VALUE: " + fd.name + " " + value);

			    } else if(!SenseApi.enabledFlag && fd.convertFormula != null && fd.convertFormula.length() > 0) {
			    	// Without the flag the formula text is interpreted on every frame; the default
			    	// empty formula skips conversion.
			    	currentVals.put(fd.name, value);
			    	if(SenseApi.debugMode)
			    		MyLog.d("DeviceDataFormat", "BRUTE VALUE: " + fd.name + " " + value);
			    	value = FormulaInterpreter.evaluateFormula(fd.convertFormula, client.getFloatValues());
			    	if(SenseApi.debugMode)
			    		MyLog.d("DeviceDataFormat", "CALIB VALUE: " + fd.name + " " + value);
			    }

			    // A null formula result leaves the field out of vals but does not set hasError.
			    if(value != null && !Float.isNaN(raw) )
			    	vals.putValue(fd.name, String.valueOf(value));
			    else
			    	MyLog.e("DeviceDataFormat", "CALC ERROR " + fd.name);
		    } else if (fd.type.contains("string")) {
		    	// special case: date
		    	if(fd.name.contains("date")) {
			    	// String fields are used only when the name contains "date"; other string
			    	// fields are skipped, though iCur still moves past their bytes.
			    	String d = Utils.atmo_date_to_iso_date(frameBuffer, iCur, nbBytes);
			    	if(d != null)
			    		vals.setDate(d);
			    	else
			    		MyLog.e("DeviceDataFormat", "Unable to parse ASCII string for date");
		    	}
		    } else {
		    	// Unknown types are skipped, and their byteCount still advances iCur so the
		    	// following fields stay aligned.
		    	MyLog.e("DeviceDataFormat", "Unknown type to parse data frame");
		    }
		    
	    	iCur += nbBytes;
		}
		
		// hasError is cleared only after every present field was walked; each early return above
		// leaves it true.
		vals.hasError = false;
    }
    
    /**
     * Packs a position into 8 bytes: latitude digits as a 4-byte big-endian integer with 0x80 in
     * byte 0 for south and 0x40 for status A, then longitude the same way with 0x80 in byte 4 for
     * west. When s is null and GPS is running, s is first built from the latest fix; a null or
     * empty string, or one with fewer than five parts, gives all zeros.
     */
    static private byte[] encodeGps(String s) {
    	byte[] b = new byte[8];
    	if(s==null && GpsController.currentStatus().isRunning()) {
    		LocationFix fix = GpsController.getLatestLocation();
			if(fix.status.isRunning()) {
				String lat;
				
				// FORMAT_MINUTES yields signed "degrees:minutes" text; commas become dots because
				// the decimal separator follows the locale.
				lat = Location.convert(fix.latitude, Location.FORMAT_MINUTES).replace(',', '.');
				boolean ns = true;
		        if (lat.startsWith("+")) {
		            lat = lat.replace('+', ' ');
		            ns = true;
		        } else if (lat.startsWith("-")) {
		            lat = lat.replace('-', ' ');
		            ns = false;
		        }
		        lat = lat.trim();
		        String[] ll = lat.split(":");
		        String prefix= "";
		        // Pads degrees to two digits, e.g. "5" becomes "05".
		        for(int i=ll[0].length(); i<2; i++) {
		        	prefix = prefix + "0";
		        }
		        ll[1] = Utils.decimal_number(Float.parseFloat(ll[1]), 4);
		        if (ll[1].indexOf('.') < 2) ll[1] = "0" + ll[1];   // minutes on 2 digits, e.g. "05.2500"
		        String latitude = Utils.remove_char(prefix + ll[0] + ll[1], ':');
			
		        lat = Location.convert(fix.longitude, Location.FORMAT_MINUTES).replace(',', '.');
        		boolean we = true;
        		if (lat.startsWith("+")) {
		            lat = lat.replace('+', ' ');
		            we = true;
		        } else if (lat.startsWith("-")) {
		            lat = lat.replace('-', ' ');
		            we = false;
		        }
		        lat = lat.trim();
		        ll = lat.split(":");
		        prefix = "";
		        // Longitude degrees pad to three digits, e.g. "7" becomes "007".
		        for(int i=ll[0].length(); i<3; i++) {
		            prefix = prefix + "0";
		        }
		        ll[1] = Utils.decimal_number(Float.parseFloat(ll[1]), 4);
		        if (ll[1].indexOf('.') < 2) ll[1] = "0" + ll[1];
		        String longitude = Utils.remove_char(prefix + ll[0] + ll[1], ':');
		        
		        // Produces the same space-separated "lat N|S lon E|W A|V" layout that the parsing
		        // below expects.
		        s = latitude + (ns?" N ":" S ") + longitude + (we?" E":" W") + (fix.status.isRunning()?" A":" V");
		        
			}
    	}
        
        if(s==null || s.length() == 0)
        	return b;
        
        // string: lat N|S long E|W status(A|V)
		String[] e = s.split("[ *]");
		if(e.length < 5)
			return b;
		int offset = 0;
		// Dots are dropped and the digits read as a decimal integer, e.g. "4830.0000" becomes
		// 48300000, bytes 02 E0 FF E0; with S and A the first byte turns into 0xC2.
		int n = Integer.parseInt(Utils.remove_char(e[0], '.'));
        for (int i=3; i>=0; --i) {
            b[i+offset] = (byte) (n & 0xFF);
            n >>>= 8;
        }
        if(e[1].equals("S"))
        	b[offset] |= 0x80;
        if(e[4].equals("A"))
        	b[offset] |= 0x40;

        offset += 4;
        n = Integer.parseInt(Utils.remove_char(e[2], '.'));
        for (int i=3; i>=0; --i) {
            b[i+offset] = (byte) (n & 0xFF);
            n >>>= 8;
        }
        if(e[3].equals("W"))
        	b[offset] |= 0x80;
		
		return b;
    }
    
    /**
     * buildFrame returns null and buildFrameFromValues throws when this is false, since both read
     * entries and the "count" descriptor.
     */
    public final boolean isLoaded(){
    	return entries != null;
    }

	/**
	 * Builds a byte array frame for transmission based on data format and the values of a sensor frame
	 * @param sensorFrame frame holding the values to encode
	 * @param prefix bytes placed before the bitmap
	 * @param dc bytes of the "count" field, appended before the crc
	 * @return frame as byte array, or null on error
	 */
	public final byte[] buildFrame(SensorFrame sensorFrame, byte[] prefix, byte[] dc) {
		// Fields are iterated in name order, but their bytes are keyed by bitmap position in a
		// TreeMap, so the data section comes out in ascending position order, as parseFrame reads
		// it.
		try {
			Iterator iter = entries.values().iterator();
			FieldDescriptor fdesc;
			Map vals = sensorFrame.getValues();
			TreeMap dataFrameFieldOrder = new TreeMap();
	    	byte[] bitmap = new byte[20];
	    	byte[] datapacket = null;
	    	int dataSize = 0;
			int v =  0;
			while(iter.hasNext()) {
				fdesc = (FieldDescriptor) iter.next();
				if(fdesc.name.equals("date"))
				{
					// The date is always re-encoded from the frame's ISO date string rather than
					// taken from stored raw bytes; its encoded length is what dataSize counts.
					byte[] atmoDate = Utils.atmotag_date(Utils.iso_8601(sensorFrame.getDate()).getTime()).getBytes();
					datapacket = atmoDate;
					dataFrameFieldOrder.put(fdesc.bitmap, datapacket);
		    		dataSize += datapacket.length;
				}
				else if(fdesc.name.equals("gps"))
				{
					// encodeGps never returns null, so a gps field always adds 8 bytes, all zeros
					// when no position is available.
					datapacket = encodeGps((String) vals.get("gps"));
					if(datapacket != null) {
						dataFrameFieldOrder.put(fdesc.bitmap, datapacket);
			    		dataSize += datapacket.length;
					}
				}
				else
				{
					// Other fields are included only when parseFrame stored raw bytes for them
					// under this name.
					datapacket = sensorFrame.getRawBytes(fdesc.name);
					if(datapacket != null && fdesc.bitmap >= 0) {
						dataFrameFieldOrder.put(fdesc.bitmap, datapacket);
						dataSize += fdesc.byteCount;
					}
				}
			}
			
			Set keySet = dataFrameFieldOrder.keySet();
			Iterator iterator = keySet.iterator();
			int byteBitmap = 1;
			while (iterator.hasNext()) {
				v = ((Integer) iterator.next()).intValue();
				// Position v goes to byte v/7, bit v%7: for v = 9 that is byte 1, bit 2, and byte
				// 0 gets 0x80.
				byteBitmap = v % 7;
				int posInBitmap = (v - byteBitmap)/ 7;
				bitmap[posInBitmap] |= (1<<byteBitmap);
				// Sets the continuation bit on all earlier bytes, empty ones too, so the receiver
				// keeps reading up to this byte.
				if (posInBitmap>0) {
					for(int i=0; i<posInBitmap; i++) 
						bitmap[i] |= 0x80;
				}
			}
			
			// reconstruct bitmap by eating useless 0bit chunks
			int nbBitmapBytes = 1;
			// Counts bitmap bytes until the first all-zero byte; every byte before the last used
			// one carries the continuation bit, so none of them is zero.
			for(int i=1; i<20 && bitmap[i]!=0; i++)
				nbBitmapBytes++;
			
			int nbPrefixBytes = prefix.length;
			// Footer length comes from the "count" field; a config without it throws here, and the
			// catch turns that into a null result.
			int nbFooterBytes = ((FieldDescriptor) entries.get("count")).byteCount;
			
			// Layout: prefix, bitmap bytes, field data, count bytes, then two CRC bytes.
			byte[] frame = new byte[nbPrefixBytes + nbBitmapBytes + dataSize + nbFooterBytes + 2/*crc size*/];
			int i = 0;
			System.arraycopy(prefix, 0, frame, i, nbPrefixBytes);
			i += nbPrefixBytes;
			System.arraycopy(bitmap, 0, frame, i, nbBitmapBytes);
			i += nbBitmapBytes;
			Collection dataCollection = dataFrameFieldOrder.values();
			
			for (Iterator iterator2 = dataCollection.iterator(); iterator2.hasNext();) {
				byte[] value = (byte[]) iterator2.next();
				System.arraycopy(value, 0, frame, i, value.length);
				i += value.length;
			}
			
			{
				// Copies the last nbFooterBytes of dc, so dc may be longer: with 4 bytes and a
				// 2-byte count, dc[2] and dc[3] are used.
				System.arraycopy(dc, dc.length - nbFooterBytes, frame, i, nbFooterBytes);
				i += nbFooterBytes;
			}
			
			// The CRC covers everything from the first prefix byte through the count bytes and is
			// stored high byte first.
			int crc = Utils.CRC16(frame, 0, i);
			frame[i] = (byte)((crc >>> 8)&0xff);
			frame[i+1] = (byte)(crc & 0xff);
			return frame;
		} catch (Exception e) {
			MyLog.e("DeviceDataFormat", e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a DATA frame from string values, using epoch as the date field
	 */
	public final byte[] buildFrameFromValues(Map vals, byte[] prefix, byte[] dc, byte[] epoch) {
		if(epoch == null) {
			MyLog.e("DeviceDataFormat", "null epoch");
		}
		FieldDescriptor fdesc;
		TreeMap dataFrameFieldOrder = new TreeMap();
    	byte[] bitmap = new byte[20];
    	byte[] datapacket = null;
    	int dataSize = 0;
		int v =  0;
		for (Iterator iter = entries.values().iterator(); iter.hasNext();) {
			fdesc = (FieldDescriptor) iter.next();
			if(fdesc.name.equals("date"))
			{
					
				assert(fdesc.byteCount == epoch.length);
				
				// epoch bytes go in verbatim as the date field, so they must already be in the
				// frame's date layout and byteCount long.
				datapacket = epoch;
				dataFrameFieldOrder.put(fdesc.bitmap, datapacket);
	    		dataSize += datapacket.length;
	    		continue;
			}
			if(fdesc.name.equals("gps"))
			{
				datapacket = encodeGps((String) vals.get("gps"));
				if(datapacket != null) {
					dataFrameFieldOrder.put(fdesc.bitmap, datapacket);
		    		dataSize += datapacket.length;
				}
				continue;
			}
			String val = (String) vals.get(fdesc.name);
			// Fields missing from vals or without a bitmap position are left out of the frame.
			if(val == null || fdesc.bitmap < 0) 
				continue;
			
			v = 0;
			// converts float values and generates corresponding frame
			if (-1 != fdesc.bitmap && !dataFrameFieldOrder.containsKey(fdesc.bitmap)) {
				String t = fdesc.type;
				if (t.contains("float") || t.contains("byte") || t.contains("short") || t.contains("int") || t.contains("long"))
				{
					Float f = Float.valueOf(val);
					// Scaled by factor and rounded, e.g. "21.5" with factor 10 gives 215; for 1-
					// and 2-byte types whose name starts with "u" the value is masked to that
					// width before narrowing.
					int scaled = Math.round(f.floatValue() * fdesc.factor);
					byte[] buff = null;
					// A byteCount other than 1, 2, 4 or 8 produces no bytes, so the field is
					// dropped and logged.
					switch (fdesc.byteCount) {
					case 1:
						if (t.startsWith("u")) 
							scaled &= 0xFF;
						buff = Utils.toByteArray((byte)scaled);
						break;
					case 2:
						if (t.startsWith("u")) 
							scaled &= 0xFFFF;
						buff = Utils.toByteArray((short)scaled);
						break;
					case 4:
						buff = Utils.toByteArray(scaled);
						break;
					case 8:
						buff = Utils.toByteArray((long)scaled);
						break;
					}
					if (null != buff) {
						dataFrameFieldOrder.put(fdesc.bitmap, buff);
						v = fdesc.byteCount;
					}
				}
			}
			if(v == 0)
				MyLog.e("DeviceDataFormat", "error during copying " + fdesc.name + " in DATA frame");
    		dataSize += v;
		}

		// Generates bitmap
		Set keySet = dataFrameFieldOrder.keySet();
		Iterator iterator = keySet.iterator();
		int byteBitmap = 1;
		while (iterator.hasNext()) {
			v = ((Integer) iterator.next()).intValue();
			byteBitmap = v % 7;
			int posInBitmap = (v - byteBitmap)/ 7;
			bitmap[posInBitmap] |= (1<<byteBitmap);
			if (posInBitmap>0) {
				for(int i=0; i<posInBitmap; i++) 
					bitmap[i] |= 0x80;
			}
		}
		
		// reconstruct bitmap by eating useless 0bit chunks
		int nbBitmapBytes = 1;
		for(int i=1; i<20 && bitmap[i]!=0; i++)
			nbBitmapBytes++;
		
		int nbPrefixBytes = prefix.length;
		// Same footer rule as buildFrame, but here a missing "count" field throws to the caller.
		int nbFooterBytes = ((FieldDescriptor) entries.get("count")).byteCount;
		
		byte[] frame = new byte[nbPrefixBytes + nbBitmapBytes + dataSize + nbFooterBytes + 2/*crc size*/];
		int i = 0;
		System.arraycopy(prefix, 0, frame, i, nbPrefixBytes);
		i += nbPrefixBytes;
		System.arraycopy(bitmap, 0, frame, i, nbBitmapBytes);
		i += nbBitmapBytes;
		Collection dataCollection = dataFrameFieldOrder.values();
		
		for (Iterator iterator2 = dataCollection.iterator(); iterator2.hasNext();) {
			byte[] value = (byte[]) iterator2.next();
			System.arraycopy(value, 0, frame, i, value.length);
			i += value.length;
		}
		
		{
			System.arraycopy(dc, dc.length - nbFooterBytes, frame, i, nbFooterBytes);
			i += nbFooterBytes;
		}
		
		int crc = Utils.CRC16(frame, 0, i);
		frame[i] = (byte)((crc >>> 8)&0xff);
		frame[i+1] = (byte)(crc & 0xff);
		return frame;
	}
}
