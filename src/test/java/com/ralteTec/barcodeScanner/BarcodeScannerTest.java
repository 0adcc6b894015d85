/*
 * Checks how OpenCameraInterface.open picks a camera from those registered through ShadowCamera,
 * and that the lookups in the scanner's R class return the host app's prefixed resource ids.
 * Cameras are added one at a time, so each step of the first test sees more cameras than the step
 * before.
 */
package com.ralteTec.barcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.hardware.Camera;

import com.ralteTec.barcodeScanner.zxing.client.android.R;
import com.ralteTec.barcodeScanner.zxing.client.android.camera.open.CameraFacing;
import com.ralteTec.barcodeScanner.zxing.client.android.camera.open.OpenCamera;
import com.ralteTec.barcodeScanner.zxing.client.android.camera.open.OpenCameraInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    /**
     * Registers camera information under an id so the shadow camera list reports it; facing and
     * orientation come back through OpenCamera.
     */
    private static void camera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensTheRequestedOrBackCameraOrFallsBack() {
        // With no cameras registered, open returns null.
        assertNull(OpenCameraInterface.open(OpenCameraInterface.NO_REQUESTED_CAMERA));

        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        OpenCamera only = OpenCameraInterface.open(3); // a single camera is used whatever is asked
        assertEquals(CameraFacing.FRONT, only.getFacing());
        assertEquals(270, only.getOrientation());
        assertNotNull(only.getCamera());
        only.getCamera().release();
        // With only a front camera, the no-request case also falls back to it.
        assertEquals(CameraFacing.FRONT, OpenCameraInterface.open(OpenCameraInterface.NO_REQUESTED_CAMERA).getFacing());

        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Once a back camera exists, an open with no request prefers it over the front one at
        // index 0.
        OpenCamera back = OpenCameraInterface.open(OpenCameraInterface.NO_REQUESTED_CAMERA);
        assertEquals(CameraFacing.BACK, back.getFacing());
        assertEquals(90, back.getOrientation());
        assertEquals(CameraFacing.FRONT, OpenCameraInterface.open(0).getFacing());
        // Id 5 is past the two registered cameras, and with more than one camera an unknown id
        // gives null instead of a fallback.
        assertNull(OpenCameraInterface.open(5));
    }

    @Test
    public void resourceLookupsGiveTheAppsIds() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(com.sysanex.front.R.raw.barcode_scanner_beep, R.raw.beep(activity));
        assertEquals(com.sysanex.front.R.layout.barcode_scanner_capture_activity, R.layout.capture_activity(activity));
        // Each pair holds the app's id and the id the lookup returns for the same name; the app's
        // names carry a barcode_scanner_ prefix.
        int[][] ids = {
                {com.sysanex.front.R.id.barcode_scanner_viewfinder_view, R.id.viewfinder_view(activity)},
                {com.sysanex.front.R.id.barcode_scanner_flip_button, R.id.flip_button(activity)},
                {com.sysanex.front.R.id.barcode_scanner_torch_button, R.id.torch_button(activity)},
                {com.sysanex.front.R.id.barcode_scanner_preview_view, R.id.preview_view(activity)},
                {com.sysanex.front.R.id.barcode_scanner_decode, R.id.decode(activity)},
                {com.sysanex.front.R.id.barcode_scanner_decode_succeeded, R.id.decode_succeeded(activity)},
                {com.sysanex.front.R.id.barcode_scanner_decode_failed, R.id.decode_failed(activity)},
                {com.sysanex.front.R.id.barcode_scanner_return_scan_result, R.id.return_scan_result(activity)},
                {com.sysanex.front.R.id.barcode_scanner_quit, R.id.quit(activity)},
        };
        for (int[] pair : ids) assertEquals(pair[0], pair[1]);
        // Inflating the looked-up layout and then finding views by looked-up ids checks that those
        // ids belong to that layout.
        activity.setContentView(R.layout.capture_activity(activity));
        assertNotNull(activity.findViewById(R.id.preview_view(activity)));
        assertNotNull(activity.findViewById(R.id.torch_button(activity)));
    }
}
