package com.dalnoria.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.PeerConnectionFactory;

/**
 * Stand-in for the native part of org.webrtc.PeerConnectionFactory (jingle_peerconnection_so):
 * records the Android globals it is given.
 */
@Implements(PeerConnectionFactory.class)
public class ShadowPeerConnectionFactory {
    @Implementation
    protected static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo, boolean videoHwAcceleration) {
        ShadowVoxImplantClient.record("initializeAndroidGlobals", context, initializeAudio, initializeVideo, videoHwAcceleration);
        return true;
    }
}
