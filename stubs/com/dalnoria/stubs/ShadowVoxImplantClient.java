/*
 * Replaces VoxImplantClient's native methods under Robolectric with an in-process engine that
 * appends each call to record as "name(arg, ...)", prints it, and answers at once through the
 * client's private callback field, read by reflection. All state is static and nativeInit resets
 * it, so nativeInit must run first, and only the most recently initialized client gets callbacks.
 * Connecting succeeds only after nativeSetContext. Login needs a connection and non-empty
 * credentials. A one-time-key login succeeds once per requested key with any non-empty hash. Calls
 * are kept under random UUIDs. An unknown call id gives onCallFailed with 404, and starting a call
 * without a login gives 401.
 */
package com.dalnoria.stubs;

import android.content.Context;

import com.dalnoria.voximplant.VoxImplantCallback;
import com.dalnoria.voximplant.VoxImplantClient;
import com.dalnoria.voximplant.VoxImplantClient.LoginFailureReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native calling engine (jingle_peerconnection_so) behind VoxImplantClient, and
 * for the calling and sign-in cloud it talks to: a plain, in-process engine that records each
 * native call and reports its results at once through the client's callback.
 */
@Implements(VoxImplantClient.class)
public class ShadowVoxImplantClient {
    /** Each native call received, in order, as "name(arg, ...)". */
    public static final List<String> record = new ArrayList<>();

    private static VoxImplantClient client;
    private static Context context;
    private static boolean tlsDisabled;
    private static boolean connected;
    private static String loggedInUser;
    private static Map<String, String> oneTimeKeys = new HashMap<>();
    private static Map<String, Call> calls = new HashMap<>();

    @RealObject
    private VoxImplantClient realClient;

    private static class Call {
        boolean incoming;
        long connectedAt;
    }

    static void record(String name, Object... args) {
        String line = name + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")";
        record.add(line);
        System.out.println("[engine] " + line);
    }

    private static VoxImplantCallback callback() {
        return ReflectionHelpers.getField(client, "callback");
    }

    /**
     * Plays a caller from outside: a new call rings on this client.
     * @return the id of the ringing call
     */
    public static String incomingCall(String from, boolean videoCall, Map<String, String> headers) {
        String callId = UUID.randomUUID().toString();
        Call call = new Call();
        call.incoming = true;
        calls.put(callId, call);
        callback().onIncomingCall(callId, from, from, videoCall, headers);
        return callId;
    }

    @Implementation
    protected void nativeInit() {
        record("nativeInit");
        client = realClient;
        context = null;
        tlsDisabled = connected = false;
        loggedInUser = null;
        oneTimeKeys = new HashMap<>();
        calls = new HashMap<>();
    }

    @Implementation
    protected static void nativeEnableDebugLogging() {
        record("nativeEnableDebugLogging");
    }

    @Implementation
    protected void nativeSetContext(Object appContext, boolean videoSource, boolean hwAccel) {
        record("nativeSetContext", appContext, videoSource, hwAccel);
        context = (Context) appContext;
    }

    @Implementation
    protected void nativeDisableTLS() {
        record("nativeDisableTLS");
        tlsDisabled = true;
    }

    @Implementation
    protected void nativeConnectToBalancer(boolean secure, String name, int port) {
        record("nativeConnectToBalancer", secure, name, port);
        if (context == null) {
            callback().onConnectionFailedWithError("no Android context set");
            return;
        }
        connected = true;
        System.out.println("[engine] connected " + (secure && !tlsDisabled ? "with TLS" : "in cleartext"));
        callback().onConnectionSuccessful();
    }

    @Implementation
    protected void nativeCloseConnection() {
        record("nativeCloseConnection");
        connected = false;
        loggedInUser = null;
        callback().onConnectionClosed();
    }

    @Implementation
    protected void nativeLogin(String user, String password) {
        record("nativeLogin", user, password);
        if (!connected)
            callback().onLoginFailed(LoginFailureReason.INTERNAL_ERROR);
        else if (user == null || user.isEmpty())
            callback().onLoginFailed(LoginFailureReason.INVALID_USERNAME);
        else if (password == null || password.isEmpty())
            callback().onLoginFailed(LoginFailureReason.INVALID_PASSWORD);
        else
            loginSucceeded(user);
    }

