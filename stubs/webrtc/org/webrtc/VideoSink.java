// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

/** A frame consumer. The stand-in produces no frames, so the frame callback is left out. */
public interface VideoSink {}
