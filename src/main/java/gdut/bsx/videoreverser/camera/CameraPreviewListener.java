package gdut.bsx.videoreverser.camera;

/**
 * Told when the preview's surface is created, changed and destroyed.
 */
public interface CameraPreviewListener {

    void onPreviewCreated();

    void onPreviewChanged(int format, int height);

    void onPreviewDestroyed();
}
