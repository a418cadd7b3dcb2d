// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  private static boolean initialized;

  public static class InitializationOptions {
    private InitializationOptions() {}
    public static Builder builder(Context applicationContext) { return new Builder(); }

    public static class Builder {
      private Builder() {}
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private Builder() {}
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called.");
      return new PeerConnectionFactory();
    }
  }

  private PeerConnectionFactory() {}
  /**
   * Only sets a flag. The real method loads and starts the native library.
   */
  public static void initialize(InitializationOptions options) { initialized = true; }
  public static Builder builder() { return new Builder(); }

  /**
   * The configuration, ICE servers included, is ignored, unlike the real factory, which applies
   * it.
   */
  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

  /** Nothing native to free. */
  public void dispose() {}
}
