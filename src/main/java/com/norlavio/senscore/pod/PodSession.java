package com.norlavio.senscore.pod;

/**
 * Container for ECO-PM pod identification and operation (status, params).
 */
final class PodSession {

	final EcoPmPodConnectorBT connector;
    PodSession(EcoPmPodConnectorBT connector) {
        this.connector = connector;
    }

    String address;
    String name;
    float[] calibration;

    int bitCount;
    float resolution;
    int sampleCount;
    float scale;
    float offset;
    float minimum;
    
    
}
