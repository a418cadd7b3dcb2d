// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

public class VideoSource {
  private boolean live;
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) { live = success; }
    @Override public void onCapturerStopped() { live = false; }
  };

  VideoSource() {}
  public CapturerObserver getCapturerObserver() { return capturerObserver; }
  /** No native resource to free. */
  public void dispose() {}
}
