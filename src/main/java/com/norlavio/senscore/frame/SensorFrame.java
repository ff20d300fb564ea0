package com.norlavio.senscore.frame;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One frame received from a pod: its context (link id, pod name, address, source, sensor time and
 * receive time), its type, its measures and infos, and the raw bytes or text it was parsed from.
 */
public abstract class SensorFrame
{
    protected String  modelName;

    protected String  errorMessage;
    /** set while the frame is not (yet) correctly parsed; DeviceDataFormat writes it too */
    public boolean    hasError = true;
    protected boolean parsed   = false;

    protected String  rawText;
    protected byte[]  rawFrame;
    protected byte[]  decodedFrame;

    // context given to the parse calls
    protected String  linkId;
    protected String  podName;
    protected String  address;
    protected String  source;
    protected String  epoch;       // sensor time, ISO
    protected String  timestamp;   // receive time, ms

    protected String  type;
    protected String  podTypeName;
    protected String  requestType;
    protected String  date;

    /**
     * Insertion order is kept, so format lists measures in the order they were pushed; infos and
     * rawBytes keep no order.
     */
    protected Map     values   = new LinkedHashMap();
    protected Map     infos    = new HashMap();
    protected Map     rawBytes = new HashMap();

    protected SensorFrame(String modelName, String modelVersion)
    {
        this.modelName = modelName;
    }

    public abstract boolean parseFrame(byte[] readFrame, String linkId, String podName, String address,
                                       String source, String epoch, String timestamp, IpodUID callerIpod);

    public abstract boolean parseFrame(String readFrame, String linkId, String podName, String address,
                                       String source, String epoch, String timestamp);

    public abstract boolean parseText(String msg, String linkId, String podName, String address,
                                      String source, String epoch, String timestamp);

    // the six context setters, in the order of the parse arguments
    protected final void setLinkId(String linkId) { this.linkId = linkId; }
    protected final void setPodName(String podName) { this.podName = podName; }
    protected final void setAddress(String address) { this.address = address; }
    protected final void setSource(String source) { this.source = source; }
    protected final void setEpoch(String epoch) { this.epoch = epoch; }
    protected final void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public final String getEpoch() { return epoch; }
    public final String getTimestamp() { return timestamp; }

    protected final void setType(String type) { this.type = type; }
    protected final void setPodTypeName(String podTypeName) { this.podTypeName = podTypeName; }
    protected final void setDecodedFrame(byte[] frame) { this.decodedFrame = frame; }

    public final String getType() { return type; }
    public final String getFrameType() { return type; }
    public final String getMessageType() { return type; }
    public final String getTypeCode() { return type; }

    /** the code as the pod's signed byte: an error frame 0xFF gives "-1", the key the connectors register for errors */
    public final String getFrameCode()
    {
        try {
            // The stored code is cast to a signed byte: "255" gives "-1", "32" stays "32". Text
            // that is not a number, or a null type, is returned unchanged.
            return String.valueOf((byte) Integer.parseInt(type));
        } catch (Exception e) {
            return type;
        }
    }

    /** the pod type name, or the sensor name of a text frame; the type when none was set */
    public final String getTypeName() { return podTypeName != null ? podTypeName : type; }

    public final void setRequestType(String requestType) { this.requestType = requestType; }

    /**
     * A frame is valid only when parsed and no error was flagged afterwards, for instance by the
     * payload decode.
     */
    public final boolean isValid() { return parsed && !hasError; }
    /**
     * Both report parsed alone, so they stay true for a frame whose payload decode set hasError.
     */
    public final boolean isComplete() { return parsed; }
    public final boolean isResponse() { return parsed; }

    // measures
    protected final void pushMeasure(String key, String value) { values.put(key, value); }
    public final void putValue(String key, String value) { values.put(key, value); }
    public final Map getValues() { return values; }
    public final String getValue(String key) { return (String) values.get(key); }

    // infos
    protected final void pushInfo(String key, String value) { infos.put(key, value); }
    public final String getField(String key) { return (String) infos.get(key); }

    // raw data
    public final void putRawBytes(String key, byte[] bytes) { rawBytes.put(key, bytes); }
    public final byte[] getRawBytes(String key) { return (byte[]) rawBytes.get(key); }

    public final byte[] getRawBytes()
    {
        // Text is turned into bytes with the platform's default charset.
        return rawFrame != null ? rawFrame : (rawText != null ? rawText.getBytes() : null);
    }

    public final String getRawString()
    {
        return rawText != null ? rawText : (rawFrame != null ? Utils.display_hexa(rawFrame) : null);
    }

    // measurement date (ISO); the sensor time when the frame carries none
    public final void setDate(String date) { this.date = date; }
    /**
     * When no date was set, the sensor time stands in for it.
     */
    public final String getDate() { return date != null ? date : epoch; }

    /**
     * One line of the frame file: date, receive time, device model, frame model, pod name, address,
     * type, then key=value for each measure.
     */
    public String format(String model)
    {
        // null fields are written as "null"; e.g. date;ts;model;modelName;pod;addr;32;batt=3.9.
        StringBuilder sb = new StringBuilder();
        sb.append(getDate()).append(';').append(timestamp).append(';').append(model).append(';')
          .append(modelName).append(';').append(podName).append(';').append(address).append(';').append(type);
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
