package com.dalnoria.stubs;

import com.dalnoria.voximplant.VoxImplantRenderer;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native video side of the engine (jingle_peerconnection_so): holds one renderer
 * for the local view and one per remote endpoint, and reports each one it lets go through
 * VoxImplantRenderer.internalRemoveRenderer, at once on the calling thread.
 */
@Implements(VoxImplantRenderer.class)
public class ShadowVoxImplantRenderer {
    private static long localRenderer;
    private static final Map<String, Long> remoteRenderers = new HashMap<>();

    @Implementation
    protected static void nativeSetLocalRenderer(long renderer) {
        ShadowVoxImplantClient.record("nativeSetLocalRenderer", renderer);
        long old = localRenderer;
        localRenderer = renderer;
        removed(old, renderer);
    }

    @Implementation
    protected static void nativeSetRemoveRenderer(String remoteEndpoint, long renderer) {
        ShadowVoxImplantClient.record("nativeSetRemoveRenderer", remoteEndpoint, renderer);
        Long old = renderer != 0 ? remoteRenderers.put(remoteEndpoint, renderer) : remoteRenderers.remove(remoteEndpoint);
        removed(old == null ? 0 : old, renderer);
    }

    private static void removed(long old, long renderer) {
        if (old != 0 && old != renderer)
            VoxImplantRenderer.internalRemoveRenderer(old);
    }

    @Implementation
    protected static void nativeSetEGLContext(Object context) {
        ShadowVoxImplantClient.record("nativeSetEGLContext", context);
    }
}
