// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

/** Named by PeerConnection.Observer; the stand-in opens no data channels. */
public class DataChannel {
  private DataChannel() {}
}
