/*
 * Converts timestamps between ISO 8601 text, RFC 822 style text, epoch milliseconds and the
 * compact day, month and year strings and byte fields of device frames. It also decodes big- and
 * little-endian integers from byte arrays, switches MAC identifiers between 6-byte and 8-byte
 * forms, and builds hex dumps, checksums and stuffed or destuffed frames. The shared formatters
 * and the CRC32 object are set up at class load, and the helpers that use them are synchronized on
 * the class. File helpers take a base directory from get_base_dir, add the norlavio directory and
 * a sub directory, then choose a file by one of the FILE_ modes in
 * get_or_create_norlavio_sub_dir_file. JSON helpers copy the fields of an org.json object into
 * string maps.
 */
package com.norlavio.senscore.util;

import android.os.Environment;

import com.norlavio.senscore.bluetooth.ScanBT;
import com.norlavio.senscore.log.MyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Static helpers for dates, byte and frame decoding, MAC address forms, files under the norlavio
 * directory and JSON. Nearly every method is synchronized on the class because the shared
 * SimpleDateFormat, DecimalFormat and CRC32 instances are not thread safe.
 */
public class Utils {

	/**
	 * Zero-offset zone given to the formatters in the static block, so their text is read and
	 * written in UT whatever zone the device uses.
	 */
	static final SimpleTimeZone timeZoneUt = new SimpleTimeZone(0, "UT");

	public static final String  norlavio_sub_dir     = "norlavio";
	
		/**
		 * ISO 8601 with milliseconds after a dot; the next formatter differs only by a comma
		 * before the milliseconds.
		 */
		static SimpleDateFormat isoDateFormatMillis   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", java.util.Locale.US);
		static SimpleDateFormat isoDateFormatMillisComma   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS", java.util.Locale.US);
		/**
		 * ISO 8601 to the second; iso_date and iso_8601 use it, and so does the yearPrefix
		 * computation below.
		 */
		static SimpleDateFormat isoDateFormat         = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
		/**
		 * Day and month names come out in English because of Locale.US; callers append the zone
		 * text " UT" themselves.
		 */
		static SimpleDateFormat rfc822DateFormat      = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		static SimpleDateFormat rfc822DateFormatMillis= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss SSS", Locale.US);
		/**
		 * The leading blank is a literal, so every formatted string starts with it and is 13
		 * characters long.
		 */
		static SimpleDateFormat senspodDateFormat     = new SimpleDateFormat(" ddMMyyHHmmss");
		/**
		 * Twelve digits with the two-digit year first; atmo_date parses with it and atmotag_date
		 * formats with it.
		 */
		static SimpleDateFormat atmoDateFormat        = new SimpleDateFormat("yyMMddHHmmss");
		/**
		 * '#', ':' and the digits 000 are not pattern letters, so they are copied as they stand
		 * and every result ends in ":000".
		 */
		static SimpleDateFormat senspodFrameDateFormat = new SimpleDateFormat("#ddMMyy:HHmmss:000");
		
		// first two digits of the current year, e.g. "20"
		static String yearPrefix;
		
		static {
			// Only the formatters listed in this block are put in UT; any other keeps the default
			// zone.
			isoDateFormatMillis.setTimeZone(timeZoneUt);
			isoDateFormat.setTimeZone(timeZoneUt);
			rfc822DateFormat.setTimeZone(timeZoneUt);
			isoDateFormatMillis.setTimeZone(timeZoneUt);
			isoDateFormatMillisComma.setTimeZone(timeZoneUt);
			senspodDateFormat.setTimeZone(timeZoneUt);
			senspodFrameDateFormat.setTimeZone(timeZoneUt);
			atmoDateFormat.setTimeZone(timeZoneUt);
			// Computed once at class load from the current UT year, so every converter that
			// receives a two-digit year places it in that century; it relies on isoDateFormat
			// having been put in UT a few lines above.
			yearPrefix  = iso_date(System.currentTimeMillis()).substring(0, 2);
		}
	
	/**
	 * exists() is also true for a plain file, so a file with that name also gives true; mkdir
	 * makes only the last level, so current_dir must already exist. Any exception is logged and
	 * false is returned.
	 */
	public static synchronized boolean check_or_create_dir(String current_dir, String new_dir_name) {
		try {
			File folder = new File(current_dir + File.separator + new_dir_name);
			return folder.exists() ? true : folder.mkdir();
		} catch (Exception e) {
			MyLog.e("check_or_create_dir", e.toString());
		}
		return false;
	}	
	
	/**
	 * Turns text into RFC 3986 percent encoding. A '+' is first protected as %2B so URLDecoder
	 * keeps it rather than making it a space, and decoding before encoding keeps already encoded
	 * input from being encoded twice. URLEncoder follows form rules ('+' for space, '*' left, '~'
	 * escaped), which the last line corrects. Example "a b+c": "a b%2Bc", decoded "a b+c", encoded
	 * "a+b%2Bc", result "a%20b%2Bc". If decoding throws on a bad '%' sequence, the string comes
	 * back with only the '+' replacement done.
	 */
	public static String percentEncodeRfc3986(String string) {
	    try {
	        string = string.replace("+", "%2B");
	        string = URLDecoder.decode(string, "UTF-8");
	        string = URLEncoder.encode(string, "UTF-8");
	        return string.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	    } catch (Exception e) {
	        return string;
	    }
	}

	
	/**
	 * Builds yyyy-MM-ddTHH:mm:ss by slicing date yyMMdd and time HHmmss, with yearPrefix for the
	 * century and no validation. Inputs shorter than six characters throw
	 * StringIndexOutOfBoundsException to the caller, since nothing is caught here.
	 */
	public static synchronized String convert_date_time_oxy_to_iso(String date, String time) {
		// date      = yymmdd
		// time      = hhmmss
		return yearPrefix + date.substring(0, 2) + '-' + date.substring(2, 4) + '-' + date.substring(4, 6) + 'T' + time.substring(0, 2) + ':' + time.substring(2, 4) + ':' + time.substring(4, 6);
	}

	/**
	 * The month comes from positions 0-1, the day from 3-4 and the year from 6-7. The time is
	 * appended unchanged, so it must already be HH:mm:ss. A '?' anywhere in either part is logged
	 * as uninitialised and gives null, and so does any exception.
	 */
	public static synchronized String convert_date_time_usa_to_iso(String date, String time) {
		// date      = 02/18/20 => ISO should be 2020-02-18
		String result = null;
		
		try {
			if (date.indexOf('?') >= 0) {
				MyLog.i("convert_date_time_usa_to_iso", " date uninitialised ");
			} else if (time.indexOf('?') >= 0) {
				MyLog.i("convert_date_time_usa_to_iso", " date uninitialised ");
			} else {
				result = yearPrefix + date.substring(6, 8) + '-' + date.substring(0, 2) + '-' + date.substring(3, 5) + 'T' + time;
			}
		} catch (Exception e) {
			MyLog.e("convert_date_time_usa_to_iso", " " + e);
		}
		return result;
	}
	
