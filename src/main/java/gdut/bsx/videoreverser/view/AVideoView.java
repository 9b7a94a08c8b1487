package gdut.bsx.videoreverser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback starts, pauses and seeks, and keeps a view
 * that lies over the video (its dependent view) at the video's size.
 */
public class AVideoView extends VideoView {

    private VideoListener videoListener;
    private View dependentView;

    public AVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setDependentView(View dependentView) {
        this.dependentView = dependentView;
    }

    @Override
    public void start() {
        super.start();
        if (videoListener != null) {
            videoListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (videoListener != null) {
            videoListener.onPause();
        }
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        if (videoListener != null) {
            videoListener.onSeekTo(msec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (dependentView != null) {
            // Posted, since a layout request made during layout would be lost.
            post(() -> {
                ViewGroup.LayoutParams params = dependentView.getLayoutParams();
                params.width = w;
                params.height = h;
                dependentView.setLayoutParams(params);
            });
        }
    }

    public interface VideoListener {

        void onPlay();

        void onPause();

        void onSeekTo(long lengthMs);
    }
}
