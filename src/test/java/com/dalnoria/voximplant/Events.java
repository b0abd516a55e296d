/*
 * Records each callback of the client as a string, in order, so that tests can compare the events
 * they expect with one list.
 */
package com.dalnoria.voximplant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's side in tests: keeps each event as "name(arg, ...)". */
class Events implements VoxImplantCallback {
    final List<String> events = new ArrayList<>();
    /**
     * Set by onOneTimeKeyGenerated. The key is random, so tests read it here rather than from the
     * event string.
     */
    String oneTimeKey;

    public void onConnectionSuccessful() {
        events.add("onConnectionSuccessful()");
    }

    public void onConnectionFailedWithError(String reason) {
        events.add("onConnectionFailedWithError(" + reason + ")");
    }

    public void onConnectionClosed() {
        events.add("onConnectionClosed()");
    }

    public void onLoginSuccessful(String displayName) {
        events.add("onLoginSuccessful(" + displayName + ")");
    }

    public void onLoginFailed(VoxImplantClient.LoginFailureReason reason) {
        // name() gives the enum constant, such as INVALID_PASSWORD.
        events.add("onLoginFailed(" + reason.name() + ")");
    }

    public void onOneTimeKeyGenerated(String key) {
        oneTimeKey = key;
        events.add("onOneTimeKeyGenerated()");
    }

    public void onIncomingCall(String callId, String from, String displayName, boolean videoCall, Map<String, String> headers) {
        // Headers print through Map.toString, as {X-Topic=demo}, or as {} when empty.
        events.add("onIncomingCall(" + callId + ", " + from + ", " + displayName + ", " + videoCall + ", " + headers + ")");
    }

    public void onCallConnected(String callId, Map<String, String> headers) {
        events.add("onCallConnected(" + callId + ", " + headers + ")");
    }

    public void onCallDisconnected(String callId, Map<String, String> headers) {
        events.add("onCallDisconnected(" + callId + ", " + headers + ")");
    }

    public void onCallFailed(String callId, int code, String reason, Map<String, String> headers) {
        // Only the id and the code are kept; the reason text and headers are left out of the
        // string.
        events.add("onCallFailed(" + callId + ", " + code + ")");
    }
}
