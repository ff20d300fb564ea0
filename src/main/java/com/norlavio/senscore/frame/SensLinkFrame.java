package com.norlavio.senscore.frame;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.DeviceDataFormat;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.util.Utils;

/**
 * Frame of the SensLink protocol: "$PSEN,<command>,<name>,<value>" text lines, and the generic
 * binary frame A7 stuffed([seq][len][code][payload][xor]) A8, whose payload is decoded by the
 * pod type's data format.
 */
public class SensLinkFrame extends SensorFrame
{
    public SensLinkFrame(String modelName, String modelVersion)
    {
        super(modelName, modelVersion);
    }

    /**
     * Parses one binary frame: the first 0xA7 and the first 0xA8 after it delimit the stuffed body;
     * the de-stuffed body must XOR to 0 and its byte 1 must count the bytes after the code byte.
     * Byte 2 is the frame code; a payload, when present, is decoded by the DeviceDataFormat of the
     * pod's server type.
     */
    public boolean parseFrame(byte[] readFrame, String linkId, String podName, String address,
                              String source, String epoch, String timestamp, IpodUID callerIpod)
    {
        this.rawFrame = readFrame;
        begin(linkId, podName, address, source, epoch, timestamp);

        int beginFrame = -1;
        int endFrame = -1;
        // The loop stops at the first 0xA8 after the first 0xA7; bytes before the 0xA7 and after
        // that 0xA8 are ignored.
        for (int i = 0; i < readFrame.length && endFrame == -1; i++) {
            if (-1 == beginFrame) {
                if ((byte)0xA7 == readFrame[i]) beginFrame = i;
            } else if ((byte)0xA8 == readFrame[i]) {
                endFrame = i;
            }
        }
        if (-1 == beginFrame || -1 == endFrame) {
            errorMessage = "partial frame error (" + Utils.display_hexa(readFrame) + ")";
            MyLog.e("SensLinkFrame", errorMessage);
            return false;
        }

        // The body excludes both markers: 0xA7 at 0 and 0xA8 at 6 give 5 body bytes.
        byte[] frame = new byte[endFrame - beginFrame - 1];
        System.arraycopy(readFrame, beginFrame + 1, frame, 0, frame.length);
        byte[] d = Utils.destuffa9(frame);

        // The xor byte is included, so a sound frame XORs to 0 over all its de-stuffed bytes.
        if (0 != Utils.xor_byte_checksum(d, 0, d.length)) {
            errorMessage = "CRC-8 frame error (" + Utils.display_hexa(readFrame) + ")";
            MyLog.e("SensLinkFrame", errorMessage);
            return false;
        }
        // d[1] counts the bytes after the code byte, the xor byte included: seq, len, code, p0,
        // p1, xor is 6 bytes with d[1] = 3. The minimum is 4 bytes, with d[1] = 1.
        if (d.length < 4 || Utils.byte_to_unsign_int(d[1]) != d.length - 3) {
            errorMessage = "size frame error (" + Utils.display_hexa(readFrame) + ")";
            MyLog.e("SensLinkFrame", errorMessage);
            return false;
        }

        setDecodedFrame(d);
        // The code is stored as unsigned decimal text: 0xFF gives "255", 0x20 gives "32".
        setType(String.valueOf(Utils.byte_to_unsign_int(d[2])));
        // Marked sound before the payload decode, so the data format can set hasError again and
        // the return below reflects it.
        parsed = true;
        hasError = false;

        // payload between the code byte and the xor byte
        if (d.length > 4 && callerIpod != null && callerIpod.get_pod_server_type() != null) {
            DeviceDataFormat version = PodInfo.getPodConfig(callerIpod.get_pod_server_type());
            if (null != version) {
                // The payload starts at offset 3, right after the code byte.
                version.parseFrame(callerIpod.get_connector(), d, 3, this);
            }
        }
        return !hasError;
    }

    /** Starts a parse, here and in the subclasses' parsers: not parsed yet, and the context of the frame. */
    protected final void begin(String linkId, String podName, String address, String source, String epoch, String timestamp)
    {
        errorMessage = "";
        // hasError stays true until a parse reaches its end without error.
        hasError = true;
        setLinkId(linkId);
        setPodName(podName);
        setAddress(address);
        setSource(source);
        setEpoch(epoch);
        setTimestamp(timestamp);
    }

    public boolean parseFrame(String readFrame, String linkId, String podName, String address,
                              String source, String epoch, String timestamp)
    {
        return parseText(readFrame, linkId, podName, address, source, epoch, timestamp);
    }

    /**
     * Parses one "$PSEN,<command>,<name>,<value>" line: the measure is named by
     * SensorChannel.translateName, e.g. "$PSEN,Batt,V,3.9" gives batt = 3.9; the frame is a data
     * frame (type 0x20).
     */
    public boolean parseText(String msg, String linkId, String podName, String address,
                             String source, String epoch, String timestamp)
    {
        this.rawText = msg;
        begin(linkId, podName, address, source, epoch, timestamp);

        // split drops trailing empty strings, so "$PSEN,Batt,V," gives 3 tokens and is rejected;
        // tokens past the fourth are ignored.
        String[] tokens = msg.trim().split(",");
        if (tokens.length < 4 || !"$PSEN".equals(tokens[0])) {
            errorMessage = "not a $PSEN,<command>,<name>,<value> line: " + msg;
            MyLog.e("SensLinkFrame", errorMessage);
            return false;
        }
        String name = SensorChannel.translateName(tokens[0], tokens[1].trim(), tokens[2].trim());

        // Text frames are always typed as data frames: 0x20 is stored as "32".
        setType(String.valueOf(Utils.byte_to_unsign_int((byte)0x20)));
        setPodTypeName(name);
        // The value is stored as text; nothing checks that it is numeric.
        pushMeasure(name, tokens[3].trim());

        parsed = true;
        hasError = false;
        return true;
    }
}
