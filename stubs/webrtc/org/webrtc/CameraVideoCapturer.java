// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
    void onCameraOpening(String cameraName);
    void onCameraClosed();
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);
    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
