/*
 * Holds the running state of one sample series (sum, peak, buffer, count), bound to its owning
 * connector.
 */
package com.norlavio.senscore.pod;

final class AtmoTrackSample {
    String label;
    String resultKey;
    int nextSlot;
    float sum;
    float maxValue;
    float peak;
    float[] samples;
    float level;
    int count;
    final AtmoTrackConnectorBT connector;

    AtmoTrackSample(AtmoTrackConnectorBT parent) {
        connector = parent;
    }
}
