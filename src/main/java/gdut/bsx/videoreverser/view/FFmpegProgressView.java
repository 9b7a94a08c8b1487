package gdut.bsx.videoreverser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.callback.FFmpegCallback;

import java.io.File;

/**
 * The running job in the home screen's bottom sheet: its progress and task text, then the result
 * with an action that hands it to the screen.
 */
public class FFmpegProgressView extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView statusText;
    private final Button actionButton;
    private FFmpegCallback callback;
    private FFmpegCallback actionClickListener;

    public FFmpegProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        statusText = new TextView(context);
        actionButton = new Button(context);
        actionButton.setText(R.string.progress_open);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(statusText);
        addView(actionButton);
        showIdle();
    }

    public void setCallback(FFmpegCallback callback) {
        this.callback = callback;
    }

    public void setActionClickListener(FFmpegCallback listener) {
        this.actionClickListener = listener;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setStatusText(String text) {
        statusText.setText(text);
    }

    public void showResult(final String path, final String type) {
        progressBar.setProgress(100);
        statusText.setText(new File(path).getName());
        actionButton.setVisibility(VISIBLE);
        actionButton.setOnClickListener(v -> {
            if (actionClickListener != null) {
                actionClickListener.onFFmpegFinished(path, type);
            }
        });
    }

    /**
     * Back to idle, and asks the screen to collapse the sheet.
     */
    public void reset() {
        showIdle();
        if (callback != null) {
            callback.onCollapseRequest();
        }
    }

    private void showIdle() {
        progressBar.setProgress(0);
        statusText.setText(R.string.progress_idle);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(null);
    }
}
