/*
 * Shows legacy GL video: one GLSurfaceView hosts both the local preview and the remote video
 * through VideoRendererGui, and each renderer it creates is registered with VoxImplantRenderer as
 * deprecated. The first non-null view passed to setLocalPreview or setRemoteView is bound through
 * setRenderersView. Until that view's ready callback runs on the main thread, create and remove
 * requests are queued in pendingCommands and then replayed in order. Removing the last of the two
 * renderers blocks until onAllRenderersRemoved runs, which also unbinds the view so a later call
 * can bind a new one.
 */
package com.dalnoria.voximplant;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class VoxImplantDeprecatedRenderer {

    /**
     * Local preview placement in VideoRendererGui's percentage layout: a 25 by 25 box starting at
     * 72,72, so it ends at 97 and sits in the lower-right corner over the remote video.
     */
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    /**
     * The remote video covers the whole view: origin 0,0 with 100 percent width and height.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * Set true on the main thread once the bound view's EGL context is handed to native code, and
     * cleared by onAllRenderersRemoved; while false, requests are queued instead of executed.
     */
    private static boolean viewEstablished = false;
    /**
     * Only the first non-null view is bound; later views are ignored until onAllRenderersRemoved
     * resets this to null.
     */
    private static GLSurfaceView videoView = null;
    private static RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    /**
     * waitForRenderersRemoved waits on this condition, and onAllRenderersRemoved signals it under
     * the same lock.
     */
    private static final Lock renderersCondLock = new ReentrantLock();
    private static final Condition allRenderersRemoved = renderersCondLock.newCondition();
    /**
     * Track which of the two renderers exists, so that a removal waits for teardown only when the
     * other renderer is already gone.
     */
    private static boolean hasLocalRenderer = false;
    private static boolean hasRemoteRenderer = false;

    private static Handler handler = new Handler(Looper.getMainLooper());

    // Commands issued before the GL view is ready; replayed once it is established
    private static List<Commands> pendingCommands = new ArrayList<Commands>();

    enum Commands {
        CREATE_LOCAL_RENDERER,
        CREATE_REMOTE_RENDERER,
        REMOVE_LOCAL_RENDERER,
        REMOVE_REMOTE_RENDERER
    }

    /**
     * Creates the mirrored local renderer (the last create argument) in the preview corner and
     * registers it as deprecated, so its removal can lead to onAllRenderersRemoved.
     */
    private static void internalCreateLocalRenderer() {
        hasLocalRenderer = true;
        VideoRenderer.Callbacks localRender = VideoRendererGui.create(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, true);
        VoxImplantRenderer.createLocalRenderer(localRender, true);
    }

    // Blocks until onAllRenderersRemoved() has cleared viewEstablished, even if it ran first
    private static void waitForRenderersRemoved() {
        renderersCondLock.lock();
        try {
            while (viewEstablished)
                allRenderersRemoved.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait and is only printed; the method then returns whether or
            // not the view was unbound.
            e.printStackTrace();
        } finally {
            renderersCondLock.unlock();
        }
    }

    private static void internalRemoveLocalRenderer() {
        // The flag is read before it is cleared. Example: removing local while the remote renderer
        // still exists gives no wait; removing it when no local renderer existed gives no wait
        // either.
        boolean waitForRenderers = hasLocalRenderer;
        hasLocalRenderer = false;

        // Only hands 0 to native code; the map entry in VoxImplantRenderer is not touched here.
        VoxImplantRenderer.removeLocalRenderer();

        if (waitForRenderers && !hasRemoteRenderer)
            waitForRenderersRemoved();
    }

    /**
     * The view's ready callback is reposted to the main looper. There the EGL context is passed to
     * native code, the view is marked established, and queued commands run.
     */
    private static void setRenderersView(GLSurfaceView view) {
        VideoRendererGui.setView(view, new Runnable() {
            @Override
            public void run() {
                VoxImplantDeprecatedRenderer.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VoxImplantRenderer.nativeSetEGLContext(VideoRendererGui.getEglBaseContext());

                        viewEstablished = true;

                        // Takes the head and removes it only after it has run, so commands replay
                        // first-in first-out.
                        while (!pendingCommands.isEmpty()) {
                            Commands command = pendingCommands.get(0);

                            switch (command) {
                                case CREATE_LOCAL_RENDERER:
                                    internalCreateLocalRenderer();
                                    break;
                                case CREATE_REMOTE_RENDERER:
                                    internalCreateRemoteRenderer();
                                    break;
                                case REMOVE_LOCAL_RENDERER:
                                    internalRemoveLocalRenderer();
                                    break;
                                case REMOVE_REMOTE_RENDERER:
                                    internalRemoveRemoteRenderer();
                                    break;
                            }

                            pendingCommands.remove(0);
                        }
                    }
                });
            }
        });
    }

    /**
     * This method is deprecated and only for backwards-compatibility
     * Preferably use org.webrtc.SurfaceViewRenderer in setLocalPreview method
     * @param videoView SurfaceView to render video stream
     */
    public static void setLocalPreview(GLSurfaceView videoView) {
        // A different GLSurfaceView passed while one is bound is not bound, yet a renderer is
        // still created, and it draws on the bound view.
        if (videoView != null && VoxImplantDeprecatedRenderer.videoView == null) {
            VoxImplantDeprecatedRenderer.videoView = videoView;
            setRenderersView(VoxImplantDeprecatedRenderer.videoView);
        }

        // Before the bound view is ready, a non-null argument queues a creation and a null
        // argument queues a removal.
        if (viewEstablished) {
            if (videoView != null) {
                internalCreateLocalRenderer();
            }
            else {
                internalRemoveLocalRenderer();
            }
        }
        else {
            pendingCommands.add(videoView != null ? Commands.CREATE_LOCAL_RENDERER : Commands.REMOVE_LOCAL_RENDERER);
        }
    }

    /**
     * Full-size and not mirrored, under the same endpoint key that VoxImplantClient's single-view
     * setRemoteView uses.
     */
    private static void internalCreateRemoteRenderer() {
        hasRemoteRenderer = true;
        VideoRenderer.Callbacks remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        VoxImplantRenderer.createRemoteRenderer("", remoteRender, true);
    }

    private static void internalRemoveRemoteRenderer() {
        // Same rule as internalRemoveLocalRenderer, with the roles of the two flags swapped.
        boolean waitForRenderers = hasRemoteRenderer;
        hasRemoteRenderer = false;

        VoxImplantRenderer.removeRemoteRenderer("");

        if (waitForRenderers && !hasLocalRenderer)
            waitForRenderersRemoved();
    }

    /**
     * This method is deprecated and only for backwards-compatibility
     * Preferably use org.webrtc.SurfaceViewRenderer in setRemoteView method
     * @param videoView SurfaceView to show remote video in call
     */
    public static void setRemoteView(GLSurfaceView videoView) {
        if (videoView != null && VoxImplantDeprecatedRenderer.videoView == null) {
            VoxImplantDeprecatedRenderer.videoView = videoView;
            setRenderersView(VoxImplantDeprecatedRenderer.videoView);
        }

        if (viewEstablished) {
            if (videoView != null) {
                internalCreateRemoteRenderer();
            }
            else {
                internalRemoveRemoteRenderer();
            }
        }
        else {
            pendingCommands.add(videoView != null ? Commands.CREATE_REMOTE_RENDERER : Commands.REMOVE_REMOTE_RENDERER);
        }
    }

    public static void updateVideoView() {
    }

    /**
     * Called by VoxImplantRenderer.internalRemoveRenderer once no deprecated renderer remains. It
     * unbinds the view, detaches the EGL context from native code and wakes one thread blocked in
     * waitForRenderersRemoved.
     */
    public static void onAllRenderersRemoved() {
        videoView = null;
        viewEstablished = false;

        VoxImplantRenderer.nativeSetEGLContext(null);

        renderersCondLock.lock();

        try {
            allRenderersRemoved.signal();
        }
        finally {
            renderersCondLock.unlock();
        }
    }

    /**
     * Returns at once; the action runs later on the main thread.
     */
    public static void runOnUiThread(Runnable action) {
        handler.post(action);
    }
}
