package com.norlavio.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth sensor pod, the device at the far end of the app's RFCOMM (SPP) link,
 * under Robolectric. It speaks the pod's own protocol on the two streams of Robolectric's shadow
 * BluetoothSocket: it reads what the app writes and answers as that type of pod does, and sends
 * that type's frames with values taken from its own state, which moves one step per frame.
 *
 * Types (and what they send):
 *   "City"      text "$PSEN,<command>,<name>,<value>" lines; takes "settime ddMMyyHHmmss" and "reset".
 *   "Dylos"     text "pm25,pm10" lines.
 *   "Intel"     binary A7..A8 frames of type 0x20 (date, battery, sensor mask, 8 sensors).
 *   "POD2"      binary A7..A8 frames: answers GET STATUS (type 1, reporting pod type 5) and SET TIME
 *               (type 2), then sends DATA (type 5) laid out by stubs/servers/data/parsing_5.json.
 *   "EcoPm"     the same, reporting pod type 15 (layout parsing_15.json).
 *   "AtmoTrack" the same, reporting pod type 16 (layout parsing_16.json).
 *   "AtmoTag"   binary [seq][len][cmd][payload][xor] frames: answers cmd 1 (status) and cmd 2 (set
 *               time), then sends code-3 data laid out by parsing_13.json.
 *
 * API:
 *   StandInPod pod = StandInPod.attach(type, mac, name); // name null: one the app maps to the type
 *   pod.every(ms);            // frame period (default 500 ms)
 *   pod.announce(context);    // broadcasts BluetoothDevice.ACTION_FOUND for its device (scan)
 *   pod.sent();               // the measures of its last frame, named as the app names them
 *   pod.linked();             // true while the app holds an open link to it
 *   pod.stop(); StandInPod.stopAll();   // the pod goes away
 * The Robolectric run must use the shadow StandInPod.Radio (@Config(shadows = StandInPod.Radio.class),
 * or "shadows=com.norlavio.stubs.StandInPod$Radio" in robolectric.properties): it gives every
 * createRfcommSocketToServiceRecord call its own socket and hands those of an attached pod's
 * address to that pod, which serves each one until the app closes it.
 */
public final class StandInPod
{
    static final Map<String, StandInPod> byAddress = new HashMap<String, StandInPod>();

    final String type;
    final String mac;
    final String name;
    final int podType;
    final JSONObject layout;
    long period = 500;

    int tick;                   // the changing state: one step per frame sent
    long clock = System.currentTimeMillis();   // pod clock, set by the app's time command
    long clockSetAt = clock;
    int sequence;
    final Map<String, String> sent = new LinkedHashMap<String, String>();
    volatile boolean stopped;
    volatile int links;

