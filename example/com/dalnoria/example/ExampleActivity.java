/*
 * Drives the client through one outgoing video call, each step started from the callback of the
 * step before. onCreate hands the activity over as context and callback and connects, a successful
 * connection logs in, and a successful login builds the two video views, attaches them and places
 * the call. The other callbacks only print what arrived.
 */
package com.dalnoria.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dalnoria.voximplant.VoxImplantCallback;
import com.dalnoria.voximplant.VoxImplantClient;

import java.util.Collections;
import java.util.Map;

import org.webrtc.SurfaceViewRenderer;

/**
 * An app's part: hand over the context, connect, log in, then place a video call with a local
 * preview over the remote view. Each event is printed.
 */
public class ExampleActivity extends Activity implements VoxImplantCallback {
    private final VoxImplantClient client = VoxImplantClient.instance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context and callback go in before connect, because the connection result comes back only
        // through the callback. AndroidContextTest expects setAndroidContext to throw
        // AccessControlException naming a missing permission, so the permissions must be granted
        // before the activity is created.
        client.setAndroidContext(this);
        client.setCallback(this);
        client.connect();
    }

    private static void print(String event) {
        System.out.println("[app] " + event);
    }

    public void onConnectionSuccessful() {
        print("connected");
        client.login("alice", "secret");
    }

    public void onConnectionFailedWithError(String reason) {
        print("connection failed: " + reason);
    }

    public void onConnectionClosed() {
        print("connection closed");
    }

    public void onLoginSuccessful(String displayName) {
        print("logged in as " + displayName);
        FrameLayout layout = new FrameLayout(this);
        SurfaceViewRenderer remoteView = new SurfaceViewRenderer(this);
        SurfaceViewRenderer localView = new SurfaceViewRenderer(this);
        layout.addView(remoteView);
        // The remote view, added first, fills the FrameLayout. The local preview is added after
        // it, so it is drawn on top, in a 160 by 120 pixel box at the top-left corner.
        layout.addView(localView, new FrameLayout.LayoutParams(160, 120));
        setContentView(layout);
        client.setLocalPreview(localView);
        client.setRemoteView(remoteView);

        // true asks for a video call and null gives no call settings. The returned id names the
        // call for startCall and in the later callbacks.
        String callId = client.createCall("bob", true, null);
        client.startCall(callId, Collections.singletonMap("X-Greeting", "hello"));
    }

    public void onLoginFailed(VoxImplantClient.LoginFailureReason reason) {
        print("login failed: " + reason);
    }

    public void onOneTimeKeyGenerated(String key) {
        print("one-time key " + key);
    }

    public void onIncomingCall(String callId, String from, String displayName, boolean videoCall, Map<String, String> headers) {
        print("incoming call " + callId + " from " + from);
    }

    public void onCallConnected(String callId, Map<String, String> headers) {
        print("call " + callId + " connected");
    }

    public void onCallDisconnected(String callId, Map<String, String> headers) {
        print("call " + callId + " disconnected");
    }

    public void onCallFailed(String callId, int code, String reason, Map<String, String> headers) {
        print("call " + callId + " failed: " + code + " " + reason);
    }
}
