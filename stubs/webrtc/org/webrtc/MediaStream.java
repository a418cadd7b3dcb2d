// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

/** Legacy stream type named by PeerConnection.Observer; the stand-in reports tracks without streams. */
public class MediaStream {
  private MediaStream() {}
}
