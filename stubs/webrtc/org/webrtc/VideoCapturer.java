// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver);
  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();
}