    private static void loginSucceeded(String user) {
        loggedInUser = user;
        callback().onLoginSuccessful(user);
    }

    @Implementation
    protected void nativeRequestOneTimeKey(String user) {
        record("nativeRequestOneTimeKey", user);
        String key = UUID.randomUUID().toString();
        oneTimeKeys.put(user, key);
        callback().onOneTimeKeyGenerated(key);
    }

    @Implementation
    protected void nativeLoginUsingOneTimeKey(String user, String hash) {
        record("nativeLoginUsingOneTimeKey", user, hash);
        if (oneTimeKeys.remove(user) != null && hash != null && !hash.isEmpty())
            loginSucceeded(user);
        else
            callback().onLoginFailed(LoginFailureReason.INVALID_PASSWORD);
    }

    @Implementation
    protected String nativeCreateCall(String number, boolean videoCall, String callSettings) {
        record("nativeCreateCall", number, videoCall, callSettings);
        String callId = UUID.randomUUID().toString();
        calls.put(callId, new Call());
        return callId;
    }

    /** The call with this id, or null after onCallFailed(404). */
    private static Call knownCall(String callID) {
        Call call = calls.get(callID);
        if (call == null)
            callback().onCallFailed(callID, 404, "Call not found", new HashMap<>());
        return call;
    }

    private static void connectCall(String callID, Call call) {
        call.connectedAt = System.currentTimeMillis();
        callback().onCallConnected(callID, new HashMap<>());
    }

    @Implementation
    protected void nativeStartCall(String callID, String extras) {
        record("nativeStartCall", callID, extras);
        Call call = knownCall(callID);
        if (call == null)
            return;
        if (loggedInUser == null)
            callback().onCallFailed(callID, 401, "Not logged in", new HashMap<>());
        else
            connectCall(callID, call);
    }

    @Implementation
    protected void nativeAnswerCall(String callID, String extras) {
        record("nativeAnswerCall", callID, extras);
        Call call = knownCall(callID);
        if (call != null && call.incoming && call.connectedAt == 0)
            connectCall(callID, call);
    }

    @Implementation
    protected void nativeDeclineCall(String callID, String extras) {
        record("nativeDeclineCall", callID, extras);
        endCall(callID);
    }

    @Implementation
    protected void nativeDisconnectCall(String callID, String extras) {
        record("nativeDisconnectCall", callID, extras);
        endCall(callID);
    }

    private static void endCall(String callID) {
        if (knownCall(callID) != null) {
            calls.remove(callID);
            callback().onCallDisconnected(callID, new HashMap<>());
        }
    }

    @Implementation
    protected long nativeGetCallDuration(String callID) {
        record("nativeGetCallDuration", callID);
        Call call = calls.get(callID);
        return call == null || call.connectedAt == 0 ? 0 : System.currentTimeMillis() - call.connectedAt;
    }

    @Implementation
    protected void nativeSendDTMF(String callID, int tone) {
        record("nativeSendDTMF", callID, tone);
    }

    @Implementation
    protected void nativeSendInfo(String callID, String mimeType, String body, String extras) {
        record("nativeSendInfo", callID, mimeType, body, extras);
    }

    @Implementation
    protected void nativeSendMessage(String number, String message, String extras) {
        record("nativeSendMessage", number, message, extras);
    }

    @Implementation
    protected void nativeSendVideo(boolean sendVideo) {
        record("nativeSendVideo", sendVideo);
    }

    @Implementation
    protected void nativeSetMute(boolean mute) {
        record("nativeSetMute", mute);
    }

    @Implementation
    protected void nativeSetCamera(String cameraName) {
        record("nativeSetCamera", cameraName);
    }

    @Implementation
    protected void nativeSetCameraResolution(int frameHeight, int frameWidth) {
        record("nativeSetCameraResolution", frameHeight, frameWidth);
    }
}
