/*
 * Walks the client through connection, login, outgoing and incoming calls, and in-call messages as
 * an app would. It compares two logs: the native calls in the shared record and the callbacks kept
 * by Events. The engine answers each native call at once through the callback, so each event is
 * already in the list when the call returns. setUp grants the permissions for an audio-only
 * context and clears the record, and loggedIn gives a clean start after connecting and logging in.
 */
package com.dalnoria.voximplant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.dalnoria.stubs.Host;
import com.dalnoria.stubs.ShadowVoxImplantClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client, connection, login, calls and messages, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class CallingTest {
    /**
     * Headers reach the engine as a JSON string, {"X-Topic":"demo"}, while events print maps
     * through Map.toString, as {X-Topic=demo}.
     */
    private static final Map<String, String> HEADERS = Collections.singletonMap("X-Topic", "demo");

    private final VoxImplantClient client = VoxImplantClient.instance();
    private final Events app = new Events();
    private final List<String> events = app.events;
    private final List<String> record = ShadowVoxImplantClient.record;

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        Host.grantPermissions(context, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET);
        // Audio only, so CAMERA need not be granted.
        client.setAndroidContext(context, false, false);
        client.setCallback(app);
        // Cleared after the context is set, so that the setup's own native calls stay out of each
        // test's expected list.
        record.clear();
    }

    private void loggedIn() {
        client.connect();
        client.login("alice", "secret");
        events.clear();
        record.clear();
    }

    @Test
    public void oneClientWithDebugLogging() {
        assertSame(client, VoxImplantClient.instance());
        VoxImplantClient.enableDebugLogging();
        assertEquals(Arrays.asList("nativeEnableDebugLogging()"), record);
    }

    @Test
    public void connectsAndCloses() {
        client.connect();
        client.disableTLS();
        client.connect(false);
        client.closeConnection();
        // connect() is expected to ask for a secure connection to balancer.voximplant.com with
        // port -1, and connect(false) the same without security.
        assertEquals(Arrays.asList("nativeConnectToBalancer(true, balancer.voximplant.com, -1)", "nativeDisableTLS()",
                "nativeConnectToBalancer(false, balancer.voximplant.com, -1)", "nativeCloseConnection()"), record);
        assertEquals(Arrays.asList("onConnectionSuccessful()", "onConnectionSuccessful()", "onConnectionClosed()"), events);
    }

    @Test
    public void logsInWithPasswordOrOneTimeKey() {
        client.connect();
        client.login("alice", "");
        client.login("alice", "secret");
        client.requestOneTimeKey("bob");
        // The engine accepts any non-empty hash once a key was requested for that user. The key
        // comes from Events, which kept it.
        client.loginUsingOneTimeKey("bob", "hash of " + app.oneTimeKey);
        assertEquals(Arrays.asList("onConnectionSuccessful()", "onLoginFailed(INVALID_PASSWORD)", "onLoginSuccessful(alice)",
                "onOneTimeKeyGenerated()", "onLoginSuccessful(bob)"), events);
        // Entry 4 is the fifth native call: connect, two logins, the key request, then this login.
        assertEquals("nativeLoginUsingOneTimeKey(bob, hash of " + app.oneTimeKey + ")", record.get(4));
    }

    @Test
    public void placesACallAndHangsUp() throws InterruptedException {
        loggedIn();
        String callId = client.createCall("bob", true, null);
        assertTrue(client.startCall(callId, HEADERS));
        Thread.sleep(20);
        // The duration is in milliseconds from when the call connected, which the engine does at
        // once on startCall, so after sleeping 20 ms it is at least 20.
        assertTrue(client.getCallDuration(callId) >= 20);
        client.disconnectCall(callId);
        String other = client.createCall("carol", false, null);
        client.startCall(other);
        client.disconnectCall(other, HEADERS);
        // Calls given no headers send {} to the engine, and every event the engine raises carries
        // an empty map.
        assertEquals(Arrays.asList("nativeCreateCall(bob, true, null)", "nativeStartCall(" + callId + ", {\"X-Topic\":\"demo\"})",
                "nativeGetCallDuration(" + callId + ")", "nativeDisconnectCall(" + callId + ", {})",
                "nativeCreateCall(carol, false, null)", "nativeStartCall(" + other + ", {})",
                "nativeDisconnectCall(" + other + ", {\"X-Topic\":\"demo\"})"), record);
        assertEquals(Arrays.asList("onCallConnected(" + callId + ", {})", "onCallDisconnected(" + callId + ", {})",
                "onCallConnected(" + other + ", {})", "onCallDisconnected(" + other + ", {})"), events);
    }

    @Test
    public void callBeforeLoginFails() {
        // Closing the connection clears any login another test may have left. After reconnecting,
        // startCall is therefore expected to end in onCallFailed with 401.
        client.closeConnection();
        client.connect();
        String callId = client.createCall("bob", false, null);
        client.startCall(callId);
        assertEquals("onCallFailed(" + callId + ", 401)", events.get(events.size() - 1));
    }

    @Test
    public void answersOneIncomingCallAndDeclinesAnother() {
        loggedIn();
        // The engine uses the caller's number as the display name too, hence carol twice below.
        // Ringing is not a native call, so only the answer and the decline are recorded.
        String answered = ShadowVoxImplantClient.incomingCall("carol", true, HEADERS);
        client.answerCall(answered, HEADERS);
        String declined = ShadowVoxImplantClient.incomingCall("dave", false, Collections.emptyMap());
        client.declineCall(declined, HEADERS);
        assertEquals(Arrays.asList("onIncomingCall(" + answered + ", carol, carol, true, {X-Topic=demo})",
                "onCallConnected(" + answered + ", {})", "onIncomingCall(" + declined + ", dave, dave, false, {})",
                "onCallDisconnected(" + declined + ", {})"), events);
        assertEquals(Arrays.asList("nativeAnswerCall(" + answered + ", {\"X-Topic\":\"demo\"})",
                "nativeDeclineCall(" + declined + ", {\"X-Topic\":\"demo\"})"), record);
    }

    @Test
    public void inCallControlsAndMessagesReachTheEngine() {
        loggedIn();
        String callId = client.createCall("bob", true, null);
        client.sendDTMF(callId, 5);
        client.sendInfo(callId, "text/plain", "hello", HEADERS);
        client.sendInfo(callId, "text/plain", "again");
        client.sendVideo(false);
        client.setMute(true);
        // The call was created but never started, so it never connected and its duration is 0.
        assertEquals(0, client.getCallDuration(callId));
        client.sendMessage("bob", "hi", HEADERS);
        client.sendMessage("bob", "bye");
        assertEquals(Arrays.asList("nativeCreateCall(bob, true, null)", "nativeSendDTMF(" + callId + ", 5)",
                "nativeSendInfo(" + callId + ", text/plain, hello, {\"X-Topic\":\"demo\"})",
                "nativeSendInfo(" + callId + ", text/plain, again, {})", "nativeSendVideo(false)", "nativeSetMute(true)",
                "nativeGetCallDuration(" + callId + ")", "nativeSendMessage(bob, hi, {\"X-Topic\":\"demo\"})",
                "nativeSendMessage(bob, bye, {})"), record);
    }
}
