// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

import android.content.Context;

/** Lists a single front camera, named "front". */
public class Camera1Enumerator {
  public Camera1Enumerator(boolean captureToTexture) {}

  public String[] getDeviceNames() {
    return new String[] {"front"};
  }

  public boolean isFrontFacing(String deviceName) { return "front".equals(deviceName); }

  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Capturer(deviceName, eventsHandler);
  }

  private static class Capturer implements CameraVideoCapturer {
    private final String camera;
    private final CameraEventsHandler events;
    private CapturerObserver observer;
    private boolean capturing;

    Capturer(String camera, CameraEventsHandler events) {
      this.camera = camera;
      this.events = events;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
      this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
      capturing = true;
      if (events != null) events.onCameraOpening(camera);
      observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
      if (!capturing) return;
      capturing = false;
      observer.onCapturerStopped();
      if (events != null) events.onCameraClosed();
    }

    @Override
    public void dispose() { stopCapture(); }

    /** With one camera listed there is none to switch to, which the handler is told. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
      if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
    }
  }
}
