/*
 * Lens direction; OpenCameraInterface indexes values() with Camera.CameraInfo.facing, so BACK must
 * stay first.
 */
package com.ralteTec.barcodeScanner.zxing.client.android.camera.open;

public enum CameraFacing {
  BACK,
  FRONT
}
