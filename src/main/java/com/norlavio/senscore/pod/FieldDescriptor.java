/*
 * Holds one field of a pod frame layout, filled from that field's JSON object. Recognised keys are
 * bitmap, nbBytes, type, unit, factor and convertFormula; "index" and unknown keys are skipped, so
 * index stays -1. A descriptor is valid only when nbBytes was given; otherwise, or on any JSON
 * error, name is left null, which DeviceDataFormat.parseConfig treats as a rejected config.
 * convertFormula is kept as text and also compiled once, giving DeviceDataFormat both forms to
 * choose from.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.util.FormulaInterpreter;

import java.util.Iterator;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Field in a DataFormat description
 *
 */
public final class FieldDescriptor {
    String name;
    String unit;
    int index;
    String type;
    int byteCount;
    /**
     * Multiplier applied when encoding string values into frame integers; defaults to 1.
     */
    float factor;
    
    /**
     * Position in the frame's presence bitmap, or -1 when the attribute is absent.
     */
    int bitmap;
    String convertFormula;
    Stack converters;

    final DeviceDataFormat owner;
    public FieldDescriptor(DeviceDataFormat owner, String key, JSONObject obj) {
    	this.owner = owner;
    	this.converters = null;
        this.name = (!parseAttributes(obj)) ? null : key;
    }
    private boolean parseAttributes(JSONObject attribs)
    {
        boolean r = false;
		try {
            factor = 1.0f;
            type = "";
            unit = "";
            index = -1;
            byteCount = -1;
            bitmap = -1;
            convertFormula = "";
            Iterator iterator = attribs.keys();
            while (iterator.hasNext()) {
               	String ndx = (String) iterator.next();
                    if (!ndx.equals("index")) {
                    if (ndx.equals("bitmap"))
                    	bitmap = attribs.getInt(ndx);
                    else if (ndx.equals("nbBytes"))
                        byteCount = attribs.getInt(ndx);
                    else if (ndx.equals("type"))
                        type = attribs.getString(ndx);
                    else if (ndx.equals("unit"))
                        unit = attribs.getString(ndx);
                    else if (ndx.equals("factor"))
                        factor = (float) attribs.getDouble(ndx);
                    else if (ndx.equals("convertFormula")) {
                    	convertFormula = attribs.getString(ndx);
                    	converters = FormulaInterpreter.compile(convertFormula);
                    }
                }
			}
            r = (-1 != byteCount);
		} catch (Exception nfe) {
		    r = false;
		}
        return r;
    }
	
}