	/**
	 * Reorders the ddMMyy date into year, month, day and adds yearPrefix for the century.
	 */
	public static synchronized String convert_date_time_sens_to_iso(String str_date, String str_time, String str_MS) {
		// date      = ddmmyy
		// time      = hhmmss
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(yearPrefix);
			sb.append(str_date.substring(4, 6)); // year;
			sb.append('-');
			sb.append(str_date.substring(2, 4)); // month
			sb.append('-');
			sb.append(str_date.substring(0, 2)); // day
			sb.append('T');
			sb.append(str_time.substring(0, 2)); // hour
			sb.append(':');
			sb.append(str_time.substring(2, 4)); // min
			sb.append(':');
			sb.append(str_time.substring(4, 6)); // sec
			// Milliseconds are left-padded to three digits: "5" gives ".005" and "45" gives
			// ".045". A value of more than three digits is appended whole, because the padding
			// loop then runs zero times. A null or empty str_MS leaves the result to the second.
			if (str_MS != null && str_MS.length() > 0) {
				sb.append('.');
				for(int i=0; i<(3 - str_MS.length()); i++) {
					sb.append('0');
				}
				sb.append(str_MS);
			}
			result = sb.toString();
			
		} catch (Exception e) {
			// A short or null date or time ends here and gives null.
			MyLog.e("convert_date_time_sens_to_iso", " " + e);
		}
		return result;
	}
			
	/**
	 * Always two lowercase hex digits: 0x0A appends "0a" and 0xFF appends "ff".
	 */
	synchronized public static void byte_to_hexa_append(StringBuilder sb, byte b) {
		int unsigned = byte_to_unsign_int(b);
		if (unsigned < 16) {
			sb.append('0');
		}
		sb.append(Integer.toHexString(unsigned));
	}	

	/**
	 * Tries the seconds-only format first and the millisecond format only when that parse fails.
	 * SimpleDateFormat.parse(String) accepts a matching prefix, so an input that carries ".SSS" is
	 * already accepted by the first format and comes out without milliseconds. Null when neither
	 * format parses.
	 */
	public static synchronized String date_iso_8601_to_822(String iso8601_date_GMT) { // 2013-12-14T17:08:30 to Sat, 14 Dec 2013 17:08:30 UT
		try {
			Date d;
			d = Utils.iso_8601(iso8601_date_GMT);
			if (d != null) {
				return Utils.rfc822DateFormat.format(d) + " UT";
			} else {
				d = Utils.iso_8601_L(iso8601_date_GMT);
				if (d != null) {
					return rfc822DateFormatMillis.format(d) + " UT";
				}
			}
		} catch (Exception e) {
			MyLog.e("date_iso_8601_to_822", " " + e);
		}
		return null;
	}

	/**
	 * Uses senspodFrameDateFormat, so the fields are in UT.
	 */
	public static synchronized String date_to_senspod_frame(Date ts) {
		return senspodFrameDateFormat.format(ts);
	}
	
	public static synchronized boolean is_negative(byte b) {
		// True when bit 7 is set, which is also when the signed byte is negative.
		return  ((b & 0x80) != 0);
	}
	
	public static synchronized int byte_to_unsign_int(byte b) {
		// Gives the same result as b & 0xFF: bit 7 comes back as 0x80 and is ORed with the low
		// seven bits. Example (byte)0xFE, which is -2: 0x80 | 0x7E = 254.
		return ((b<0 ? 0x80 : 0x00)) | (int)(b & 0x7f);
	}
	
	public static synchronized int byte_to_unsign_int_old(byte b) {
		// Gives the same value as byte_to_unsign_int, testing bit 7 directly instead of the sign.
		return ((( b & 0x80) == 0x00 ? 0x00 : 0x80)) | (int)(b & 0x7f);
	}	
	
	public static synchronized short byte_to_unsign_short(byte b) {
		// Value 0..255 as a short, built the same way as byte_to_unsign_int.
		return (short) ((b<0 ? 0x80 : 0x00) | (short) (b & 0x7f));
	}	
	
	/**
	 * Decodes len bytes from offset as US-ASCII; bytes above 0x7F become the Unicode replacement
	 * character. An out-of-range offset or len throws IndexOutOfBoundsException, which is not
	 * caught.
	 */
	public static synchronized String byte_array_to_string(byte[] a, int offset, int len) {
		String cmd = null;
		try {
			cmd = new String(a, offset, len, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is always supported
		}
		return cmd;
	}
	
	/**
	 * Each byte is cast straight to char, which sign-extends: 0x41 gives 'A' but 0xA9 gives
	 * U+FFA9, unlike the ASCII overload above.
	 */
	public static synchronized String byte_array_to_string(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for(byte b : a) {
			sb.append((char)b);
		}
		return sb.toString();
	}

	/**
	 * Big-endian read of nb_of_bytes bytes, treated as unsigned. The first byte's sign bit is put
	 * back as bit 7, not sign-extended. Example: {0xFF,0xFE} gives 65534, not -2.
	 */
	public static synchronized long extract_long(byte[] data, int offset, int nb_of_bytes) {
		long extracted_value = 0;
		boolean sign = is_negative(data[offset]);
		if (sign) {
			extracted_value = 0x80;
		}
		extracted_value = extracted_value | (int)(data[offset++] & 0x7f);
		nb_of_bytes--;
		// With nb_of_bytes 1 the loop does not run and the single unsigned byte is returned. With
		// 8 bytes, a first byte of 0x80 or more lands in bit 63, so the long comes out negative.
		while (nb_of_bytes-- > 0) {
			extracted_value = (extracted_value << 8) | (byte_to_unsign_int(data[offset++]));
		}
		return extracted_value;
	}
	
	/**
	 * For two or more bytes this yields the same value as extract_long; its loop always reads at
	 * least one byte after the first.
	 */
	public static synchronized long extract_long_OLD(byte[] data, int offset, int nb_of_bytes) {
		long extracted_value = 0;
		boolean sign = ((data[offset] & 0x80) == 0x00);
		if (sign) {
			extracted_value = 0x00;
		} else {
			extracted_value = 0x80;
		}
		extracted_value = extracted_value | (0x7F & (int)data[offset++]);
		nb_of_bytes--;
		do {
			extracted_value = (extracted_value << 8) | (0xFF & ((int)data[offset++]));
		} while (--nb_of_bytes > 0);
		return extracted_value;
	}
	
	/**
	 * Plain big-endian unsigned read: {0x01,0x02,0x03} with 3 gives 0x010203 = 66051. The do-while
	 * reads one byte even when nb_of_bytes is 0 or negative.
	 */
	public static synchronized long extract_unsigned_long(byte[] data, int offset, int nb_of_bytes) {
		long extracted_value = 0;
		do {
			extracted_value = (extracted_value << 8) | (byte_to_unsign_int(data[offset++]));
		} while (--nb_of_bytes > 0);
		return extracted_value;
	}
	
	/**
	 * Little-endian read of nb_of_bytes bytes, treated as unsigned like extract_long: the first
	 * byte is the lowest. sign_value puts the first byte's bit 7 back. nb_of_bytes must be at
	 * least 2.
	 */
	public static synchronized long extract_long_reverse(byte[] data, int offset, int nb_of_bytes) {
		long sign_value = 0x00;
		boolean sign = is_negative(data[offset]);
		if (sign) {
			sign_value = 0x80;
		}
		// Starts from the low seven bits of the first, lowest byte; {0x34,0x12} gives 0x1234 =
		// 4660.
		long extracted_value = (long)(data[offset++] & 0x7f);
		nb_of_bytes--;
		int shift = 0;
		do {
			shift += 8;
			extracted_value = extracted_value | ((long)byte_to_unsign_int(data[offset++]) << shift);
		} while(--nb_of_bytes > 0);
		// Bit 7 of the first byte is restored here: {0xFF,0x01} gives 0x7F | 0x100 = 0x17F, then
		// 0x1FF = 511.
		return sign_value | extracted_value;
	}
	
	/**
	 * Reads 1 to 8 bytes big-endian into a long; any other count returns 0. When positive is true
	 * and there are at least two bytes, the bytes are reversed, which makes the read
	 * little-endian, and the arithmetic shift by (8 - n) * 8 sign-extends from the last byte.
	 * Example {0xFE,0xFF} with positive true: 0xFEFF reverses to 0xFFFE000000000000, and >> 48
	 * gives -2. With positive false the value stays big-endian and is not sign-extended unless all
	 * eight bytes are read.
	 */
	public static synchronized long extract_long_reverse_signed(byte [] data, int offset, int nb_of_bytes, boolean positive) {
		long transfNumber = 0;
		if((nb_of_bytes <= 8) && (nb_of_bytes > 0)){
			int j=0;
			while(j <nb_of_bytes) {
				transfNumber <<= 8;
				transfNumber |= (data[offset++] & 0xFF);
				j++;
			}
			if((positive == true) && (nb_of_bytes != 1)){
				transfNumber = Long.reverseBytes(transfNumber)>>((8 - nb_of_bytes)*8);
			}
		}
		return transfNumber;
	}
	
	/**
	 * Reads like extract_long_reverse_signed but only for 1 to 4 bytes, and the result is never
	 * sign-extended.
	 */
	public static synchronized long extract_long_reverse_unsigned(byte [] data, int offset, int nb_of_bytes, boolean positive) {
		long transfNumber = 0;
		if((nb_of_bytes <= 4) && (nb_of_bytes > 0)){
			int j=0;
			while(j <nb_of_bytes) {
				transfNumber <<= 8;
				transfNumber |= (data[offset++] & 0xFF);
				j++;
			}
			if((positive == true) && (nb_of_bytes != 1)){
				// Long.reverseBytes moves the 4 bytes into the top half of the long, so they are
				// shifted back down.
				if(4 == nb_of_bytes) {
					transfNumber = Long.reverseBytes(transfNumber) >>> 32;
				} else {
					// For 2 or 3 bytes the low bytes are reversed by hand: {0x01,0x02,0x03} reads
					// as 0x010203, then rev_value goes 0x03, 0x0302, 0x030201 = 197121.
					long tmp = transfNumber;
					long rev_value = 0;
					for(int k = 0; k<nb_of_bytes; k++) {
						rev_value <<= 8;
						rev_value |= 0xFF & tmp;
						tmp = tmp>>8;
					}
					transfNumber = rev_value;
				}
			}
		}
		return transfNumber;
	}
	
	public static synchronized long extract_long(byte[] data, int offset, int nb_of_bytes,  boolean reverse) {
		// reverse selects the little-endian reader; both readers treat the bytes as unsigned.
		if (reverse) {
			return extract_long_reverse(data, offset, nb_of_bytes);
		} else {
			return extract_long(data, offset, nb_of_bytes);
		}
	}	
	
	/**
	 * Big-endian read of nb_of_bytes bytes, the first byte's sign bit kept as the top bit.
	 * nb_of_bytes must be at least 2.
	 */
	public static synchronized short extract_short(byte[] data, int offset, int nb_of_bytes) {
		short extracted_value = 0;
		boolean sign = ((data[offset] & 0x80) != 0x0);
		extracted_value = (short)(0x7F & data[offset++]);
		nb_of_bytes--;
		do {
			// Each step keeps only 16 bits, so with more than two bytes the earlier bytes are
			// shifted out and only the last two remain, apart from the sign bit put back below.
			extracted_value = (short) ((short)(extracted_value << 8) | (byte_to_unsign_int(data[offset++])));
		} while (--nb_of_bytes > 0);
		// For two bytes this equals the two's-complement big-endian short: {0xFF,0xFE} gives
		// 0x7FFE, then 0xFFFE, which is -2, while extract_long gives 65534 for the same bytes.
		extracted_value = sign ? (short)((int)extracted_value | 0x8000)  : extracted_value;
		return extracted_value;
	}	

	/**
	 * Formats in UT to the second, with no milliseconds and no zone suffix.
	 */
	public static synchronized String iso_date(long ts) {
		Date pod_date = new Date(ts);
		return  isoDateFormat.format(pod_date);
	}
	
	public static synchronized String mac6_to_mac8(String str_mac_add) {
		return mac6_to_mac8(str_mac_add, true);
	}
	
	/**
	 * A 23-character string (eight two-digit groups and seven colons) is taken as already in
	 * 8-byte form and only has its case changed. Any other string is parsed as colon-separated hex
	 * bytes and expanded the way EUI-48 becomes a modified EUI-64: bit 0x02 of the first byte is
	 * flipped and ff:fe goes between the third and fourth bytes, so a:b:c:d:e:f becomes
	 * (a^02):b:c:ff:fe:d:e:f. Text that does not parse into six bytes throws, because the null or
	 * short array is indexed directly.
	 */
	public static synchronized String mac6_to_mac8(String str_mac_add, boolean uppercase) {
		String transf_id;
		if (23 == str_mac_add.length()) { // 2 digit and separator
			transf_id = uppercase ? str_mac_add.toUpperCase() : str_mac_add.toLowerCase();
		} else {
			byte [] byte_add = hexaStringListToByteArray(str_mac_add, ":");
			byte_add[0] = (byte) (byte_add[0] ^ (byte) 0x02);
			StringBuilder sb = new StringBuilder();
			byte_to_hexa_append(sb,byte_add[0]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[1]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[2]);
			sb.append(':');
			sb.append("ff");
			sb.append(':');
			sb.append("fe");
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[3]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[4]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[5]);
			transf_id = uppercase ? sb.toString().toUpperCase() : sb.toString().toLowerCase();
		}
		return transf_id;
	}
	
	public static synchronized String mac8_to_mac6(String str_mac_add) {
		return mac8_to_mac6(str_mac_add, true);
	}
	
	/**
	 * Undoes mac6_to_mac8 for 23-character input: the first byte's 0x02 bit is flipped back and
	 * bytes 3 and 4 are dropped without being checked for ff:fe. Any other length is returned with
	 * only its case changed.
	 */
	public static synchronized String mac8_to_mac6(String str_mac_add, boolean uppercase) {
		String transf_id;
		if (23 != str_mac_add.length()) { // 2 digit and separator
			transf_id = uppercase ? str_mac_add.toUpperCase() : str_mac_add.toLowerCase();
		} else {
			byte [] byte_add = hexaStringListToByteArray(str_mac_add, ":");
			byte_add[0] = (byte) (byte_add[0] ^ (byte) 0x02);
			StringBuilder sb = new StringBuilder();
			byte_to_hexa_append(sb,byte_add[0]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[1]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[2]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[5]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[6]);
			sb.append(':');
			byte_to_hexa_append(sb,byte_add[7]);
			transf_id = uppercase ? sb.toString().toUpperCase() : sb.toString().toLowerCase();
		}
		return transf_id;
	}
	
	/**
	 * Adds colons to a bare hex identifier and keeps the 8-byte form, unless
	 * ScanBT.isLongAddress() is false; then the identifier is shortened to six bytes in upper
	 * case.
	 */
	public static synchronized String UID_to_dotted_upper_macx(String str_mac_add) {
		String transf_id = mac8_to_mac8_with_sep(str_mac_add);
		if (!ScanBT.isLongAddress()) {
			transf_id = mac8_to_mac6(transf_id);
		}
		return transf_id;
	}	
	
	/**
	 * Text with no colon is split into two-character groups joined by ':', so "0a1b2c" gives
	 * "0a:1b:2c"; an odd last character is dropped because l is the length halved. Text that
	 * already has a colon is returned unchanged, and null input is logged and gives null.
	 */
	public static synchronized String mac8_to_mac8_with_sep(String str_mac_ID) {
		try {
			if (!str_mac_ID.contains(":")) {
				StringBuilder sb = new StringBuilder();
				int l = str_mac_ID.length()/2;
				for(int i=0, index = 0; i<l; i++) {
					sb.append(str_mac_ID.charAt(index++));
					sb.append(str_mac_ID.charAt(index++));
					if (i<(l-1)) {
						sb.append(':');
					}
				}
				return sb.toString();
			}
			return str_mac_ID;
		} catch (Exception e) {
			MyLog.e("macx_to_macx_with_sep", e.toString());
		}
		return null;
	}

	public static synchronized String macx_to_UID(String str_mac_ID) {
		// A 6-byte form is expanded to 8 bytes in upper case and its colons are stripped, giving
		// 16 hex digits; an 8-byte form only loses its colons.
		return normalise_MAC8_ADDRESS(mac6_to_mac8(str_mac_ID));
	}

	/**
	 * Strips every colon; null input throws inside the try and gives null.
	 */
	public static synchronized String normalise_MAC8_ADDRESS(String str_mac_ID) {
		try {
			if (str_mac_ID.contains(":")) {
				return str_mac_ID.replaceAll(":", "");
			} else {
				return str_mac_ID;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Deletes the characters at 14, 11, 8, 5 and 2, working from the right so the deletions do not
	 * move the earlier indexes; these are the five colons of the 17-character xx:xx:xx:xx:xx:xx
	 * form. Shorter text with a colon throws and gives null, and a 23-character form keeps its
	 * last two colons.
	 */
	public static synchronized String normalise_MAC6_ADDRESS(String str_mac_ID) {
		try {
			if (str_mac_ID.contains(":")) {
				StringBuilder sb = new StringBuilder(str_mac_ID);
				for(int i=14; i>0; i+=-3) {
					sb.deleteCharAt(i);
				}
				return sb.toString();
			} else {
				return str_mac_ID;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns big-endian two's-complement bytes sized by the boxed type: Short -2 gives
	 * {0xFF,0xFE} and Integer 258 gives {0x00,0x00,0x01,0x02}. Other Number types such as Float or
	 * BigInteger throw IllegalArgumentException.
	 */
	public static synchronized byte[] toByteArray(Number n) {
		Class<?> type = n.getClass();
		int l;
		long bigCount;

		if (Byte.class == type) {
			byte b = ((Byte) n).byteValue();
			bigCount = (long) b;
			l = 1;
		} else if (Short.class == type) {
			short s = ((Short) n).shortValue();
			bigCount = (long) s;
			l = 2;
		} else if (Integer.class == type) {
			int i = ((Integer) n).intValue();
			bigCount = (long) i;
			l = 4;
		} else if (Long.class == type) {
			bigCount = (Long) n;
			l = 8;
		} else
			throw new IllegalArgumentException(
					"Parameter must be one of the following types:\n Byte, Short, Integer, Long");

		byte[] res = new byte[l];
		for (int i = 0; i < l; i++) {
			res[i] = (byte) ((bigCount >> (l - i - 1) * 8) & 0xFF);
		}

		return res;
	}

	
	/**
	 * Returns one of the shared formatters below, not a copy; a count outside 0..6 falls back to
	 * three digits. DecimalFormat is not thread safe, so a caller that formats outside the class
	 * lock shares state with every other user.
	 */
	public static synchronized  DecimalFormat decimal_format(int nb_digits) {
		DecimalFormat result;
		
		switch(nb_digits) {
		case 0:
			result = decimal_format_0;
			break;
		case 1 :
			result = decimal_format_1;
			break;
		case 2 :
			result = decimal_format_2;
			break;
		case 3 :
			result = decimal_format_3;
			break;
		case 4 :
			result = decimal_format_4;
			break;
		case 5 :
			result = decimal_format_5;
			break;
		case 6 :
			result = decimal_format_6;
			break;
		default : 
			result = decimal_format_3;
			break;
		}			
				
		return result;
	}
	
	/**
	 * US symbols keep '.' as the decimal separator whatever the device locale.
	 */
	public static DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
	/**
	 * Each pattern prints at least one integer digit and exactly its number of fraction digits,
	 * rounding HALF_EVEN when used directly.
	 */
	public static DecimalFormat decimal_format_0 = new DecimalFormat("0", dfs);
	public static DecimalFormat decimal_format_1 = new DecimalFormat("0.0", dfs);
	public static DecimalFormat decimal_format_2 = new DecimalFormat("0.00", dfs);
	public static DecimalFormat decimal_format_3 = new DecimalFormat("0.000", dfs);
	public static DecimalFormat decimal_format_4 = new DecimalFormat("0.0000", dfs);
	public static DecimalFormat decimal_format_5 = new DecimalFormat("0.00000", dfs);
	public static DecimalFormat decimal_format_6 = new DecimalFormat("0.000000", dfs);
	
	/**
	 * Seven fraction digits, used only by sexag_to_dec.
	 */
	static DecimalFormat decimalFormat7 = new DecimalFormat("0.0000000", dfs);	
	
    public static synchronized String decimal_number(float number, int nb_digits) {
    	return decimal_number(number, nb_digits, true);
    }
    
    /**
     * When rounded is true, the value is first rounded with Math.round, which rounds halves
     * upward, and only then formatted, so a half is not rounded to even. Example 0.125f with 2
     * digits: 12.5 rounds to 13, giving "0.13", while rounded false gives "0.12" through
     * HALF_EVEN. Negative halves move toward zero: -0.125 gives "-0.12".
     */
    public static synchronized String decimal_number(float number, int nb_digits, boolean rounded) {
    	String decimal_number_str;
    	
    	switch(nb_digits) {
    	case 0:
    		// Integer division by 1 leaves Math.round's integer result unchanged.
    		decimal_number_str = rounded ? decimal_format_0.format(Math.round(number * 1) / 1) : decimal_format_0.format(number);
    		break;
    	case 1 :
    		decimal_number_str = rounded ? decimal_format_1.format((float)Math.round(number * 10.0) / 10.0) : decimal_format_1.format(number);
    		break;
    	case 2 :
    		decimal_number_str = rounded ? decimal_format_2.format((float)Math.round(number * 100.0) / 100.0) : decimal_format_2.format(number);
    		break;
    	case 3 :
    		decimal_number_str = rounded ? decimal_format_3.format((float)Math.round(number * 1000.0) / 1000.0) : decimal_format_3.format(number);
    		break;
    	case 4 :
    		decimal_number_str = rounded ? decimal_format_4.format(Math.round(number * 10000.0) / 10000.0) : decimal_format_4.format(number);
    		break;
    	case 5 :
    		decimal_number_str = rounded ? decimal_format_5.format(Math.round(number * 100000.0) / 100000.0) : decimal_format_5.format(number);
    		break;
    	case 6 :
    		decimal_number_str = rounded ? decimal_format_6.format(Math.round(number * 1000000.0) / 1000000.0) : decimal_format_6.format(number);
    		break;
    	default : 
    		// Any other count uses three digits, matching decimal_format.
    		decimal_number_str = rounded ? decimal_format_3.format((float)Math.round(number * 1000.0) / 1000.0) : decimal_format_3.format(number);
    		break;
    	}
        
        return decimal_number_str;
    }
    
    public static synchronized String decimal_number(String pm_value_str, int nb_digits) {
    	return decimal_number(pm_value_str, nb_digits, true);
    }
    				
    /**
     * A comma is accepted as the decimal separator: "3,14" is read as 3.14. Unparsable or null
     * text is logged and gives "NaN".
     */
    public static synchronized String decimal_number(String pm_value_str, int nb_digits, boolean rounded) {
    	try {
        	float pm_value = Float.valueOf(pm_value_str.replace(',', '.'));
            return decimal_number(pm_value, nb_digits, rounded);
        } catch (Exception e) {
        	MyLog.e("decimal_number", e.toString() + " while reading PM value." );
        	return String.valueOf(Float.NaN);
        }
    }
    
    /**
     * Parses base-16 text of any length and returns it in base 10, so "1F" gives "31"; BigInteger
     * also accepts a leading '-'. Invalid or null input gives null.
     */
    public static synchronized String hexa_number_to_decimal(String hexa_str) {
        String pin_str = null;
    	try {
    		BigInteger pin_big = new BigInteger(hexa_str, 16);
    	    pin_str = pin_big.toString(10);
    	} catch (Exception e) {
    		// invalid input: null is returned
    	}    
        return pin_str;    
    }
    
    /**
     * Parses yyyy-MM-ddTHH:mm:ss in UT; text after the seconds is ignored because only a prefix
     * has to match. Null on failure, after logging.
     */
    public static synchronized Date iso_8601(String iso8601_date) {
		try {
			return isoDateFormat.parse(iso8601_date);
		} catch (Exception e) {
			MyLog.e("iso_8601", " " + e);
		}	
    	return null;
		
    }
    
    /**
     * Reads yyMMddHHmmss in UT; SimpleDateFormat places the two-digit year within 80 years before
     * and 20 years after the time the formatter was created. Null on failure.
     */
    public static synchronized Date atmo_date(String atmo_date) {		
		try {
			return atmoDateFormat.parse(atmo_date);
		} catch (Exception e) {
			MyLog.e("sdf_ATMOTAG", " " + e);
		}	
    	return null;
		
    }
    
    /**
     * Requires milliseconds after a dot; null on failure.
     */
    public static synchronized Date iso_8601_L(String iso8601_date) {		
		try {
			return isoDateFormatMillis.parse(iso8601_date);
		} catch (Exception e) {
			MyLog.e("iso_8601", " " + e);
		}	
    	return null;
		
    }
	/**
	 * Slices a yyyy-MM-ddTHH:mm:ss string at fixed positions into six binary bytes: day, month,
	 * two-digit year, hour, minute and second. Each field is read as a decimal number, so "08"
	 * becomes 8, not BCD. Short or non-numeric input gives null.
	 */
	public static synchronized byte[] iso_date_to_DATA_frame_date(String iso_date) {
		try {
			return new byte[] {
					(byte) Byte.valueOf(iso_date.substring(8, 10)), // day
					(byte) Byte.valueOf(iso_date.substring(5, 7)),  // month
					(byte) Byte.valueOf(iso_date.substring(2, 4)),  // year
					(byte) Byte.valueOf(iso_date.substring(11, 13)),// hour
					(byte) Byte.valueOf(iso_date.substring(14, 16)), // min
					(byte) Byte.valueOf(iso_date.substring(17, 19))  // sec
					};
		} catch (Exception e) {
			// malformed date: null is returned
		}
		return null;
	}
	
	public static synchronized byte[] system_date_to_DATA_frame_date(long ts) {
		try {
			// Formats ts in UT first, so the frame fields are in UT.
			return iso_date_to_DATA_frame_date(iso_date(ts));			
		} catch (Exception pe) {
			// malformed date: null is returned
		}
		return null;
	}
	
	/**
	 * Reads len ASCII bytes as yyMMddHHmmss and returns them as a UT ISO string. When parsing
	 * fails, atmo_date returns null, and the NullPointerException from getTime lands in the catch,
	 * giving null.
	 */
	public static String atmo_date_to_iso_date(byte [] atmo_date, int offset, int len) {
		try {
			return Utils.iso_date(Utils.atmo_date(Utils.byte_array_to_string(atmo_date, offset, len)).getTime());			
		} catch (Exception pe) {
			// malformed date: null is returned
		}
		return null;
	}
	
	public static String atmo_date_to_iso_date(byte [] atmo_date, int offset, int len, String atmo_format) {
		try {
			return Utils.iso_date(Utils.atmo_date(Utils.byte_array_to_string(atmo_date, offset, len)).getTime());			
		} catch (Exception pe) {
			// malformed date: null is returned
		}
		return null;
	}
	
	/**
	 * Twelve-digit UT form, the inverse of atmo_date.
	 */
	public static synchronized String atmotag_date(long ts) {
		Date pod_date = new Date(ts);
		return  atmoDateFormat.format(pod_date);
	}
	
	/**
	 * Formats in UT, with the leading blank of senspodDateFormat.
	 */
	public static synchronized String senspod_date(long ts) {
		Date pod_date = new Date(ts);
		return  senspodDateFormat.format(pod_date);
	}

	/**
	 * Copies nb_of_bytes bytes from offset into a new array; an out-of-range request or a null
	 * array gives null.
	 */
	public static synchronized byte[] extract_bytes(byte[] data, int offset, int nb_of_bytes) {
		try {
			final byte[] result = new byte[nb_of_bytes];
			System.arraycopy(data, offset, result, 0, nb_of_bytes);
			return result;
		} catch (Exception e) {
			// out of range: null is returned
		}
		return null;
	}
	
	/**
	 * Reads the two bytes just before the trailer, big-endian: a 10-byte frame with a 1-byte
	 * trailer reads indexes 7 and 8. The long is cut to a short, so values from 0x8000 up come out
	 * negative.
	 */
	public static synchronized short extract_checksum(byte[] frame, byte[] header_or_tailer) {
		return (short) Utils.extract_long(frame, frame.length - header_or_tailer.length - 2, 2);
	}	
	
	/**
	 * String.getBytes uses the platform default charset, so a non-ASCII character can give several
	 * bytes.
	 */
	public static synchronized String display_hexa(String str) {		
		return display_hexa(str.getBytes());
	}
	
	public static synchronized String display_hexa(String str, String sep) {		
		return display_hexa(str.getBytes(), sep);
	}
	
	public static synchronized String display_hexa(byte[] msg) {		
		return display_hexa(msg, " ");
	}
	
	public static synchronized String display_hexa(byte[] msg, String sep) {
		return display_hexa(msg, sep, 0, msg.length);
	}
	
	/**
	 * Each byte becomes two uppercase hex digits followed by sep, the last byte included:
	 * {0x0A,0xFF} with " " gives "0A FF ". A null sep gives digits only. The caller must keep
	 * offset + len within msg.
	 */
	public static synchronized String display_hexa(byte[] msg, String sep, int offset, int len) {
		StringBuilder sb = new StringBuilder(msg.length);
		int i_byte;
		for(int index=0; index < len; index++) {
			i_byte = (int) msg[offset] &0x00000000000000ff;
			if (i_byte < 16) {
				sb.append("0"); // to complete missing 0
			}
			sb.append(Integer.toHexString(i_byte).toUpperCase());
			if (null != sep) {
				sb.append(sep);
			}
			offset++;
		}
		return sb.toString();
	}	

	/**
	 * Percent-encodes every byte, letters and digits included: {0x0A,0xFF} gives "%0A%FF".
	 */
	public static synchronized String url_hexa(byte[] url) {
		StringBuilder sb = new StringBuilder(url.length);
		int i_byte;
		for(int index=0; index < url.length; index++) {
			i_byte = (int) url[index] &0x00000000000000ff;
			sb.append('%');
			if (i_byte < 16) {
				sb.append('0'); // to complete missing 0
			}
			sb.append(Integer.toHexString(i_byte).toUpperCase());
		}
		return sb.toString();
	}		
	
	/**
	 * Below 1024 the count is printed as it is with " o"; from 1048576 up it is divided by 1048576
	 * with " Mb"; in between, by 1024 with " Kb". Example 1536 with one digit gives "1.5 Kb".
	 */
	public static synchronized String display_size(long size, int nb_digits) {
		if (size < 1024) {
			return String.valueOf(size) + " o";
		} else if (size >= 1048576) {
			return decimal_number(size / 1048576.0F, nb_digits) + " Mb";
		} else {
			return decimal_number(size / 1024.0F, nb_digits) + " Kb";
		}
	}
	
   /**
    * Uses the same thresholds as display_size above, appends to sb and returns it for chaining.
    */
   public static synchronized StringBuilder display_size(StringBuilder sb, long size, int nb_digits) {
        if (size < 1024) {
            return sb.append(size).append(" o");
        } else if (size >= 1048576) {
            return sb.append(decimal_number(size / 1048576.0F, nb_digits)).append(" Mb");
        } else {
            return sb.append(decimal_number(size / 1024.0F, nb_digits)).append(" Kb");
        }
    }
	
	/**
	 * XORs the bytes from offset up to, but not including, index before; before is an end index,
	 * not a count. A null array, or before at or below offset, gives 0.
	 */
	public static synchronized byte xor_byte_checksum(byte [] byte_array, int offset, int before) {
		byte checksum = 0x00;
		if (byte_array != null) {
			int i = offset;
			while(i<before) {
				checksum = (byte) (checksum ^ byte_array[i]);
				i++;
			}
			return checksum;
		}
		return checksum;
	}
	
	
	/**
	 * intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. A null array or element is
	 * caught and gives null.
	 */
	public static synchronized int[]    Float2int(Float[] float_array) {
		try {
			int[] result = new int[float_array.length];
			int i = 0;
			for (Float f : float_array) {
				result[i++] = f.intValue();
			}
			return result;
		} catch (Exception e) {
			// null element: null is returned
		}
		return null;
	}	
	
	/**
	 * Unboxes each element; a null array or element gives null.
	 */
	public static synchronized float[]  Float2float(Float[] float_array) {
		try {
			float[] result = new float[float_array.length];
			int i = 0;
			for (Float f : float_array) {
				result[i++] = f;
			}
			return result;
		} catch (Exception e) {
			// null element: null is returned
		}
		return null;
	}
    
    /**
     * 100 gives 212, and -40 gives -40.
     */
    public static synchronized float celcius_to_fahrenheit(float celcius) {
    	return (float) (32.0 + (celcius * 9.0 / 5.0));
    }
	
	synchronized public static int[] hexaStringListToArray(String str_list) {
		return hexaStringListToArray(str_list, " ");
	}	
	    
	/**
	 * String.split takes a regular expression, so a delimiter such as "." or "|" must be escaped.
	 * Each token is parsed as hex, so "0A FF" gives {10, 255}. An empty token, from two delimiters
	 * in a row or from an empty string, fails to parse and makes the whole result null.
	 */
	synchronized public static int[] hexaStringListToArray(String list_of_numbers, String delimiter) {
		int[] byte_array = null;
		try {
			String[] str_byte_array;
			str_byte_array = list_of_numbers.split(delimiter);
			byte_array = new int[str_byte_array.length];
			for (int i = 0 ; i < str_byte_array.length; i++) {
				byte_array[i] = Integer.parseInt(str_byte_array[i], 16);
			}
		} catch (Exception e) {
			MyLog.e("hexaStringListToArray", " conversion " + e);
			byte_array = null;
		}
		return  byte_array;
	}
	
	/**
	 * Parses the same way on single spaces and returns an ArrayList of Integer; any bad token
	 * gives null.
	 */
	synchronized public static ArrayList hexaStringListToArrayList(String str_list) {
		ArrayList<Integer>  int_array = null;
		try {
			String[] str_int_array;
			str_int_array = str_list.split(" ");
			int_array = new ArrayList<Integer>();
			for (int i = 0 ; i < str_int_array.length; i++) {
				int_array.add(Integer.parseInt(str_int_array[i], 16));
			}
		} catch (Exception e) {
			MyLog.e("hexaStringListToArrayList", " conversion " + e);
			int_array = null;
		}
		return  int_array;
	}
	
	/**
	 * Each token becomes its hex value as a float: "0A FF" gives [10.0, 255.0].
	 */
	synchronized public static ArrayList hexaStringListToArrayListFloat(String str_list) {
		ArrayList<Float>  float_array = null;
		try {
			String[] str_float_array;
			str_float_array = str_list.split(" ");
			float_array = new ArrayList<Float>();
			for (int i = 0 ; i < str_float_array.length; i++) {
				float_array.add((float) Integer.parseInt(str_float_array[i], 16));
			}
		} catch (Exception e) {
			MyLog.e("hexaStringListToArrayList", " conversion " + e);
			float_array = null;
		}
		return  float_array;
	}	
	
	/**
	 * Each group of nb_bytes_per_float tokens is read big-endian into one value. Example: "01 02"
	 * with 2 gives 258.0. Extra trailing tokens are cut off.
	 */
	synchronized public static ArrayList hexaStringListToArrayListFloat(String str_list, int nb_bytes_per_float) {
		ArrayList<Float>  float_array = null;
		
		try {
			String[] str_float_array;
			str_float_array = str_list.split(" ");
			float_array = new ArrayList<Float>();
			
			int length = str_float_array.length;
			
			// split returns an empty array only when the text holds nothing but spaces.
			if (length != 0) {
				if ((length % nb_bytes_per_float) != 0) {
					// Drops the tokens that do not fill a whole group: five tokens with two per
					// value keep four. A nb_bytes_per_float of zero throws ArithmeticException
					// here, and the result is null.
					length = (length/nb_bytes_per_float) * nb_bytes_per_float;
					MyLog.w("hexaStringListToArrayListFloat", " nb of bytes (" + nb_bytes_per_float + ") per float inadequat versus length  (" + float_array.size() + "), corrected to: " + length);
				}
			
				long val;
				int limit = length - nb_bytes_per_float;
				int nb_bytes_per_float_minus_1 = nb_bytes_per_float -1;
				int shift_offset;
				for (int i = 0 ; i <= limit; i+=nb_bytes_per_float) {
					val = 0;
					shift_offset = 0;
					// The last token of a group gets shift 0 and the first gets the highest shift,
					// so the first token is the most significant. Values above 2^24 can lose
					// precision when cast to float.
					for (int j = nb_bytes_per_float_minus_1 ; j>=0 ; j--) {
						val += Long.parseLong(str_float_array[i+j], 16) << shift_offset;
						shift_offset+=8;
					}
					float_array.add((float)val);
				}
			} else {
				MyLog.w("hexaStringListToArrayListFloat", " len null ");
				float_array = null;
			}	
		} catch (Exception e) {
			MyLog.e("hexaStringListToArrayList", " conversion " + e);
			float_array = null;
		}
		return  float_array;
	}		
	
	/**
	 * Keeps the low eight bits of each token, so "FF" gives -1. The MAC converters call it with
	 * ":".
	 */
	synchronized public static byte[] hexaStringListToByteArray(String list_of_numbers, String delimiter) {
		byte[] byte_array = null;
		try {
			String[] str_byte_array;
			str_byte_array = list_of_numbers.split(delimiter);
			byte_array = new byte[str_byte_array.length];

			for (int i = 0 ; i < str_byte_array.length; i++) {
				byte_array[i] = (byte) Integer.parseInt(str_byte_array[i], 16);
			}
			
			
		} catch (Exception e) {
			MyLog.e("hexaStringListToArray", " conversion " + e);
			byte_array = null;
		}
		return  byte_array;
	}	
	
	/**
	 * Needs a fully qualified name; any failure is logged and gives null.
	 */
	public static synchronized Class build_class(String class_name) {
		try {
			return Class.forName(class_name);
		} catch (Exception e) {
			MyLog.e("Build class", "Error retrieving class by name (" + class_name + ")\n " + e);
			return null;
		}
	}
	
	/**
	 * Loads class_name with the loader of parent_class and calls its no-argument constructor; a
	 * missing class, a missing constructor or a lack of access is logged and gives null.
	 */
	public static synchronized Object build_object(Class parent_class, String class_name) {
		try {
			return parent_class.getClassLoader().loadClass(class_name).newInstance();
		} catch (Exception e) {
			MyLog.e("Build object", "Error retrieving object by Class&name (" + class_name + ")\n " + e);
			return null;
		}
    }

	/**
	 * directory is a sub directory of the norlavio base directory, not a full path, and a null
	 * directory means the base itself. FILE_FORCE_NEW deletes any existing file first, so the file
	 * ends up holding only str, and a null str leaves it empty. When str is given, the writer is
	 * closed before returning.
	 */
	public static synchronized File write_file(String directory, String file_name, String str) {
		File f = null;
		try {
			f = get_or_create_norlavio_sub_dir_file(directory, file_name, FILE_FORCE_NEW);
			if (f == null) {
				MyLog.e("Write_file", "Cannot create file on: " + directory + "\\" +  file_name);
				return null;
			} else if (!f.canWrite()) {
				MyLog.e("Write_file", "Cannot write in file: " + f.getName());
				return null;
			} else {
				if (str != null) {
					BufferedWriter out = new BufferedWriter(new FileWriter(f));
					out.write(str);
					out.flush();
					out.close();
				}
			}
			return f;
		} catch (Exception e) {
			MyLog.e("Write_file", "Cannot write in file: " + f.getName());
			MyLog.e("Write_file", e.toString());
			return null;
		} 
	}
	
	public static synchronized BufferedWriter append_file(String directory, String file_name, String str) {
		return append_file(directory, file_name, str, true);
	}
	
	
	/**
	 * Opens the file in append mode and creates it if absent. With close true the returned writer
	 * is already closed. With close false it is flushed but left open, and the caller owns it and
	 * must close it.
	 */
	public static synchronized BufferedWriter append_file(String directory, String file_name, String str, boolean close) {
		File f = null;
		try {
			f = get_or_create_norlavio_sub_dir_file(directory, file_name, FILE_GET_OR_CREATE);
			if (f == null) {
				MyLog.e("Write_file", "Cannot create file on: " + directory + "\\" + file_name);
				return null;
		    } else if (!f.canWrite()) {
				MyLog.e("Write_file", "Cannot write in file " + f.getName());
				return null;
		    } else {
				BufferedWriter buf_write = new BufferedWriter(new FileWriter(f, true));
				buf_write.write(str);
				if (close) {
					buf_write.close();
				} else {
					buf_write.flush();
				}
			    return buf_write;
			}
		} catch (Exception e) {
			MyLog.e("Write_file", "Cannot write in file " + f.getName());
			return null;
		}
	}
	
	/**
	 * Takes the File directly and creates it when absent; createNewFile needs the parent directory
	 * to exist. The close flag works as in the overload above.
	 */
	public static synchronized BufferedWriter append_file(File f, String str, boolean close) {
		try {
			if (f == null) {
				MyLog.e("Write_file", "Cannot create null file");
				return null;
			} else if (!((f.exists() == true) || (f.createNewFile() == true))) {
				MyLog.e("Write_file", "Cannot create file " + f.getName());
				return null;
		    }  else if (!f.canWrite()) {
				MyLog.e("Write_file", "Cannot write in file " + f.getName());
				return null;
		    } else {
				BufferedWriter buf_write = new BufferedWriter(new FileWriter(f, true));
				buf_write.write(str);
				if (close) {
					buf_write.close();
				} else {
					buf_write.flush();
				}
			    return buf_write;
			}
		} catch (Exception e) {
			MyLog.e("Write_file", "Cannot write in file " + f.getName());
			return null;
		}
	}
	
	/**
	 * Never creates the file, but the sub directory under the norlavio base is created on the way
	 * if missing. Returns the File only when it exists and is readable.
	 */
	public static synchronized File open_existing_file_read(String directory_path, String file_name) {
		File f = null;
		try {
			f = get_or_create_norlavio_sub_dir_file (directory_path, file_name, FILE_ERROR_IF_ABSENT);
			if (f == null) {
				MyLog.e("Write_file", " error file absent: " + directory_path + "\\" + file_name);
				return null;
	        } else if (!f.canRead()) {
				MyLog.e("Open_file", "Cannot read in file: " + directory_path + "\\" + file_name);
				return null;
	        } else {
	        	return f;
	        }
		} catch (Exception e) {
			MyLog.e("Open_file", "Cannot open in file " + directory_path + "\\" + file_name);
			return null;
		}
	}
	
	/**
	 * The target is first recreated empty with FILE_FORCE_NEW, and renameTo then moves the old
	 * file onto that path. If renameTo fails, the empty target file remains and false is returned.
	 */
	public static synchronized boolean file_rename(String directory_path, String old_file_name, String new_file_name) {
        try {
	        File old_file = Utils.open_existing_file_read(directory_path, old_file_name);
	        if (old_file != null) {
		        	File new_file = Utils.get_or_create_norlavio_sub_dir_file(directory_path, new_file_name, FILE_FORCE_NEW);
		        	if (new_file != null && new_file.canWrite()) {
		        		return old_file.renameTo(new_file);
		        	}
		    }
        } catch (Exception e) {
        	MyLog.e("file rename", e.toString());
        }
        return false;
	}
	
	/**
	 * Both names are relative to sub directories of the norlavio base directory; unlike
	 * file_rename, it does not check that the target is writable.
	 */
	public static synchronized boolean file_move(String directory_path_old, String old_file_name, String directory_new_path, String new_file_name) {
        File old_file = Utils.open_existing_file_read(directory_path_old, old_file_name);
	        if (old_file != null) {
	        	File new_file = Utils.get_or_create_norlavio_sub_dir_file(directory_new_path, new_file_name, FILE_FORCE_NEW);
	        	if (new_file != null) {
	        		return old_file.renameTo(new_file);
	        	}
	        }
        return false;
	}
	
	/**
	 * Works on full paths, not on the norlavio directory. The destination is deleted and recreated
	 * before the source is opened, so a missing source leaves an empty destination and returns
	 * false.
	 */
	public static synchronized boolean file_copy(String old_file_path, String new_file_path, boolean delete) {
		FileInputStream in = null;
		FileOutputStream out = null;
		File new_f = null;
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
		boolean success = false;

		try{
		   // Copy data from instream to outstream and close the two stream
		   new_f = new File(new_file_path);
		   if (new_f.exists()) {
			   new_f.delete();
		   }
		   if (new_f.createNewFile() == false) {
				return false;
		   } else if (!new_f.canWrite()) {
				return false;
		   }
		   
 			   in = new FileInputStream(old_file_path);
			   out = new FileOutputStream(new_file_path);
			   
			   sourceChannel = in.getChannel();
			   destinationChannel = out.getChannel();
			   sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
			   success = true;
		} catch(Exception e){
		   e.printStackTrace();
		   MyLog.e("file_copy", old_file_path + "->" + new_file_path + " " + e.toString());
		   if (new_f != null) {
			   MyLog.e("file_copy", "path: " + new_f.getAbsolutePath());
		   }
		} finally {
			// Each close has its own try, so one failing close does not skip the others.
			try {
				if(sourceChannel != null) {
					sourceChannel.close();
				}
			} catch (IOException e1) {
			}
			try {
				if(destinationChannel != null) {
					destinationChannel.close();
				}
			} catch (IOException e1) {
			}
			try {
				if(in != null) {
					in.close();
				}
			} catch (IOException e1) {
			}
			try {
				if(out != null) {
					out.close();
				}
			} catch (IOException e1) {
			}			   
		}
		//Delete file after copy
		if ((success == true) && (delete == true)) {
        	// The source is deleted only after a successful copy, and the result then reports
        	// whether that deletion worked.
        	File old_file = new File(old_file_path);
        	success = old_file.delete();
		}
		return success;
	}
	
	/**
	 * English three-letter month names, paired by index with the two-digit numbers on the next
	 * line.
	 */
	static final String monthName [] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",  "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	static final String monthNumber [] = {"01", "02", "03", "04", "05", "06",  "07", "08", "09", "10", "11", "12"};
	public static final HashMap<String,String> hmonth = new HashMap();

	
	static {
		// Static blocks run in textual order, so hmonth already exists when this loop fills it.
		for (int i = 0; i< monthName.length; i++) {
			hmonth.put(monthName[i], monthNumber[i]);
		}
	}
	
	public static synchronized String month_id(String date_month) {
		// Case-sensitive lookup: "Feb" gives "02", while "feb" or any unknown name gives null.
		return hmonth.get(date_month);
	}
	
	/**
	 * Modes for get_or_create_norlavio_sub_dir_file; any other value makes it return null.
	 */
	public static final int FILE_ERROR_IF_EXISTS = 1;
	public static final int FILE_FORCE_NEW       = 2;
	public static final int FILE_GET_OR_CREATE   = 3;
	public static final int FILE_ERROR_IF_ABSENT = 4;
	
	/**
	 * One shared CRC32, so CRC16 must stay synchronized and reset it on each call, or the previous
	 * data would carry into the next checksum.
	 */
	static CRC32 crc = new CRC32();	
	public static synchronized short CRC16(byte[] data, int first, int len) { // lower 16 bits of a CRC32
		crc.reset();
		crc.update(data, first, len);
		// The masked value is cast to short, so results from 0x8000 upward are negative.
		return (short) (crc.getValue() & 0xFFFFL);
	}
	
	public static byte CRC8(byte[] data, int first, int len) { // xor checksum of data[first..len[
		// Example: first 2 and len 5 cover indexes 2, 3 and 4. This method is not synchronized
		// itself; the lock is taken inside xor_byte_checksum.
		return Utils.xor_byte_checksum(data, first, len);
	}

	/**
	 * Prefers "/sd" when it is an existing directory, and otherwise uses the root of Android
	 * external storage.
	 */
	public static synchronized String get_base_dir() {
		File file_sdcard = new File("/sd");
		if (file_sdcard.exists() && file_sdcard.isDirectory()) {
			return "/sd";
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}	
	
	/**
	 * mkdir creates only the last level, so base must exist; an existing path is returned even
	 * when it is a plain file.
	 */
	public static synchronized File get_or_create_dir(String base, String sub_dir) {
		File file_dir = new File(base + File.separator + sub_dir);
		if (file_dir.exists() || file_dir.mkdir()) {
		    return file_dir;
		} else {
			return null;
		}
	}
	
	/**
	 * Creates the norlavio directory under get_base_dir when needed; null when that fails.
	 */
	public static synchronized File get_or_create_norlavio_base_dir_file() {
		try {
			return get_or_create_dir(get_base_dir(), norlavio_sub_dir);			
		} catch (Exception e) {
			MyLog.e("get_or_create_norlavio_base_dir_file", e.toString());
			return null;
		}
	}
	
	
	public static synchronized String get_or_create_norlavio_base_dir_string() {
		try {
			// A null from the File call raises a NullPointerException, which is caught here, so
			// the result is null.
			return get_or_create_norlavio_base_dir_file().getAbsolutePath();
		} catch (Exception e) {
			MyLog.e("get_or_create_norlavio_base_dir_string", e.toString());
			return null;
		}
	}

	public static synchronized File get_or_create_norlavio_sub_dir(String sub_dir) {
		try {
			// A null sub_dir gives the base directory itself.
			if (sub_dir == null) {
				return get_or_create_norlavio_base_dir_file();
			} else {
				return get_or_create_dir(get_or_create_norlavio_base_dir_string(), sub_dir);
			}
		} catch (Exception e) {
			MyLog.e("get_or_create_norlavio_sub_dir", e.toString());
		}
		return null;
	}
		
	
	/**
	 * The mode must be one of the FILE_ constants. Any other value gives null. A null sub_dir
	 * means the norlavio base directory. A null file_name always gives null.
	 */
	public static synchronized File get_or_create_norlavio_sub_dir_file(String sub_dir, String file_name, int mode) {
		File file_f = null;
		if (file_name == null) {
			return null;
		}
		try {	
			File dir = null;
			// Chooses the directory the same way as get_or_create_norlavio_sub_dir.
			if (sub_dir == null) {
				dir = get_or_create_norlavio_base_dir_file();
			} else {
				dir = get_or_create_dir(get_or_create_norlavio_base_dir_string(), sub_dir);
			}
			if (dir == null) {
				MyLog.e("get_or_create_norlavio_sub_dir_file", " cannot create file");
				return null;
			} else if (dir.exists() || ((dir.mkdirs() == true)) || dir.exists() ) {
				file_f = new File(dir, file_name);
				switch (mode) {
				case (FILE_GET_OR_CREATE) :
					// keeps an existing file, creates it otherwise
					file_f.createNewFile();
					// isFile rejects a directory of the same name.
					if (file_f.exists() && file_f.isFile()) {
						return file_f;
					} else {
						return null;
					}
				case (FILE_FORCE_NEW) : 
					// Deleting first leaves the new file empty; if the delete fails, the old file
					// is kept and still returned.
					if (file_f.exists()) {
						file_f.delete();
					}
					file_f.createNewFile();
					if (file_f.exists() && file_f.isFile()) {
						return file_f;
					} else {
						return null;
					}
				case (FILE_ERROR_IF_EXISTS) : 
					// An existing file gives null, so the caller can tell that no new file was
					// made.
					if (file_f.exists()) {
						return null;
					} else {
						file_f.createNewFile();
						if (file_f.exists() && file_f.isFile()) {
							return file_f;
						} else {
							return null;
						}
					}
				case (FILE_ERROR_IF_ABSENT) : 
					// Never creates anything; a missing path or a directory gives null.
					if (file_f.exists() && file_f.isFile()) {
						return file_f;
					} else {
						if (file_f.exists() && file_f.isFile()) {
							return file_f;
						} else {
							return null;
						}
					}
				default :
					return null;
				}
			} else {
				return null;
			}			
		} catch (Exception e) {
			// An IOException from createNewFile, for example in an unwritable directory, ends here
			// as null.
			MyLog.e("get_or_create_norlavio_sub_dir_file", e.toString());
			return null;
		}
	}
    
    public static synchronized byte [] trim_frame(byte [] merged_array, byte remove_a9) {
    	// Same result as the three-argument form, without the adjacency flag.
    	return trim_frame(merged_array, remove_a9, null);
    }
    
    /**
     * Returns the tail of the frame that starts at the last occurrence of the marker byte, or null
     * when the marker is absent. When the marker is at index 0, the input array itself is
     * returned, not a copy. If remove_a9_A9 is given, its first element is set to a Boolean that
     * is true when the last two markers are adjacent. Example {0x01,0xA9,0xA9,0x05} with 0xA9
     * gives {0xA9,0x05} and true.
     */
    public static synchronized byte [] trim_frame(byte [] merged_array, byte remove_a9, Object [] remove_a9_A9) {
		byte [] trimmmed_array;
		// index of the occurrence before the last one
		int single_a9 = -1;
		
		int a9_index = -1;
		for (int i = 0; i < merged_array.length; i++) {
			if (remove_a9 == merged_array[i]) {
				// Each match moves the previous last index into single_a9.
				single_a9 = a9_index;
				a9_index = i;
			}
		} 
		
		if (-1 == a9_index) {
			trimmmed_array = null;
		} else {
			if (a9_index != 0) {      
				trimmmed_array = new byte[merged_array.length - a9_index];
				System.arraycopy(merged_array, a9_index, trimmmed_array, 0, merged_array.length - a9_index);
			} else {
				trimmmed_array = merged_array;
			}
			if (remove_a9_A9 != null) {
				remove_a9_A9[0] = (single_a9 != -1) && (1 == a9_index - single_a9);
			}
		}
		return trimmmed_array;
    }
    
    /**
     * Undoes bitstuffA7: each stuff byte is dropped, and the byte after it is ORed with 0x20.
     * Example {0x01,0xA9,0x87,0x02} with 0xA9 gives {0x01,0xA7,0x02}. The input buffer is
     * overwritten in place while it is compacted, and the result is a new array of the compacted
     * length.
     */
    public static synchronized byte[] destuf(byte [] buffer, byte stuff) {		
		int offset = 0;
		int len = 0;
		if (buffer == null) {
			return null;
		} else {
			len = buffer.length;
		}		
		int read_index       = offset;
		int write_index      = offset;
		while((read_index < len)) {
			// A copy is only needed once a stuff byte has put read_index ahead of write_index.
			if (read_index != write_index) {
				buffer[write_index] = buffer[read_index];
			}
			// replace with (d|0x20) if the stuff byte is found:
			if (stuff == buffer[read_index]) {
				read_index++;
				// A stuff byte in last place has no byte after it; the loop stops without counting
				// it, so it is left out of the result.
				if (len == read_index) {
					MyLog.e("Destuf", "Destufing error, last byte is mapped!");
					break;
				}
				buffer[write_index] = (byte) (buffer[read_index] | 0x20);
			}
			read_index++;
			write_index++;
		}
		byte [] new_byte_array = new byte[write_index - offset];
		System.arraycopy(buffer, offset, new_byte_array, 0, new_byte_array.length);
		return new_byte_array;
	} 
    
    public static synchronized byte[] destuffa9(byte [] buffer){
    	// 0xA9 is the escape byte that bitstuffA7 writes.
    	return destuf(buffer, (byte) 0xa9);
    }
	
    /**
     * Escapes 0xA7, 0xA8 and 0xA9 as 0xA9 followed by the byte masked with 0x8F, which gives 0x87,
     * 0x88 and 0x89; destuffa9 restores them by ORing 0x20. Example {0x10,0xA8} gives
     * {0x10,0xA9,0x88}.
     */
    public static synchronized byte[] bitstuffA7(byte [] buffer) {		
		int offset = 0;
		int len = buffer.length;
		int read_index       = offset;
		// A byte can at most double, so twice the input length is always enough; the result is
		// trimmed to write_index afterwards.
		byte [] new_byte_array_max = new byte[len*2];
		int write_index = 0;
		while((read_index < len)) {
			// replace with a9 (d&0x8F) if a7, a8 or a9 is found:
			if ((((byte) 0xA7 == buffer[read_index])) 
			||  (((byte) 0xA8 == buffer[read_index])) 
			||  (((byte) 0xA9 == buffer[read_index]))) {
				new_byte_array_max[write_index++] = (byte) 0xA9;
				new_byte_array_max[write_index++] = (byte) (buffer[read_index++] & (byte) 0x8F);
			} else {
				new_byte_array_max[write_index++] = buffer[read_index++];
			}
		}
		byte [] new_byte_array = new byte[write_index];
		System.arraycopy(new_byte_array_max, 0, new_byte_array, 0, write_index);
		return new_byte_array;
	}
	
	synchronized public static int extract_bits(byte data_byte, byte bit_mask) {
		// Masks the unsigned byte and moves the field down by the mask's count of trailing zeros.
		// Example 0xB4 with mask 0x30: 0xB4 & 0x30 = 0x30, the mask has four trailing zeros, and
		// the result is 3. Because the bits below the field are already zero, the rotation acts as
		// a right shift; a zero mask gives 0.
		return Integer.rotateRight(Utils.byte_to_unsign_int(data_byte) & bit_mask,  Integer.numberOfTrailingZeros(Utils.byte_to_unsign_int(bit_mask)));
	}	
	
	/**
	 * Pads sb on the left with blanks up to len and returns its text; sb itself is changed as
	 * well. Example "12" with len 5 gives "   12". When more blanks are needed than the literal
	 * holds, the result stays shorter than len. A null sb gives null.
	 */
	public static synchronized String prepend_blank(StringBuilder sb, int len) {
		if (sb == null) {
			return null;
		} else {
			int sb_length = sb.length();
			if (sb_length < len) {
				int nb_of_chars_to_add = len - sb_length; // at most 44 blanks available
				sb.insert(0, "                                            ", 0, (nb_of_chars_to_add <=44) ? nb_of_chars_to_add : 44);
			} else {
				return sb.toString();
			}
		}
		return sb.toString();
	}	

	/**
	 * Removes every occurrence of del: "a:b:c" with ':' gives "abc". Text without del, or empty
	 * text, is returned as the same object.
	 */
	public static synchronized String remove_char(String src_str, char del) {
		StringBuilder result = new StringBuilder();
		int len = src_str.length();
		int current_i, last_i, start_i;
		if (len > 0) {
			start_i = 0;
			last_i = src_str.indexOf(del);
			if (last_i >= 0) {
				do {
					current_i = last_i;
					result = result.append(src_str.substring(start_i, current_i));
					start_i = current_i+1;
					current_i = src_str.indexOf(del, current_i+1);
					last_i = current_i;
				} while (current_i >=0);
				src_str = result.append(src_str.substring(start_i, len)).toString();
			}
		}
		return  src_str; 
			
	}	
	
    /**
     * Reads a dotted quad a.b.c.d as a<<24 | b<<16 | c<<8 | d, with the first part highest. Fewer
     * than four parts, or a non-numeric part, throws, and nothing is caught; a part above 255
     * spills into the next byte.
     */
    public static synchronized long ipToLong(String ipAddress) {

        long result = 0;
        String[] atoms = ipAddress.split("\\.");

        for (int i = 3; i >= 0; i--) {
            result |= Long.parseLong(atoms[3 - i]) << (i * 8);
        }

        return result & 0xFFFFFFFF;
    }
    
    /**
     * Takes the low byte first and inserts each part at the front, so the lowest byte ends up
     * last; bits above the low 32 are ignored.
     */
    public static synchronized String longToIp(long ip) {
        StringBuilder sb = new StringBuilder(15);

        for (int i = 0; i < 4; i++) {
            sb.insert(0, Long.toString(ip & 0xff));
            if (i < 3) {
                sb.insert(0, '.');
            }
            ip = ip >> 8;
        }

        return sb.toString();
    }
    
    public static synchronized String toHex(String ipAddress) {
        // Lowercase hex without leading zeros, since Long.toHexString drops them.
        return Long.toHexString(ipToLong(ipAddress));
    }
    
    /**
     * Order follows the set's iterator. A null or empty set gives null, and a non-String element
     * throws ClassCastException.
     */
    public static synchronized String[] setString2Array(Set set) {
    	if (set == null || set.size() == 0) {
    		return null;
    	}
    	Object[] objects = set.toArray();
    	String[] str_array = new String[objects.length];
    	for (int i = 0; i < objects.length; i++) {
    		str_array[i] = (String) objects[i];
    	}
    	return str_array;
    }
    
    // ddmm.mmmm (degrees and minutes) to decimal degrees
    public static synchronized String sexag_to_dec(String sexag_str) {
    	try {
    		// Example "4807.0380": dividing by 100 gives 48.07038, whose whole part, 48, is the
    		// degrees.
    		double degrees_minutes = Double.valueOf(sexag_str) / 100.0;
    		double degrees = Math.floor(degrees_minutes);
    		// The fraction 0.07038 is the minutes divided by 100, and dividing it by 0.6 turns it
    		// into degrees: 0.1173, so 48.1173 after rounding to seven places, printed as
    		// "48.1173000".
    		double decimal_degrees = Math.round(((degrees_minutes - degrees) / 0.6 + degrees) * 1E07) / 1E07;
    		return decimalFormat7.format(decimal_degrees);
    	} catch (Exception e) {
    		// Unparsable or null text is logged and gives null.
    		MyLog.e("Utils", "sexag_to_dec " + e);
    	}
    	return null;
    }
    
    /**
     * Copies the members of the object stored under key into a map of strings sorted by key. A
     * null json or an absent key gives null.
     */
    public static synchronized TreeMap<String, String> parse_JSON(JSONObject json, String key) {
    	TreeMap<String, String> map = new TreeMap<String, String>();
    	if (json == null) {
    		return null;
    	}
    	try {
    		if (!json.has(key)) {
    			return null;
    		}
    		// getJSONObject throws when the value is not an object, and the catch below then
    		// returns the map, still empty at that point.
    		JSONObject data = json.getJSONObject(key);
    		if (data == null) {
    			return map;
    		}
    		if (!data.getClass().getCanonicalName().contains("JSONObject")) {
    			return map;
    		}
    		Iterator<String> keys = data.keys();
    		while (keys.hasNext()) {
    			String data_key = keys.next();
    			map.put(data_key, data.getString(data_key));
    		}
    		return map;
    	} catch (Exception e) {
    		MyLog.e("parse_JSON_format_data_map_key", e.toString());
    		MyLog.e("parse_JSON_format_data_map_key: ", json.toString());
    	}
    	return map;
    }
    
    /**
     * Only a top-level "status" equal to "success" leads on to parse_JSON, and any other status
     * gives null. A missing status throws and gives null, as does invalid JSON.
     */
    public static synchronized TreeMap<String, String> parse_JSON_format_data_map_key(String json_str, String key) {
    	TreeMap<String, String> map = null;
    	try {
    		JSONObject json = new JSONObject(json_str);
    		String status = json.getString("status");
    		if (status != null && status.equals("success")) {
    			map = parse_JSON(json, key);
    		}
    	} catch (Exception e) {
    		MyLog.e("parse_JSON_format_data_map_key", e.toString());
    		MyLog.e("parse_JSON_format_data_map_key", json_str);
    		e.printStackTrace();
    	}
    	return map;
    }
    
    /**
     * Copies every top-level member into a HashMap, so key order is not kept; invalid JSON is
     * logged and gives null.
     */
    public static synchronized Map<String, String> parse_JSON_to_map(String json_str) {
    	try {
    		JSONObject json = new JSONObject(json_str);
    		Map<String, String> map = new HashMap<String, String>();
    		Iterator<String> keys = json.keys();
    		while (keys.hasNext()) {
    			String key = keys.next();
    			map.put(key, json.getString(key));
    		}
    		return map;
    	} catch (Exception e) {
    		MyLog.e("parse_JSON_to_map", e.toString());
    		MyLog.e("parse_JSON_to_map", json_str);
    		e.printStackTrace();
    	}
    	return null;
    }

}
