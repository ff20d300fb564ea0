/*
 * Records one frame sent to the pod and awaiting a reply, with its send time and remaining
 * retries.
 */
package com.norlavio.senscore.pod;

final class PendingRequest {
    final AsyncBTConnector connector;
    byte[] frame;
    String type;
    int sequence;
    long sentAt;
    int retriesLeft;

    PendingRequest(AsyncBTConnector parent) {
        connector = parent;
    }
}