    private StandInPod(String type, String mac, String name)
    {
        this.type = type;
        this.mac = mac.toUpperCase(Locale.US);
        String suffix = this.mac.replace(":", "").substring(8);
        int t = 0;
        String n = "POD2-" + suffix;
        if ("City".equals(type)) n = "SENSPOD-" + suffix;
        else if ("Dylos".equals(type)) n = "DYLOS-" + suffix;
        else if ("Intel".equals(type)) n = "NORLAVIO-" + suffix;
        else if ("POD2".equals(type)) t = 5;
        else if ("EcoPm".equals(type)) t = 15;
        else if ("AtmoTrack".equals(type)) { t = 16; n = "TRACK-" + suffix; }
        else if ("AtmoTag".equals(type)) { t = 13; n = "ATMOTAG-" + suffix; }
        else throw new IllegalArgumentException("unknown pod type " + type);
        this.name = name != null ? name : n;
        this.podType = t;
        try {
            layout = t == 0 ? null : new JSONObject(new String(Files.readAllBytes(
                    new File("stubs/servers/data/parsing_" + t + ".json").toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static StandInPod attach(String type, String mac, String name)
    {
        StandInPod pod = new StandInPod(type, mac, name);
        synchronized (byAddress) {
            byAddress.put(pod.mac, pod);
        }
        return pod;
    }

    public StandInPod every(long ms)
    {
        period = ms;
        return this;
    }

    public String name() { return name; }

    public void announce(Context context)
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_NAME, name);
        context.sendBroadcast(intent);
    }

    public synchronized Map<String, String> sent() { return new LinkedHashMap<String, String>(sent); }

    public boolean linked() { return links > 0; }

    public void stop()
    {
        stopped = true;
        synchronized (byAddress) {
            byAddress.remove(mac);
        }
    }

    public static void stopAll()
    {
        List<StandInPod> pods;
        synchronized (byAddress) {
            pods = new ArrayList<StandInPod>(byAddress.values());
        }
        for (StandInPod pod : pods) pod.stop();
    }

    /** Robolectric shadow of BluetoothDevice: one socket per call, served by the pod of that address. */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice
    {
        @RealObject BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
        {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            StandInPod pod;
            synchronized (byAddress) {
                pod = byAddress.get(device.getAddress().toUpperCase(Locale.US));
            }
            if (pod != null) pod.new Link(socket).start();
            return socket;
        }
    }

    /** One link: serves a socket from the app's connect to its close. */
    final class Link extends Thread
    {
        final BluetoothSocket socket;
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        boolean inFrame;
        boolean streaming = podType == 0;
        OutputStream toApp;

        Link(BluetoothSocket socket)
        {
            super("StandInPod-" + mac);
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run()
        {
            ShadowBluetoothSocket shadow = (ShadowBluetoothSocket) Shadow.extract(socket);
            InputStream fromApp = shadow.getOutputStreamSink();
            toApp = shadow.getInputStreamFeeder();
            boolean up = false;
            try {
                while (!stopped && !socket.isConnected()) Thread.sleep(10);
                up = true;
                synchronized (StandInPod.this) { links++; }
                long next = System.currentTimeMillis() + period;
                while (!stopped && socket.isConnected()) {
                    while (fromApp.available() > 0) {
                        received((byte) fromApp.read());
                    }
                    if (streaming && System.currentTimeMillis() >= next) {
                        next += period;
                        toApp.write(frame());
                        toApp.flush();
                    }
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the app closed the link
            } finally {
                if (up) synchronized (StandInPod.this) { links--; }
            }
        }

        void received(byte b) throws Exception
        {
            if (podType == 0) {
                // text commands, one a line
                if (b != '\n') { line.write(b); return; }
                String cmd = line.toString("US-ASCII").trim();
                line.reset();
                if (cmd.startsWith("settime")) setClock(cmd.substring(7).trim(), "ddMMyyHHmmss");
                else if (cmd.startsWith("reset")) synchronized (StandInPod.this) { tick = 0; }
                return;
            }
            // binary frames A7 stuffed-body A8; anything between frames (padding) is skipped
            if (b == (byte) 0xA7) { inFrame = true; line.reset(); return; }
            if (!inFrame) return;
            if (b != (byte) 0xA8) { line.write(b); return; }
            inFrame = false;
            byte[] d = destuff(line.toByteArray());
            byte x = 0;
            for (int i = 0; i < d.length; i++) x ^= d[i];
            if (x != 0 || d.length < 4) return;
            if (podType == 13) {
                // AtmoTag: [seq][len][cmd][payload][xor]
                if (d[2] == 2) { setClock(new String(d, 3, 12, "US-ASCII"), "yyMMddHHmmss"); streaming = true; }
                reply(new byte[] {d[0], 1, d[2], 0});
            } else if (d.length >= 12) {
                // POD2: [seq][mac8][len][type][payload][xor]
                if (d[10] == 1) {
                    byte[] r = pod2(d[0], 1, 10);
                    r[14] = 3;                     // firmware version
                    r[18] = (byte) podType;        // pod type
                    r[19] = 37;                    // battery level
                    reply(r);
                } else if (d[10] == 2) {
                    setClock(new String(d, 11, 12, "US-ASCII"), "yyMMddHHmmss");
                    reply(pod2(d[0], 2, 0));
                    streaming = true;
                }
            }
        }

        void reply(byte[] body) throws Exception
        {
            toApp.write(wrap(body));
            toApp.flush();
        }

        /** The next frame of this pod, from its state moved one step. */
        byte[] frame() throws Exception
        {
            synchronized (StandInPod.this) {
                int t = tick++;
                sent.clear();
                if ("City".equals(type)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(city("Batt", "V", "batt", String.format(Locale.US, "%.2f", 3.60 + (t % 40) * 0.01)));
                    sb.append(city("Hum", "H", "humint", String.valueOf(40 + t % 20)));
                    sb.append(city("Hum", "T", "tempint", String.valueOf(18 + t % 10)));
                    sb.append(city("CO2", "ppm", "co2", String.valueOf(400 + t % 100)));
                    sb.append(city("Noise", "dB", "noise", String.valueOf(35 + t % 30)));
                    sb.append(city("RTC", "Time", "time", date("HHmmss")));
                    return sb.toString().getBytes("US-ASCII");
                }
                if ("Dylos".equals(type)) {
                    int pm25 = 10 + t % 50;
                    int pm10 = pm25 + 3 + t % 7;
                    sent.put("pm25", String.valueOf(pm25));
                    sent.put("pm10", String.valueOf(pm10));
                    return (pm25 + "," + pm10 + "\r\n").getBytes("US-ASCII");
                }
                if ("Intel".equals(type)) {
                    byte[] d = new byte[34];
                    d[0] = 32;
                    d[1] = 0x20;
                    System.arraycopy(date("ddMMyyHHmmss").getBytes("US-ASCII"), 0, d, 2, 12);
                    int batt = 360 + t % 40;
                    put(d, 14, 2, batt);
                    d[16] = (byte) 0xFF;
                    int[] raw = {10 + t % 20, 100 + t, 3 + t % 5, 20 + t % 500, 500 + t % 100, 1000 + t % 30,
                                 (26 + t % 10) * 100, (45 + t % 10) * 100};
                    for (int i = 0; i < raw.length; i++) put(d, 17 + 2 * i, 2, raw[i]);
                    sent.put("batt", String.format(Locale.US, "%.2f", batt / 100.0));
                    sent.put("rf", String.valueOf(raw[0]));
                    sent.put("lum", String.valueOf(raw[3]));
                    sent.put("voc", String.valueOf(raw[4]));
                    sent.put("pres", String.valueOf(raw[5]));
                    sent.put("tempext", String.valueOf(20 + t % 10));
                    sent.put("humext", String.valueOf(45 + t % 10));
                    return wrap(d);
                }
                // POD2 family and AtmoTag: the fields of the layout that have a bitmap position
                TreeMap<Integer, String> fields = new TreeMap<Integer, String>();
                for (Iterator it = layout.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    JSONObject f = layout.getJSONObject(key);
                    if (f.has("bitmap") && !"gps".equals(key)) fields.put(f.getInt("bitmap"), key);
                }
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                int bitmapBytes = fields.lastKey() / 7 + 1;
                byte[] bitmap = new byte[bitmapBytes];
                for (Map.Entry<Integer, String> e : fields.entrySet()) {
                    int pos = e.getKey();
                    bitmap[pos / 7] |= 1 << (pos % 7);
                }
                for (int i = 0; i < bitmapBytes - 1; i++) bitmap[i] |= 0x80;
                payload.write(bitmap);
                for (Map.Entry<Integer, String> e : fields.entrySet()) {
                    int n = layout.getJSONObject(e.getValue()).getInt("nbBytes");
                    byte[] v = new byte[n];
                    if (e.getValue().contains("date")) {
                        System.arraycopy(date("yyMMddHHmmss").getBytes("US-ASCII"), 0, v, 0, n);
                    } else {
                        int value = 100 * e.getKey() + t % 50;
                        put(v, 0, n, value);
                        sent.put(e.getValue(), String.valueOf(value));
                    }
                    payload.write(v);
                }
                byte[] p = payload.toByteArray();
                byte[] d;
                if (podType == 13) {
                    d = new byte[p.length + 4];
                    d[0] = (byte) ++sequence;
                    d[1] = (byte) (p.length + 1);
                    d[2] = 3;
                    System.arraycopy(p, 0, d, 3, p.length);
                } else {
                    d = pod2((byte) ++sequence, 5, p.length);
                    System.arraycopy(p, 0, d, 11, p.length);
                }
                return wrap(d);
            }
        }

        String city(String command, String name, String key, String value)
        {
            sent.put(key, value);
            return "$PSEN," + command + "," + name + "," + value + "\r\n";
        }

        /** POD2 body [seq][mac8][len][type][payload][xor] with an empty payload of the given size. */
        byte[] pod2(byte seq, int type, int payload)
        {
            byte[] d = new byte[12 + payload];
            d[0] = seq;
            String[] m = mac.split(":");
            byte[] mac8 = {(byte) (Integer.parseInt(m[0], 16) ^ 0x02), (byte) Integer.parseInt(m[1], 16),
                    (byte) Integer.parseInt(m[2], 16), (byte) 0xFF, (byte) 0xFE, (byte) Integer.parseInt(m[3], 16),
                    (byte) Integer.parseInt(m[4], 16), (byte) Integer.parseInt(m[5], 16)};
            System.arraycopy(mac8, 0, d, 1, 8);
            d[9] = (byte) (d.length - 11);
            d[10] = (byte) type;
            return d;
        }
    }

    synchronized void setClock(String text, String pattern)
    {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            clock = f.parse(text).getTime();
            clockSetAt = System.currentTimeMillis();
        } catch (Exception e) {
            // a malformed time is ignored
        }
    }

    String date(String pattern)
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(clock + System.currentTimeMillis() - clockSetAt);
    }

    /** Big-endian value in n bytes at offset. */
    static void put(byte[] d, int offset, int n, int value)
    {
        for (int i = n - 1; i >= 0; i--, value >>= 8) d[offset + i] = (byte) value;
    }

    /** Sets the xor byte (last) so that the body XORs to 0, stuffs A7/A8/A9 and frames with A7 .. A8. */
    static byte[] wrap(byte[] body)
    {
        byte x = 0;
        for (int i = 0; i < body.length - 1; i++) x ^= body[i];
        body[body.length - 1] = x;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xA7);
        for (byte b : body) {
            if (b == (byte) 0xA7 || b == (byte) 0xA8 || b == (byte) 0xA9) {
                out.write(0xA9);
                out.write(b & 0x8F);
            } else {
                out.write(b);
            }
        }
        out.write(0xA8);
        return out.toByteArray();
    }

    static byte[] destuff(byte[] s)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length; i++) {
            out.write(s[i] == (byte) 0xA9 && i + 1 < s.length ? s[++i] | 0x20 : s[i]);
        }
        return out.toByteArray();
    }
}
