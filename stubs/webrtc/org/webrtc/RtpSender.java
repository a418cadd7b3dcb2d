// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

import java.util.List;

public class RtpSender {
  private final MediaStreamTrack track;
  final List<String> streamIds;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.track = track;
    this.streamIds = streamIds;
  }

  public MediaStreamTrack track() { return track; }
}
