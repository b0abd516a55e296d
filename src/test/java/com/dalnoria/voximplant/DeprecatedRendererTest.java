/*
 * Checks the legacy GLSurfaceView path. Setting the local and remote view reaches no native call
 * until the view's GL surface is ready, and then the queued steps run on the main thread in order.
 * Removing both views frees each wrapped renderer and clears the EGL context after the last one.
 */
package com.dalnoria.voximplant;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.dalnoria.stubs.ShadowVoxImplantClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRendererGui;

/** Legacy video in one GLSurfaceView, queued until the GL view is ready. */
@RunWith(RobolectricTestRunner.class)
public class DeprecatedRendererTest {
    private final List<String> record = ShadowVoxImplantClient.record;

    @Test
    public void commandsWaitForTheGlViewThenReplayAndTheLastRemovalReturns() throws Exception {
        VoxImplantClient client = VoxImplantClient.instance();
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        record.clear();
        client.setLocalPreview(view);
        client.setRemoteView(view);
        // Nothing reaches the engine yet, because the view has no surface.
        assertTrue(record.isEmpty());

        // The window system gives the view its surface, off the main thread.
        ExecutorService host = Executors.newSingleThreadExecutor();
        host.submit(() -> {
            view.surfaceCreated(view.getHolder());
            view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 640, 480);
        }).get(5, SECONDS);
        // Once GL is ready, the replay is posted to the main thread, which runs it here.
        for (long end = System.currentTimeMillis() + 5000; record.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();

        // Handles must be non-zero. Entries 1 and 3 are the local and the remote wrap, read out so
        // that the full list can be compared.
        Pattern wrapped = Pattern.compile("nativeWrapVideoRenderer\\(YuvImageRenderer, ([1-9]\\d*)\\)");
        Matcher local = wrapped.matcher(record.get(1));
        Matcher remote = wrapped.matcher(record.get(3));
        assertTrue(record.toString(), local.matches() && remote.matches());
        // The EGL context goes in first, then each view is wrapped and set, the remote one under
        // the empty endpoint name.
        assertEquals(Arrays.asList("nativeSetEGLContext(" + VideoRendererGui.getEglBaseContext() + ")", record.get(1),
                "nativeSetLocalRenderer(" + local.group(1) + ")", record.get(3),
                "nativeSetRemoveRenderer(, " + remote.group(1) + ")"), record);

        // A per-view renderer that stays does not hold back the last legacy removal.
        client.setRemoteView("ep", new SurfaceViewRenderer(RuntimeEnvironment.getApplication()));
        record.clear();
        host.submit(() -> {
            // Removal is expected to reach the engine with no queueing, because the record is read
            // right after this task finishes.
            VoxImplantDeprecatedRenderer.setLocalPreview(null);
            VoxImplantDeprecatedRenderer.setRemoteView(null);
        }).get(5, SECONDS);
        host.shutdown();
        // Each removal sets 0 before freeing the old handle, and the EGL context is cleared before
        // the remote renderer, the last legacy one, is freed.
        assertEquals(Arrays.asList("nativeSetLocalRenderer(0)", "freeWrappedVideoRenderer(" + local.group(1) + ")",
                "nativeSetRemoveRenderer(, 0)", "nativeSetEGLContext(null)",
                "freeWrappedVideoRenderer(" + remote.group(1) + ")"), record);
        // Removes the per-view renderer so that the shared client carries no "ep" view into other
        // tests.
        client.setRemoteView("ep", null);
    }
}
