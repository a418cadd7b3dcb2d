// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();
    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }
}
