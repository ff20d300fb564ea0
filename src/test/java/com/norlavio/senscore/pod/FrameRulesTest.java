/*
 * Builds frames by hand and feeds them to the frame parsers to pin down the byte rules they check.
 * frame() writes the checksum into the last body byte, stuffs the body and adds the A7 and A8
 * delimiters. data() and intel() build the POD2 DATA and Intel bodies that frame() wraps. pod2(),
 * generic(), intel() and text() parse the result with Pod2Frame, GenericSensorFrame, IntelPodFrame
 * or SensLinkFrame, using fixed link, pod and address strings and the EPOCH and RECV times. The
 * DATA tests need the type 5 layout that PodLinkTest.storeParsingConfig stores. The remaining
 * tests cover Utils byte readers, DeviceDataFormat bitmap and GPS encoding, and a channel's
 * series.
 */
package com.norlavio.senscore.pod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.frame.GenericSensorFrame;
import com.norlavio.senscore.frame.IntelPodFrame;
import com.norlavio.senscore.frame.Pod2Frame;
import com.norlavio.senscore.frame.SensLinkFrame;
import com.norlavio.senscore.frame.SensorChannel;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.map.TrackingService;
import com.norlavio.senscore.util.GpsController;
import com.norlavio.senscore.util.LocationFix;
import com.norlavio.senscore.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules the frame parsing rests on: checksum and length, de-stuffing, DATA bitmaps, SensLink text. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

	/**
	 * Passed to every parse as the epoch string of the frame.
	 */
	static final String EPOCH = "2024-01-01T12:00:00";
	/**
	 * Passed to every parse as the receive time.
	 */
	static final String RECV = "1704110400000";

	@Test
	public void badChecksumOrLengthRejectsTheFrame() {
		// POD2 STATUS reply: [seq][mac8][len][type 1][fw][pod type][batt][mem][xor]
		byte[] status = {0, 2, 1, 2, (byte) 0xFF, (byte) 0xFE, 3, 4, 5, 11, 1, 0, 0, 0, 3, 0, 0, 0, 16, 37, 0, 0};
		// The body is cloned for each call because frame() writes the checksum into the array it
		// is given.
		assertTrue(pod2(frame(status.clone(), false)).isValid());
		// With true, frame() flips bit 0x10 of the checksum, so the frame fails its check.
		assertFalse(pod2(frame(status.clone(), true)).isValid());
		byte[] badLength = status.clone();
		// Index 9 is the length byte, after the sequence byte and the 8 MAC8 bytes. The 22-byte
		// body has 11 bytes of type and payload, the rule data() follows (22 - 11 = 11), so 12 no
		// longer matches.
		badLength[9] = 12;
		assertFalse(pod2(frame(badLength, false)).isValid());

		// AtmoTag (generic): [seq][len][code][xor]
		assertEquals("2", generic(frame(new byte[] {5, 1, 2, 0}, false)).getFrameCode());
		assertFalse(generic(frame(new byte[] {5, 1, 2, 0}, true)).isValid());
		// A length of 2 claims two bytes, but only one comes before the checksum.
		assertFalse(generic(frame(new byte[] {5, 2, 2, 0}, false)).isValid());

		// Intel: the size byte counts the bytes after size and type
		byte[] intel = intel();
		// intel() builds 34 bytes, and 34 minus the size and type bytes gives the valid size 32.
		intel[0] = 31;
		assertFalse(intel(frame(intel, false)).isValid());
	}

	@Test
	public void stuffedBytesAreRestored() {
		byte[] d = intel();
		// 0x1C sets bits 2, 3 and 4 of the sensor mask, which the expected values below show as
		// lum, voc and pres.
		d[16] = 0x1C;                                   // lum, voc, pres
		// The sensor values hold A7, A8 and A9 bytes, so stuffing must hide them in the frame and
		// parsing must put them back.
		d[24] = (byte) 0xA7;
		d[26] = (byte) 0xA8;
		d[27] = 0x03;
		d[28] = (byte) 0xA9;
		byte[] f = frame(d, false);
		// Only the first and last bytes may be delimiters; every byte between them must have been
		// stuffed.
		for (int i = 1; i < f.length - 1; i++) {
			assertTrue(f[i] != (byte) 0xA7 && f[i] != (byte) 0xA8);
		}
		SensorFrame frame = intel(f);
		assertTrue(frame.isValid());
		// 0xA7 = 167.
		assertEquals("167", frame.getValue("lum"));
		// 0xA8 = 168.
		assertEquals("168", frame.getValue("voc"));
		// 0x03A9 = 3 * 256 + 169 = 937, read high byte first.
		assertEquals("937", frame.getValue("pres"));
	}

	@Test
	public void dataFieldsFollowTheBitmapOfTheParsingConfig() throws Exception {
		PodLinkTest.storeParsingConfig("5");          // date 0, gps 1, uv 2, o3 3, tempint 4, humint 5
		// The uid's MAC8 fills bytes 1 to 8 of the body data() builds. Server type 5 selects the
		// layout just stored.
		IpodUID uid = PodUID.getOrCreateNamed("020C08FFFE000001", "SOURCE_IO_BT", "POD2-T");
		uid.set_pod_server_type("5");
		// The date field is sent as 12 ASCII characters, yyMMddHHmmss, which becomes the ISO date
		// checked below.
		byte[] date = "240315101530".getBytes();

		// Bitmap 0x29 = bits 0, 3 and 5, so the fields are date, o3 (0x012C = 300) and humint
		// (0x0037 = 55).
		SensorFrame f = pod2(frame(data(uid, new byte[] {0x29}, date, new byte[] {0x01, 0x2C, 0x00, 0x37}), false), uid);
		assertTrue(f.isValid());
		assertEquals("300.0", f.getValue("o3"));
		assertEquals("55.0", f.getValue("humint"));
		assertEquals("2024-03-15T10:15:30", f.getDate());

		// a bitmap byte with 0x80 is followed by another one
		f = pod2(frame(data(uid, new byte[] {(byte) 0x88, 0x00}, new byte[] {0x01, 0x2C}), false), uid);
		assertTrue(f.isValid());
		assertEquals("300.0", f.getValue("o3"));

		// a position the config does not know, or fields cut short
		assertFalse(pod2(frame(data(uid, new byte[] {0x40}, new byte[] {0, 1}), false), uid).isValid());
		// 0x28 asks for o3 and humint, but the two bytes given only fill o3.
		assertFalse(pod2(frame(data(uid, new byte[] {0x28}, new byte[] {0x01, 0x2C}), false), uid).isValid());
	}

	@Test
	public void textLinesAreNamedThroughTheSensorTable() {
		// The sensor table names the Hum/T pair tempint, and text frames get frame type 32.
		SensorFrame f = text("$PSEN,Hum,T,21.5\r");
		assertTrue(f.isValid());
		assertEquals("21.5", f.getValue("tempint"));
		assertEquals("tempint", f.getTypeName());
		assertEquals("32", f.getFrameType());
		// A leading newline before the $ is accepted.
		assertEquals("29.8", text("\n$PSEN,ecopmv2,PM_1_1s,29.8\r").getValue("PM_1_1s"));
		// A sentence other than $PSEN gives no valid frame.
		assertFalse(text("$GPRMC,1,2,3\r").isValid());
		// A $PSEN line without its value field gives no valid frame.
		assertFalse(text("$PSEN,Batt,V\r").isValid());
	}

	/** A7 + stuffed body with its xor (made wrong on request) + A8. */
	static byte[] frame(byte[] body, boolean badXor) {
		// The checksum covers every body byte but the last, and the caller's array is changed in
		// place. Example: frame(status, true) stores Utils.CRC8(...) ^ 0x10.
		body[body.length - 1] = (byte) (Utils.CRC8(body, 0, body.length - 1) ^ (badXor ? 0x10 : 0));
		// Stuffing comes after the checksum, so the checksum is over the raw bytes.
		byte[] stuffed = Utils.bitstuffA7(body);
		byte[] f = new byte[stuffed.length + 2];
		System.arraycopy(stuffed, 0, f, 1, stuffed.length);
		f[0] = (byte) 0xA7;
		f[f.length - 1] = (byte) 0xA8;
		return f;
	}

	/** POD2 DATA body for the uid: bitmap bytes then the field bytes. */
	static byte[] data(IpodUID uid, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Sequence byte 0, then the uid's 8 MAC8 bytes.
		out.write(0);
		out.write(uid.get_MAC8_byte_array_hexa(), 0, 8);
		// Length placeholder at index 9; it is set once the size is known.
		out.write(0);
		// Frame type 5 at index 10.
		out.write(5);
		for (byte[] p : parts) out.write(p, 0, p.length);
		// Placeholder for the checksum that frame() writes.
		out.write(0);
		byte[] d = out.toByteArray();
		// The length counts the type byte and the payload. Example: bitmap 0x04 plus two field
		// bytes gives 10 + 1 + 3 + 1 = 15 bytes, so 15 - 11 = 4.
		d[9] = (byte) (d.length - 11);
		return d;
	}

	/** Intel body of type 0x20 with no sensor in its mask. */
	static byte[] intel() {
		// The size byte is 32 = 34 - 2. The type is 0x20, and the 12-character date string fills
		// bytes 2 to 13. Byte 16, the sensor mask, stays 0.
		byte[] d = new byte[34];
		d[0] = 32;
		d[1] = 0x20;
		System.arraycopy("010124120000".getBytes(), 0, d, 2, 12);
		d[15] = (byte) 200;
		return d;
	}

	static SensorFrame pod2(byte[] f) {
		// A null uid, for frames that carry no DATA fields.
		return pod2(f, null);
	}

	static SensorFrame pod2(byte[] f, IpodUID uid) {
		SensorFrame frame = new Pod2Frame("pod2", "1.1");
		// Parse results are read back from the frame through isValid and getValue.
		frame.parseFrame(f, "link", "pod", "addr", "SOURCE_IO_BT", EPOCH, RECV, uid);
		return frame;
	}

	static SensorFrame generic(byte[] f) {
		SensorFrame frame = new GenericSensorFrame("Atmo", "1.1");
		frame.parseFrame(f, "link", "pod", "addr", "SOURCE_IO_BT", EPOCH, RECV, null);
		return frame;
	}

	static SensorFrame intel(byte[] f) {
		SensorFrame frame = new IntelPodFrame("Intel", "1.1");
		frame.parseFrame(f, "link", "pod", "addr", "SOURCE_IO_BT", EPOCH, RECV, null);
		return frame;
	}

	static SensorFrame text(String line) {
		SensorFrame frame = new SensLinkFrame("City", "1.1");
		frame.parseText(line, "link", "pod", "addr", "SOURCE_IO_BT", EPOCH, RECV);
		return frame;
	}

	@Test
	public void utilsReadBytesInTheOrderAsked() {
		// The bytes are read last to first: 78 56 34 12 gives 0x12345678.
		assertEquals(0x12345678L, Utils.extract_long_reverse_unsigned(new byte[] {0x78, 0x56, 0x34, 0x12}, 0, 4, true));
		assertEquals(0x1234, Utils.extract_short(new byte[] {0x12, 0x34}, 0, 2));
		// extract_short is signed: FF FE is -2.
		assertEquals(-2, Utils.extract_short(new byte[] {(byte) 0xFF, (byte) 0xFE}, 0, 2));
		assertEquals(0x1234L, Utils.extract_long(new byte[] {0x34, 0x12}, 0, 2, true));
		// With true the bytes are read low byte first and unsigned: FE FF gives 0xFFFE = 65534.
		assertEquals(0xFFFEL, Utils.extract_long(new byte[] {(byte) 0xFE, (byte) 0xFF}, 0, 2, true));
		// A length of 1 reads only the first byte.
		assertEquals(37L, Utils.extract_long(new byte[] {37, 1}, 0, 1));
		// Hex bytes grouped in twos: 01 02 is 0x0102 = 258.
		assertEquals("[258.0]", String.valueOf(Utils.hexaStringListToArrayListFloat("01 02", 2)));
		assertEquals("[258.0, 3.0]", String.valueOf(Utils.hexaStringListToArrayListFloat("01 02 00 03", 2)));
	}

	@Test
	public void utilsTimestampPadsTheMilliseconds() {
		// The date is ddMMyy, and milliseconds are padded to three digits: 7 becomes 007.
		assertEquals("2024-03-15T10:15:30.007", Utils.convert_date_time_sens_to_iso("150324", "101530", "7"));
		assertEquals("2024-03-15T10:15:30.250", Utils.convert_date_time_sens_to_iso("150324", "101530", "250"));
	}

	@Test
	public void mac8KeepsItsLeadingZeroBytes() {
		IpodUID uid = PodUID.getOrCreateNamed("0000010203040506", "SOURCE_IO_VOID", "P-0");
		// Both leading 00 bytes stay in the 8-byte array.
		assertArrayEquals(new byte[] {0, 0, 1, 2, 3, 4, 5, 6}, uid.get_MAC8_byte_array_hexa());
	}

	@Test
	public void builtBitmapsCrossEmptyBytesUpToTheFifth() {
		// a at position 0, c at 30: bitmap bytes 1 to 3 are empty, byte 4 is the fifth
		DeviceDataFormat format = new DeviceDataFormat("{\"status\":\"success\",\"object\":{"
				+ "\"a\":{\"nbBytes\":2,\"type\":\"uint\",\"bitmap\":0},\"c\":{\"nbBytes\":2,\"type\":\"uint\",\"bitmap\":30},"
				+ "\"count\":{\"nbBytes\":2,\"type\":\"uint\"}}}");
		// Each bitmap byte holds seven positions plus the 0x80 flag. Position 0 gives 0x81.
		// Positions 7 to 27 give three empty 0x80 bytes. Position 30 is bit 2 of the fifth byte,
		// 0x04, with no flag. Then come a = 0x0001 and c = 0x0007.
		byte[] head = {(byte) 0x81, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x04, 0, 1, 0, 7};
		Map values = new HashMap();
		values.put("a", "1");
		values.put("c", "7");
		byte[] fromValues = format.buildFrameFromValues(values, new byte[0], new byte[] {0, 0}, null);
		SensorFrame f = new Pod2Frame("pod2", "1.1");
		f.putRawBytes("a", new byte[] {0, 1});
		f.putRawBytes("c", new byte[] {0, 7});
		byte[] fromFrame = format.buildFrame(f, new byte[0], new byte[] {0, 0});
		IpodUID uid = PodUID.getOrCreateNamed("020C0BFFFE000001", "SOURCE_IO_VOID", "P-B");
		// Building from a value map and building from a frame's raw bytes must give the same head,
		// and each must parse back to a and c.
		for (byte[] built : new byte[][] {fromValues, fromFrame}) {
			assertArrayEquals(head, Arrays.copyOf(built, head.length));
			SensorFrame parsed = new Pod2Frame("pod2", "1.1");
			format.parseFrame(uid.get_connector(), built, 0, parsed);
			assertFalse(parsed.hasError);
			assertEquals("1.0", parsed.getValue("a"));
			assertEquals("7.0", parsed.getValue("c"));
		}
	}

	@Test
	public void gpsFixWithMinutesBelowTen() {
		DeviceDataFormat format = new DeviceDataFormat("{\"status\":\"success\",\"object\":{"
				+ "\"gps\":{\"nbBytes\":8,\"type\":\"string\",\"bitmap\":1},\"count\":{\"nbBytes\":2,\"type\":\"uint\"}}}");
		// The tracking service is created and its state is marked operational before the location
		// fix is read and filled.
		Robolectric.buildService(TrackingService.class).create();
		try {
			TrackingService.getInstance().getState().markOperational();
			LocationFix fix = GpsController.getLatestLocation();
			fix.latitude = 48.0875;                   // 48 degrees 05.25 minutes N
			fix.longitude = 2.0875;                   // 2 degrees 05.25 minutes E
			fix.status.markOperational();
			byte[] built = format.buildFrameFromValues(new HashMap(), new byte[0], new byte[] {0, 0}, null);
			// The top two bits of the first latitude byte carry the flags, masked with 0xC0.
			assertEquals(0x40, built[1] & 0xC0);      // N, fix valid
			// 48.0875 degrees is 48 degrees and 0.0875 * 60 = 5.25 minutes, written DDMM.mmmm
			// times 10000. The leading zero of the minutes must stay: 4805.25 gives 48052500, not
			// 4852500.
			assertEquals(48052500, Utils.extract_long(built, 1, 4) & 0x3FFFFFFF);
			// 2.0875 degrees becomes 205.25, so 2052500.
			assertEquals(2052500, Utils.extract_long(built, 5, 4));
		} finally {
			// Stops GpsController even when an assertion fails.
			GpsController.shutdown();
		}
	}

	@Test
	public void shortOrBadXorFramesAreRejected() {
		assertFalse(intel(frame(intel(), true)).isValid());
		// Only the two delimiters, with no body.
		assertFalse(intel(new byte[] {(byte) 0xA7, (byte) 0xA8}).isValid());
		assertFalse(pod2(new byte[] {(byte) 0xA7, (byte) 0xA8}).isValid());
		// ten bytes whose length byte reads -1
		assertFalse(pod2(frame(new byte[] {(byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0}, false)).isValid());
	}

	@Test
	public void pod2ErrorAndFrameNumberComeFromThePayload() {
		// [seq][mac8][len][type][payload][xor]
		byte[] error = {0, 2, 1, 2, (byte) 0xFF, (byte) 0xFE, 3, 4, 5, 2, (byte) 0xFF, 7, 0};
		// Length 2 covers type FF and payload 7; the payload byte is the error value.
		assertEquals("7", pod2(frame(error, false)).getValue("error"));
		byte[] frameNb = {0, 2, 1, 2, (byte) 0xFF, (byte) 0xFE, 3, 4, 5, 5, 6, 0, 0, 1, 2, 0};
		// The four payload bytes 0 0 1 2 are read high byte first: 0x0102 = 258.
		assertEquals("258", pod2(frame(frameNb, false)).getValue("frame_nb"));
	}

	@Test
	public void seriesClearedBeforeAnyValue() {
		SensorChannel channel = new SensorChannel("o3");
		// Clearing an empty series must leave it usable, so one value gives exactly one entry.
		channel.clear_brute_normalised_serie();
		channel.setValue("1.5");
		assertEquals(1, channel.get_brute_normalised_serie().size());
	}
}
