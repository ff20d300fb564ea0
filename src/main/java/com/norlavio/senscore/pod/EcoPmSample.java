package com.norlavio.senscore.pod;

/**
 * One averaged reading of an ECO-PM pod: its sample window, running sum, count and peak.
 */
final class EcoPmSample {

	/**
	 * A plain holder with no logic; its fields are package-visible and set from outside.
	 */
	final EcoPmPodConnectorBT connector;
    EcoPmSample(EcoPmPodConnectorBT connector) {
        this.connector = connector;
    }

    String resultKey;
    String name;
    float[] samples;

    int nextSlot;
    float resolution;
    int count;
    float scale;
    float sum;
    float peak;
    
    
}
