/*
 * Checks how SurfaceViewRenderer views become native renderers: each view is wrapped, handed to
 * the engine by its handle, and freed once its replacement or a null removal is set. wrappedHandle
 * takes the wrap entry out of the record, because its handle is only known once it is made, which
 * leaves the rest comparable with a fixed list. Camera choice by facing and the order of the
 * resolution arguments are checked last.
 */
package com.dalnoria.voximplant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.dalnoria.stubs.ShadowVoxImplantClient;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

/** Video in SurfaceViewRenderer views, and the camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The digits are a handle that varies with how many renderers were wrapped before, so they are
     * read out rather than fixed.
     */
    private static final Pattern WRAPPED = Pattern.compile("nativeWrapVideoRenderer\\(SurfaceViewRenderer, (\\d+)\\)");

    private final Application context = RuntimeEnvironment.getApplication();
    private final VoxImplantClient client = VoxImplantClient.instance();
    private final List<String> record = ShadowVoxImplantClient.record;

    @Before
    public void setUp() {
        record.clear();
    }

    /** The handle of the renderer just wrapped; its record line is taken off. */
    private long wrappedHandle() {
        for (String line : record) {
            Matcher m = WRAPPED.matcher(line);
            if (m.matches()) {
                // The loop returns right after this removal, so the iteration does not go on over
                // the changed list.
                record.remove(line);
                long handle = Long.parseLong(m.group(1));
                assertNotEquals(0, handle);
                return handle;
            }
        }
        throw new AssertionError("no renderer wrapped: " + record);
    }

    @Test
    public void localPreviewIsMirroredAndRemovedByNull() {
        SurfaceViewRenderer view = new SurfaceViewRenderer(context);
        client.setLocalPreview(view);
        long handle = wrappedHandle();
        // The local preview is expected to be mirrored.
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "mirror"));
        client.setLocalPreview(null);
        // Removing with null sets handle 0 first, then frees the old renderer.
        assertEquals(Arrays.asList("nativeSetLocalRenderer(" + handle + ")", "nativeSetLocalRenderer(0)",
                "freeWrappedVideoRenderer(" + handle + ")"), record);
    }

    @Test
    public void remoteViewsAreHeldPerEndpointAndReplaced() {
        client.setRemoteView(new SurfaceViewRenderer(context));
        long main = wrappedHandle();
        client.setRemoteView("ep", new SurfaceViewRenderer(context));
        long first = wrappedHandle();
        client.setRemoteView("ep", new SurfaceViewRenderer(context));
        long second = wrappedHandle();
        client.setRemoteView(null);
        client.setRemoteView("ep", null);
        // Replacing the ep view sets the new handle before freeing the old one. The main remote
        // view goes by the empty endpoint name.
        assertEquals(Arrays.asList("nativeSetRemoveRenderer(, " + main + ")", "nativeSetRemoveRenderer(ep, " + first + ")",
                "nativeSetRemoveRenderer(ep, " + second + ")", "freeWrappedVideoRenderer(" + first + ")",
                "nativeSetRemoveRenderer(, 0)", "freeWrappedVideoRenderer(" + main + ")",
                "nativeSetRemoveRenderer(ep, 0)", "freeWrappedVideoRenderer(" + second + ")"), record);
    }

    @Test
    public void viewOfWrongTypeIsLoggedForLocalAndThrownForRemote() {
        SurfaceView plain = new SurfaceView(context);
        // A plain SurfaceView is not a SurfaceViewRenderer. As the local preview it is expected
        // only to be logged, while either remote form throws, and none of them reaches the engine.
        client.setLocalPreview(plain);
        assertThrows(RuntimeException.class, () -> client.setRemoteView(plain));
        assertThrows(RuntimeException.class, () -> client.setRemoteView("ep", plain));
        assertTrue(record.isEmpty());
    }

    @Test
    public void cameraIsChosenByFacingAndResolutionKeepsHeightFirst() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        client.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        client.setCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // No camera has facing 7, so nothing is recorded for it.
        client.setCamera(7);
        // The arguments reach nativeSetCameraResolution in the same order, 480 as the frame height
        // and 640 as the width.
        client.setCameraResolution(480, 640);
        assertEquals(Arrays.asList("nativeSetCamera(Camera 1, Facing front, Orientation 270)",
                "nativeSetCamera(Camera 0, Facing back, Orientation 90)", "nativeSetCameraResolution(480, 640)"), record);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registers the camera with Robolectric, so that the client can find it by facing and
        // report its number and orientation.
        ShadowCamera.addCameraInfo(id, info);
    }
}
