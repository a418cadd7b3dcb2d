// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
  private final Set<VideoSink> sinks = new LinkedHashSet<>();
  VideoTrack(String id) { super(id); }
  public void addSink(VideoSink sink) { sinks.add(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  @Override
  public void dispose() {
    sinks.clear();
    super.dispose();
  }
}
