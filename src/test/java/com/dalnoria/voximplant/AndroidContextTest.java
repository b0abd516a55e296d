/*
 * Checks three things: what setAndroidContext hands to WebRTC and the engine, that a missing
 * permission stops it before either is reached, and that setUseLoudspeaker switches the
 * speakerphone of the context's AudioManager. The client is one shared object, so setUp resets its
 * audio manager and the shared record before each test. What WebRTC and the engine receive is read
 * from that record.
 */
package com.dalnoria.voximplant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;

import com.dalnoria.stubs.Host;
import com.dalnoria.stubs.ShadowVoxImplantClient;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Handing over the Android context, and the loudspeaker. */
@RunWith(RobolectricTestRunner.class)
public class AndroidContextTest {
    /**
     * The order matters. With none granted, the test expects RECORD_AUDIO, the first, to be named,
     * and copying the first three leaves out only CAMERA.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.CAMERA};

    private final Application app = RuntimeEnvironment.getApplication();
    private final VoxImplantClient client = VoxImplantClient.instance();

    @Before
    public void setUp() {
        // Cleared so that a test can see whether its own call created an audio manager, since the
        // client keeps its state between tests.
        client.audioManager = null;
        ShadowVoxImplantClient.record.clear();
    }

    @Test
    public void grantedContextReachesWebRtcAndEngineWithTheVideoFlags() {
        Host.grantPermissions(app, PERMISSIONS);
        client.setAndroidContext(app);
        // The one-argument form is expected to pass true for audio, video and hardware
        // acceleration to WebRTC, and true, true to nativeSetContext.
        assertEquals(Arrays.asList("initializeAndroidGlobals(" + app + ", true, true, true)",
                "nativeSetContext(" + app + ", true, true)"), ShadowVoxImplantClient.record);
        VoxImplantAudioManager audioManager = client.audioManager;
        assertNotNull(audioManager);

        ShadowVoxImplantClient.record.clear();
        Context other = app.createAttributionContext("other");
        // The second and third arguments arrive at nativeSetContext as its two flags, and the
        // audio manager object stays the same one.
        client.setAndroidContext(other, true, false);
        assertSame(audioManager, client.audioManager);
        // Index 1, because entry 0 is the WebRTC initialisation.
        assertEquals("nativeSetContext(" + other + ", true, false)", ShadowVoxImplantClient.record.get(1));
    }

    @Test
    public void eachDeniedPermissionStopsBeforeAnyInitialisation() {
        for (String denied : PERMISSIONS) {
            List<String> granted = new ArrayList<>(Arrays.asList(PERMISSIONS));
            granted.remove(denied);
            Host.grantPermissions(app, granted.toArray(new String[0]));
            // Each pass removes one permission. The exception message is expected to be exactly
            // that permission, with nothing recorded and no audio manager made.
            assertEquals(denied, assertThrows(AccessControlException.class, () -> client.setAndroidContext(app)).getMessage());
            assertTrue(ShadowVoxImplantClient.record.isEmpty());
            assertNull(client.audioManager);
        }
        Host.grantPermissions(app);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                assertThrows(AccessControlException.class, () -> client.setAndroidContext(app)).getMessage());
    }

    @Test
    public void cameraIsNotAskedForWithoutVideo() {
        // The first three permissions leave out CAMERA, which is not asked for when both flags are
        // false.
        Host.grantPermissions(app, Arrays.copyOf(PERMISSIONS, 3));
        client.setAndroidContext(app, false, false);
        assertEquals("nativeSetContext(" + app + ", false, false)", ShadowVoxImplantClient.record.get(1));
    }

    @Test
    public void loudspeakerSwitchesTheSpeakerphone() {
        Host.grantPermissions(app, PERMISSIONS);
        // A context without an audio service: setAndroidContext is expected to succeed anyway, and
        // setUseLoudspeaker to report false.
        client.setAndroidContext(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.AUDIO_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        assertFalse(client.setUseLoudspeaker(true));
        client.setAndroidContext(app);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(client.setUseLoudspeaker(true));
        assertTrue(audio.isSpeakerphoneOn());
        client.setUseLoudspeaker(false);
        assertFalse(audio.isSpeakerphoneOn());
    }
}
