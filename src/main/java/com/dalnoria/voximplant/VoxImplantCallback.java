package com.dalnoria.voximplant;

import java.util.Map;

/**
 * Events of VoxImplantClient, implemented by the app and given to VoxImplantClient.setCallback.
 */
public interface VoxImplantCallback {
    void onConnectionSuccessful();

    void onConnectionFailedWithError(String reason);

    void onConnectionClosed();

    void onLoginSuccessful(String displayName);

    void onLoginFailed(VoxImplantClient.LoginFailureReason reason);

    /**
     * @param key one-time key to hash and pass to loginUsingOneTimeKey
     */
    void onOneTimeKeyGenerated(String key);

    void onIncomingCall(String callId, String from, String displayName, boolean videoCall, Map<String, String> headers);

    void onCallConnected(String callId, Map<String, String> headers);

    void onCallDisconnected(String callId, Map<String, String> headers);

    void onCallFailed(String callId, int code, String reason, Map<String, String> headers);
}
