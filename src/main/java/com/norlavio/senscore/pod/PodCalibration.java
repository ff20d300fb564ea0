package com.norlavio.senscore.pod;

/**
 * Mutable holder for a calibration; setters store the given array reference as is.
 */
public final class PodCalibration {
    float[] coefficients;
    float gain;
    float offset;
    String unit;
    String label;
    public final void setCoefficients(float[] value){
    	coefficients = value;
    }
    public final void setGain(float value){
    	gain = value;
    }
    public final void setOffset(float value){
    	offset = value;
    }
    public final void setUnit(String value){
    	unit = value;
    }
    public final void setLabel(String value){
    	label = value;
    }
}
