// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

/** No constraint is read by the stand-in. */
public class MediaConstraints {}
