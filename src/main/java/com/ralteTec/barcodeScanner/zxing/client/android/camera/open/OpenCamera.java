package com.ralteTec.barcodeScanner.zxing.client.android.camera.open;

import android.hardware.Camera;

/**
 * A camera opened by {@link OpenCameraInterface}, with the metadata read when it was opened.
 */
public final class OpenCamera {
  private final int index;
  private final Camera camera;
  private final CameraFacing facing;
  private final int orientation;

  public OpenCamera(int index, Camera camera, CameraFacing facing, int orientation) {
    this.index = index;
    this.camera = camera;
    this.facing = facing;
    this.orientation = orientation;
  }

  public Camera getCamera() {
    return camera;
  }

  public CameraFacing getFacing() {
    return facing;
  }

  public int getOrientation() {
    return orientation;
  }
}
