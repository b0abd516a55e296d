/*
 * Per-handle record in VoxImplantRenderer: local or remote, the wrapping VideoRenderer, and
 * whether it serves the legacy GL path.
 */
package com.dalnoria.voximplant;

import org.webrtc.VideoRenderer;

public class VoxImplantRendererInfo {
    public boolean localRenderer;
    public VideoRenderer renderer;

    public boolean deprecated;

    public VoxImplantRendererInfo(boolean _localRenderer, VideoRenderer _renderer, boolean _deprecated) {
        localRenderer = _localRenderer;
        renderer = _renderer;
        deprecated = _deprecated;
    }
}
