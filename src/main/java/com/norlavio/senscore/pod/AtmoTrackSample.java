package com.norlavio.senscore.pod;

/**
 * One measurement summary for a labelled quantity, holding its statistics and raw samples.
 */
final class AtmoTrackSample {
    String label;
    String unit;
    int sampleCount;
    float minValue;
    float maxValue;
    float meanValue;
    float[] samples;
    float level;
    int errorCode;
    final AtmoTrackConnectorBT connector;

    AtmoTrackSample(AtmoTrackConnectorBT parent) {
        connector = parent;
    }
}
