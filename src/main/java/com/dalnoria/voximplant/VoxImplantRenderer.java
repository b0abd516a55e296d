/*
 * Connects WebRTC video sinks to the native engine. Each created renderer is wrapped in a
 * VideoRenderer and recorded in a map keyed by its native handle. That handle is passed to native
 * code for the local slot or for a remote endpoint, and passing 0 detaches it. SurfaceViewRenderer
 * views are initialized on one shared EGL context created on first use. internalRemoveRenderer
 * removes the map entry and disposes the renderer, and it tells VoxImplantDeprecatedRenderer when
 * no deprecated renderer remains.
 */
package com.dalnoria.voximplant;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.NativeRendererAccessor;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class VoxImplantRenderer {
    /**
     * Shared by every SurfaceViewRenderer view; created lazily and never released in this class.
     */
    private static EglBase rootEglBase = null;
    private static RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    /**
     * Maps each native renderer handle to its info; it is only accessed under renderersLock.
     */
    private static Map<Long, VoxImplantRendererInfo> renderers = new HashMap<Long, VoxImplantRendererInfo>();
    private static Object renderersLock = new Object();

    public static void createLocalRenderer(VideoRenderer.Callbacks callback, boolean deprecated) {
        VoxImplantRendererInfo info = new VoxImplantRendererInfo(true, new VideoRenderer(callback), deprecated);

        synchronized (renderersLock) {
            // The entry is registered before the handle reaches native code, so a later removal
            // for that handle finds its entry.
            renderers.put(NativeRendererAccessor.getNativeRenderer(info.renderer), info);
        }

        nativeSetLocalRenderer(NativeRendererAccessor.getNativeRenderer(info.renderer));
    }

    public static void removeLocalRenderer() {
        // Passing 0 detaches the native local renderer; the map entry stays until
        // internalRemoveRenderer is called with its handle.
        nativeSetLocalRenderer(0);
    }

    public static void setLocalPreview(SurfaceViewRenderer videoView) {
        if (videoView != null) {
            if (rootEglBase == null)
                rootEglBase = EglBase.create();

            videoView.init(rootEglBase.getEglBaseContext(), null);

            // Places the preview surface above the remote video's surface, and only the local view
            // is mirrored.
            videoView.setZOrderMediaOverlay(true);
            videoView.setScalingType(scalingType);
            videoView.setMirror(true);

            createLocalRenderer(videoView, false);
        }
        else {
            removeLocalRenderer();
        }
    }

    public static void createRemoteRenderer(String remoteEndpoint, VideoRenderer.Callbacks callback, boolean deprecated) {
        VoxImplantRendererInfo info = new VoxImplantRendererInfo(false, new VideoRenderer(callback), deprecated);

        synchronized (renderersLock) {
            renderers.put(NativeRendererAccessor.getNativeRenderer(info.renderer), info);
        }

        nativeSetRemoveRenderer(remoteEndpoint, NativeRendererAccessor.getNativeRenderer(info.renderer));
    }

    public static void removeRemoteRenderer(String remoteEndpoint) {
        nativeSetRemoveRenderer(remoteEndpoint, 0);
    }

    public static void setRemoteView(String remoteEndpoint, SurfaceViewRenderer videoView) {
        if (videoView != null) {
            if (rootEglBase == null)
                rootEglBase = EglBase.create();

            videoView.init(rootEglBase.getEglBaseContext(), null);

            videoView.setScalingType(scalingType);
            videoView.setMirror(false);

            createRemoteRenderer(remoteEndpoint, videoView, false);
        }
        else {
            removeRemoteRenderer(remoteEndpoint);
        }
    }

    /**
     * Unknown handles are ignored. The deprecated view is reset when the removed renderer was the
     * last deprecated one, even if other renderers remain.
     */
    public static void internalRemoveRenderer(long nativeRenderer) {
        VoxImplantRendererInfo info = null;
        boolean notifyNative = false;

        synchronized (renderersLock) {
            info = renderers.get(nativeRenderer);
            renderers.remove(nativeRenderer);

            // Stays true only if none of the remaining entries is deprecated. Example: removing
            // the last GL renderer while a SurfaceViewRenderer entry remains still gives true.
            notifyNative = true;
            for (VoxImplantRendererInfo other : renderers.values())
                notifyNative &= !other.deprecated;
        }

        if (notifyNative && info != null && info.deprecated)
            VoxImplantDeprecatedRenderer.onAllRenderersRemoved();

        if (info != null) {
            // Disposal happens outside the lock, after the entry is gone from the map.
            info.renderer.dispose();
        }
    }

    native static void nativeSetLocalRenderer(long renderer);

    native static void nativeSetRemoveRenderer(String remoteEndpoint, long renderer);

    native static void nativeSetEGLContext(Object context);
}
