package com.dalnoria.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoRenderer;

/**
 * Stand-in for the native part of org.webrtc.VideoRenderer (jingle_peerconnection_so): hands out
 * a distinct non-zero handle for each wrapped renderer.
 */
@Implements(VideoRenderer.class)
public class ShadowVideoRenderer {
    private static long lastHandle;

    @Implementation
    protected static synchronized long nativeWrapVideoRenderer(VideoRenderer.Callbacks callbacks) {
        ShadowVoxImplantClient.record("nativeWrapVideoRenderer", callbacks.getClass().getSimpleName(), ++lastHandle);
        return lastHandle;
    }

    @Implementation
    protected static void freeWrappedVideoRenderer(long handle) {
        ShadowVoxImplantClient.record("freeWrappedVideoRenderer", handle);
    }
}
