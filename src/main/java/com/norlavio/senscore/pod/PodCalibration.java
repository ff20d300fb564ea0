/*
 * Holds one calibration record (coefficients, min and max bounds, unit and label), each set
 * through its own setter; the fields are package-private.
 */
package com.norlavio.senscore.pod;

public final class PodCalibration {
    float[] coefficients;
    float min;
    float max;
    String unit;
    String label;
    public final void setCoefficients(float[] value){
    	coefficients = value;
    }
    public final void setMin(float value){
    	min = value;
    }
    public final void setMax(float value){
    	max = value;
    }
    public final void setUnit(String value){
    	unit = value;
    }
    public final void setLabel(String value){
    	label = value;
    }
}
