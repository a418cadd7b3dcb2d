// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

public class AudioSource {
  AudioSource() {}
  /** No native resource to free. */
  public void dispose() {}
}
