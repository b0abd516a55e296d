package com.dalnoria.voximplant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

import java.security.AccessControlException;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;

/**
 * Process-wide client: each public call is logged and then passed to native code. Event results
 * are expected through the VoxImplantCallback given to setCallback.
 */
public class VoxImplantClient {
    /**
     * Created lazily by instance() and never cleared.
     */
    private static VoxImplantClient inst = null;

    /**
     * Stays null until the first setAndroidContext call, and stays null if creation threw there.
     * setUseLoudspeaker then returns false.
     */
    VoxImplantAudioManager audioManager = null;

    VoxImplantCallback callback;

    static {
        // Static initialization runs before the constructor and before any static method, so the
        // library is loaded before nativeInit or nativeEnableDebugLogging runs.
        System.loadLibrary("jingle_peerconnection_so");
    }

    private VoxImplantClient() {
        // Runs once for each instance. Through instance() that means once per process.
        nativeInit();
    }

    /**
     * Returns the shared client, creating it on the first call.
     */
    public static VoxImplantClient instance() {
        if (inst == null) {
            inst = new VoxImplantClient();
        }

        return inst;
    }

    public enum LoginFailureReason {
        /**
         * Wrong password
         */
        INVALID_PASSWORD,
        /**
         * Invalid or not registered username
         */
        INVALID_USERNAME,
        /**
         * Account is frozen
         */
        ACCOUNT_FROZEN,
        INTERNAL_ERROR
    }

    /**
     * Static, so it can be called before instance(). Class loading still loads the native library
     * first.
     */
    public static void enableDebugLogging() {
        Log.i("Dalnoria", "VoxImplantClient.enableDebugLogging()");
        nativeEnableDebugLogging();
    }

    /**
     * Checks the required permissions and passes the context to the SDK,
     * with video support and hardware video acceleration enabled.
     * @param context application context
     * @exception AccessControlException permission denied
     */
    public void setAndroidContext(Context context) throws AccessControlException {
        setAndroidContext(context, true, true);
    }

