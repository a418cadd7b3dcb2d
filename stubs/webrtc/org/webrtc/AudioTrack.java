// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id); }
}
