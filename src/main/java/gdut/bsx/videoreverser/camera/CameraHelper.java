package gdut.bsx.videoreverser.camera;

import android.content.Context;
import android.hardware.Camera;

import gdut.bsx.videoreverser.utils.Logger;

/**
 * Holds the one open camera and its preview. Opening again gives the camera that is already
 * open, since recording asks for it while the preview holds it.
 */
public class CameraHelper {

    private static final CameraHelper INSTANCE = new CameraHelper();

    private Camera camera;
    private CameraPreview_old cameraPreview;

    private CameraHelper() {
    }

    public static CameraHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The open camera, opened first when none is; null when it can't be opened.
     */
    public Camera openCamera(int cameraId) {
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                Logger.e("openCamera " + e);
            }
        }
        return camera;
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        cameraPreview = null;
    }

    public CameraPreview_old createPreview(Context context, Camera camera, Camera.CameraInfo info, int rotation) {
        cameraPreview = new CameraPreview_old(context, camera, getDisplayOrientation(info, rotation));
        return cameraPreview;
    }

    public CameraPreview_old getCameraPreview() {
        return cameraPreview;
    }

    /**
     * The clockwise turn that shows the camera's picture upright for a display rotation
     * (Surface.ROTATION_0 to ROTATION_270).
     */
    public static int getDisplayOrientation(Camera.CameraInfo info, int rotation) {
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