    /**
     * Checks the required permissions and passes the context to the SDK.
     * @param context application context
     * @param initializeVideo initialize video support in SDK
     * @param videoHwAcceleration use hardware video acceleration
     * @throws AccessControlException permission denied
     */
    public void setAndroidContext(Context context, boolean initializeVideo, boolean videoHwAcceleration) throws AccessControlException {
        // Permissions are checked in this order. The first denied one becomes the exception
        // message, and nothing below runs, so no partial initialization happens.
        if (context.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
            throw new AccessControlException(Manifest.permission.RECORD_AUDIO);

        if (context.getPackageManager().checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
            throw new AccessControlException(Manifest.permission.MODIFY_AUDIO_SETTINGS);

        if (context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
            throw new AccessControlException(Manifest.permission.INTERNET);

        // CAMERA is required only when video is initialized.
        if (initializeVideo) {
            if (context.getPackageManager().checkPermission(Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
                throw new AccessControlException(Manifest.permission.CAMERA);
        }

        // A failure here is only logged and setup continues. On a first call that leaves
        // audioManager null, and the loudspeaker cannot be switched.
        try {
            // Repeated calls reuse the existing manager and only swap its context.
            if (audioManager == null)
                audioManager = VoxImplantAudioManager.create(context, null);
            else
                audioManager.setContext(context);
        } catch (Exception e) {
            Log.e("Dalnoria", "setAndroidContext(): unable to get AudioManager, " + e.getMessage(), e);
        }

        // Audio is always enabled here. The same video flags go to both WebRTC and the native
        // layer, so the two stay consistent.
        PeerConnectionFactory.initializeAndroidGlobals(context, true, initializeVideo, videoHwAcceleration);
        nativeSetContext(context, initializeVideo, videoHwAcceleration);
    }

    /**
     * Sets callback interface for VoxImplant client
     * @param callback interface to handle events
     */
    public void setCallback(VoxImplantCallback callback) {
        Log.i("Dalnoria", "VoxImplantClient.setCallback()");
        this.callback = callback;
    }

    /**
     * Connects to VoxImplant cloud with secure connection
     */
    public void connect() {
        Log.i("Dalnoria", "VoxImplantClient.connect()");
        // Same as connect(true): default host and port argument -1.
        nativeConnectToBalancer(true, "balancer.voximplant.com", -1);
    }

    /**
     * Connects to VoxImplant cloud with secure connection or in cleartext
     * @param connectSecurely true to connect securely
     */
    public void connect(boolean connectSecurely) {
        Log.i("Dalnoria", "VoxImplantClient.connect()");
        nativeConnectToBalancer(connectSecurely, "balancer.voximplant.com", -1);
    }

    public void disableTLS() {
        Log.i("Dalnoria", "VoxImplantClient.disableTLS()");
        nativeDisableTLS();
    }

    /**
     * Closes connection to VoxImplant cloud
     */
    public void closeConnection() {
        Log.i("Dalnoria", "VoxImplantClient.closeConnection()");
        nativeCloseConnection();
    }

    /**
     * Performs login into VoxImplant cloud
     * @param username
     * @param password
     */
    public void login(String username, String password) {
        Log.i("Dalnoria", "VoxImplantClient.login()");
        nativeLogin(username, password);
    }

    /**
     * Performs login into VoxImplant cloud using one-time key
     * @param username
     * @param hash one-time key
     */
    public void loginUsingOneTimeKey(String username, String hash) {
        Log.i("Dalnoria", "VoxImplantClient.loginUsingOneTimeKey()");
        nativeLoginUsingOneTimeKey(username, hash);
    }

    public void requestOneTimeKey(String username) {
        Log.i("Dalnoria", "VoxImplantClient.requestOneTimeKey()");
        nativeRequestOneTimeKey(username);
    }

    /**
     * Creates VoxImplant call object
     * @param number destination id or voxnumber
     * @param videoCall true to attach video to call
     * @return id of the created call
     */
    public String createCall(String number, boolean videoCall, String callSettingsHash) {
        Log.i("Dalnoria", "VoxImplantClient.createCall()");
        return nativeCreateCall(number, videoCall, callSettingsHash);
    }

    /**
     * Starts specified call. Use VoxImplantCallback to handle call events
     * @param callID id obtained with createCall
     */
    public boolean startCall(String callID, Map<String, String> map) {
        Log.i("Dalnoria", "VoxImplantClient.startCall()");
        nativeStartCall(callID, new JSONObject(map).toString());
        return true;
    }

    /**
     * Starts specified call. Use VoxImplantCallback to handle call events
     * @param callID id obtained with createCall
     */
    public boolean startCall(String callID) {
        Log.i("Dalnoria", "VoxImplantClient.startCall()");
        nativeStartCall(callID, "{}");
        return true;
    }

    /**
     * The tone is passed through unchanged, with no range check here.
     */
    public void sendDTMF(String callID, int tone) {
        Log.i("Dalnoria", "VoxImplantClient.sendDTMF()");
        nativeSendDTMF(callID, tone);
    }

    /**
     * Disconnects specified call. Use VoxImplantCallback to handle call events
     * @param callID id obtained with createCall
     */
    public void disconnectCall(String callID, Map<String, String> map) {
        Log.i("Dalnoria", "VoxImplantClient.disconnectCall()");
        nativeDisconnectCall(callID, new JSONObject(map).toString());
    }

    /**
     * Disconnects specified call. Use VoxImplantCallback to handle call events
     * @param callID id obtained with createCall
     */
    public void disconnectCall(String callID) {
        Log.i("Dalnoria", "VoxImplantClient.disconnectCall()");
        nativeDisconnectCall(callID, "{}");
    }

    public void declineCall(String callID, Map<String, String> map) {
        Log.i("Dalnoria", "VoxImplantClient.declineCall()");
        nativeDeclineCall(callID, new JSONObject(map).toString());
    }

    public void declineCall(String callID) {
        Log.i("Dalnoria", "VoxImplantClient.declineCall()");
        nativeDeclineCall(callID, "{}");
    }

    public void answerCall(String callID, Map<String, String> map) {
        Log.i("Dalnoria", "VoxImplantClient.answerCall()");
        nativeAnswerCall(callID, new JSONObject(map).toString());
    }

    public void answerCall(String callID) {
        Log.i("Dalnoria", "VoxImplantClient.answerCall()");
        nativeAnswerCall(callID, "{}");
    }

    public void sendMessage(String number, String message, Map<String, String> map) {
        Log.i("Dalnoria", "VoxImplantClient.sendMessage()");
        nativeSendMessage(number, message, new JSONObject(map).toString());
    }

    public void sendMessage(String number, String message) {
        Log.i("Dalnoria", "VoxImplantClient.sendMessage()");
        nativeSendMessage(number, message, "{}");
    }

    public void sendInfo(String callID, String mimeType, String body, Map<String, String> map) {
        Log.i("Dalnoria", "VoxImplantClient.sendInfo()");
        nativeSendInfo(callID, mimeType, body, new JSONObject(map).toString());
    }

    public void sendInfo(String callID, String mimeType, String body) {
        Log.i("Dalnoria", "VoxImplantClient.sendInfo()");
        nativeSendInfo(callID, mimeType, body, "{}");
    }

    /**
     * Gets ongoing call duration
     * @param callID id obtained with createCall
     * @return call duration
     */
    long getCallDuration(String callID) {
        return nativeGetCallDuration(callID);
    }

    /**
     * Sets SurfaceView to render local video, or removes it when null
     * @param videoView SurfaceView to render video stream
     */
    public void setLocalPreview(SurfaceView videoView) {
        // GLSurfaceView goes to the deprecated shared-GL path and SurfaceViewRenderer to the
        // per-view path. Any other type is only logged, whereas setRemoteView throws. A null view
        // is always routed to VoxImplantRenderer, whichever type was set before.
        Log.i("Dalnoria", "VoxImplantClient.setLocalPreview()");
        if (videoView != null) {
            if (videoView instanceof GLSurfaceView) {
                VoxImplantDeprecatedRenderer.setLocalPreview((GLSurfaceView)videoView);
            }
            else if (videoView instanceof SurfaceViewRenderer) {
                VoxImplantRenderer.setLocalPreview((SurfaceViewRenderer)videoView);
            }
            else {
                Log.e("Dalnoria", "Incorrect view type");
            }
        }
        else {
            VoxImplantRenderer.setLocalPreview(null);
        }
    }

    /**
     * Shows remote video in call on SurfaceView
     * @param videoView SurfaceView to show remote video
     */
    public void setRemoteView(SurfaceView videoView) {
        Log.i("Dalnoria", "VoxImplantClient.setRemoteView()");
        if (videoView != null) {
            if (videoView instanceof GLSurfaceView) {
                VoxImplantDeprecatedRenderer.setRemoteView((GLSurfaceView)videoView);
            } else if (videoView instanceof SurfaceViewRenderer) {
                // The empty endpoint "" is the key for the single default remote view.
                VoxImplantRenderer.setRemoteView("", (SurfaceViewRenderer)videoView);
            } else {
                throw new RuntimeException("Incorrect type of view. See VoxImplant SDK documentation");
            }
        }
        else {
            // Same removal as setRemoteView("", null).
            VoxImplantRenderer.setRemoteView("", null);
        }
    }

    /**
     * Only SurfaceViewRenderer is accepted per endpoint. A GLSurfaceView throws here.
     */
    public void setRemoteView(String endpoint, SurfaceView videoView) {
        Log.i("Dalnoria", "VoxImplantClient.setRemoteView()");
        if (videoView != null) {
            if (videoView instanceof SurfaceViewRenderer) {
                VoxImplantRenderer.setRemoteView(endpoint, (SurfaceViewRenderer)videoView);
            } else {
                throw new RuntimeException("Incorrect type of view. See VoxImplant SDK documentation");
            }
        }
        else {
            VoxImplantRenderer.setRemoteView(endpoint, null);
        }
    }

    public void setCameraResolution(int frameHeight, int frameWidth) {
        Log.i("Dalnoria", "VoxImplantClient.setCameraResolution()");
        // Height comes before width, matching the native parameter order.
        nativeSetCameraResolution(frameHeight, frameWidth);
    }

    public void setCamera(int cameraFacing) {
        Log.i("Dalnoria", "VoxImplantClient.setCamera()");
        // nativeSetCamera is called for every camera whose facing matches, in index order. With no
        // match nothing is sent. Example name: "Camera 1, Facing front, Orientation 270".
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(i, ci);

            if (ci.facing == cameraFacing) {
                // Any facing other than front is labelled "back".
                String srcFacing = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";

                nativeSetCamera("Camera " + i + ", Facing " + srcFacing + ", Orientation " + ci.orientation);
            }
        }
    }

    /**
     * Switch whether video should be sent to the opponent or not
     * @param video true if should send video
     */
    public void sendVideo(boolean video) {
        Log.i("Dalnoria", "VoxImplantClient.sendVideo()");
        nativeSendVideo(video);
    }

    /**
     * Switch whether to mute call
     * @param mute true if should mute call
     */
    public void setMute(boolean mute) {
        Log.i("Dalnoria", "VoxImplantClient.setMute()");
        nativeSetMute(mute);
    }

    /**
     * Switch whether to use loudspeaker for audio IO
     * @param loudspeakerOn true if should use loudspeaker
     */
    public boolean setUseLoudspeaker(boolean loudspeakerOn) {
        Log.i("Dalnoria", "VoxImplantClient.setUseLoudspeaker()");
        // Returns false until setAndroidContext has created the audio manager.
        if (audioManager == null)
            return false;
        audioManager.setDefaultLoudspeaker(loudspeakerOn);
        return true;
    }

    native void nativeDisableTLS();

    native void nativeConnectToBalancer(boolean secure, String name, int port);

    native void nativeCloseConnection();

    native void nativeSetCamera(String cameraName);

    native void nativeSetCameraResolution(int frameHeight, int frameWidth);

    native void nativeLogin(String user, String password);

    native void nativeLoginUsingOneTimeKey(String user, String hash);

    native void nativeRequestOneTimeKey(String user);

    native void nativeInit();

    native void nativeSetContext(Object appContext, boolean videoSource, boolean hwAccel);

    native String nativeCreateCall(String number, boolean videoCall, String callSettings);

    native void nativeStartCall(String callID, String extras);

    native void nativeDisconnectCall(String callID, String extras);

    native void nativeSendVideo(boolean sendVideo);

    native void nativeSetMute(boolean mute);

    native void nativeDeclineCall(String callID, String extras);

    native void nativeAnswerCall(String callID, String extras);

    native void nativeSendMessage(String number, String message, String extras);

    native void nativeSendInfo(String callID, String mimeType, String body, String extras);

    native long nativeGetCallDuration(String callID);

    native void nativeSendDTMF(String callID, int tone);

    /**
     * Static so debug logging can be enabled without an instance.
     */
    static native void nativeEnableDebugLogging();
}
