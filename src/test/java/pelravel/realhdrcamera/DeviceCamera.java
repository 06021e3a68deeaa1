/*
 * Robolectric shadow for Camera that answers takePicture by handing the bytes held in jpeg
 * straight to the JPEG callback, on the calling thread.
 */
package pelravel.realhdrcamera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's shadow camera, delivering the JPEG bytes that a device would take. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    static byte[] jpeg;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        // The shutter and raw callbacks are never called, and jpeg must be set first, as
        // CameraHost.install does.
        jpegCallback.onPictureTaken(jpeg, camera);
    }
}
