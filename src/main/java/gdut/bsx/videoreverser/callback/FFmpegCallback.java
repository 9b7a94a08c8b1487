package gdut.bsx.videoreverser.callback;

/**
 * What FFmpegProgressView asks of its screen.
 */
public interface FFmpegCallback {

    void onCollapseRequest();

    void onFFmpegFinished(String filePath, String type);
}
