// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

public class MediaStreamTrack {
  final String id;
  private boolean enabled = true;

  MediaStreamTrack(String id) { this.id = id; }
  public boolean enabled() { return enabled; }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  /** No native resource to free. */
  public void dispose() {}
}
