// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private EglBase.Context eglContext;
  private boolean mirror;
  private boolean hardwareScaler;

  public SurfaceViewRenderer(Context context) { super(context); }
  public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

  /**
   * Only keeps the context and ignores rendererEvents, while the real renderer starts EGL
   * rendering and reports to rendererEvents.
   */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    eglContext = sharedContext;
  }

  public void setMirror(boolean mirror) { this.mirror = mirror; }
  public void setEnableHardwareScaler(boolean enabled) { hardwareScaler = enabled; }
  public void release() { eglContext = null; }
}
