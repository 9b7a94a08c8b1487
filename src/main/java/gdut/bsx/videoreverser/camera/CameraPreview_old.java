package gdut.bsx.videoreverser.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import gdut.bsx.videoreverser.utils.Logger;

import java.util.List;

/**
 * Shows the camera's preview, tells its listener about its surface, and picks the preview size
 * from the camera's supported sizes that best fits its own.
 */
public class CameraPreview_old extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final int displayOrientation;
    private CameraPreviewListener listener;
    private Camera.Size optimalSize;

    public CameraPreview_old(Context context, Camera camera, int displayOrientation) {
        super(context);
        this.camera = camera;
        this.displayOrientation = displayOrientation;
        getHolder().addCallback(this);
    }

    public void setOnCameraPreviewListener(CameraPreviewListener listener) {
        this.listener = listener;
    }

    public Camera.Size getOptimalSize() {
        return optimalSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        optimalSize = pickSize(camera.getParameters().getSupportedPreviewSizes(),
                getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * The size whose aspect ratio is nearest the view's, on the camera's landscape axis; between
     * equal ratios, the one whose short side is nearest the view's.
     */
    private static Camera.Size pickSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || width == 0 || height == 0) {
            return null;
        }
        double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
        int targetShort = Math.min(width, height);
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestShortDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int shortDiff = Math.abs(size.height - targetShort);
            if (ratioDiff < bestRatioDiff || (ratioDiff == bestRatioDiff && shortDiff < bestShortDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestShortDiff = shortDiff;
            }
        }
        return best;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setDisplayOrientation(displayOrientation);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.e("surfaceCreated " + e);
        }
        if (listener != null) {
            listener.onPreviewCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            camera.stopPreview();
            if (optimalSize != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.e("surfaceChanged " + e);
        }
        if (listener != null) {
            listener.onPreviewChanged(format, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (listener != null) {
            listener.onPreviewDestroyed();
        }
    }
}
