package com.ralteTec.barcodeScanner.zxing.client.android.camera.open;

import android.hardware.Camera;

/**
 * Abstraction over the {@link Camera} API that helps open them and return their metadata.
 */
public final class OpenCameraInterface {
  private OpenCameraInterface() {

  }

  /**
   * For {@link #open(int)}, means no preference for which camera to open.
   */
  public static final int NO_REQUESTED_CAMERA = -1;

  /**
   * Opens the requested camera with {@link Camera#open(int)}, if one exists.
   *
   * @param cameraId camera ID of the camera to use. A negative value means "no preference"
   *
   * @return handle to {@link OpenCamera} that was opened, or null if none could be opened
   */
  public static OpenCamera open(int cameraId) {

    int numCameras = Camera.getNumberOfCameras();
    if (numCameras == 0) {
      return null;
    }

    Camera.CameraInfo selectedCameraInfo = null;
    // With a single camera, camera 0 is used whatever was requested, including an explicit ID.
    if (numCameras == 1) {
      cameraId = 0;
    }

    boolean explicitRequest = cameraId >= 0;

    // With no preference, cameraId is left at numCameras when no back-facing camera exists, which
    // is what sends the code to the fallback below.
    if (!explicitRequest) {
      // Select a camera if no explicit camera requested; past the end if no back camera is found
      cameraId = numCameras;
      for (int i = 0; i < numCameras; i++) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(i, cameraInfo);
        // Relies on the CameraFacing ordinals matching CameraInfo.facing.
        if (CameraFacing.values()[cameraInfo.facing] == CameraFacing.BACK) {
          cameraId = i;
          selectedCameraInfo = cameraInfo;
          break;
        }
      }
    } else if (cameraId < numCameras) {
      // An ID past the end has no info to read; it is answered below.
      selectedCameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, selectedCameraInfo);
    }

    Camera camera;
    // With no preference and no back camera, camera 0 is opened and its own info is read, so the
    // facing reported matches the camera opened.
    if (cameraId < numCameras) {
      camera = Camera.open(cameraId);
    } else {
      // An explicit ID at or past numCameras opens nothing and makes open() return null.
      if (explicitRequest) {
        camera = null;
      } else {
        camera = Camera.open(0);
        cameraId = 0;
        selectedCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, selectedCameraInfo);
      }
    }
    if (camera == null) {
      return null;
    }
    // The returned cameraId is the one actually opened, which is not always the one passed in.
    return new OpenCamera(cameraId, camera, CameraFacing.values()[selectedCameraInfo.facing], selectedCameraInfo.orientation);
  }

}
