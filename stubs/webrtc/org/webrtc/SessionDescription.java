// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

public class SessionDescription {
  public enum Type { OFFER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
