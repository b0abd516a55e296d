package org.webrtc;

/**
 * Lets com.dalnoria.voximplant read the native handle that VideoRenderer keeps package-private.
 */
public class NativeRendererAccessor {
    public static long getNativeRenderer(VideoRenderer renderer) {
        return renderer.nativeVideoRenderer;
    }
}
