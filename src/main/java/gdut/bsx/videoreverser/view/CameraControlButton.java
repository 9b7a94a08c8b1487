/*
 * A round record button that draws a filled disc and a ring, and while recording an accent arc
 * sweeping clockwise from twelve o'clock in proportion to progress/maxProgress. Callers drive it
 * through setProgress, resetProgress and setMaxProgress, and each stores state and invalidates so
 * onDraw repaints. Reaching maxProgress is detected during drawing, where the OnRecordEndListener
 * is notified. resetProgress sets a one-shot flag that the next onDraw consumes to paint a grey
 * idle ring.
 */
package gdut.bsx.videoreverser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gdut.bsx.videoreverser.CoreApp;
import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.utils.Logger;

/**
 * 拍摄按钮
 */
public class CameraControlButton extends View {
    private Paint ringPaint;
    private Paint fillPaint;
    private RectF arcRect;
    /**
     * Set by resetProgress and cleared inside onDraw, so only the first draw after a reset shows
     * the grey ring.
     */
    private boolean isReseting = false;
    private int progress = 0;
    private int maxProgress = 100;
    private OnRecordEndListener onRecordEndListener;

    public CameraControlButton(Context context) {
        this(context, null);
    }

    public CameraControlButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        ringPaint = new Paint();
        fillPaint = new Paint();
        arcRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width != height) {
            // A non-square view is drawn in a square of the shorter side, anchored at the top-left
            // corner.
            width = height = Math.min(width, height);
        }
        ringPaint.setAntiAlias(true);//设置抗锯齿
        ringPaint.setStrokeWidth(10);//设置画笔的粗度
        ringPaint.setStyle(Paint.Style.STROKE);//设置不填充颜色
        // The arc box is inset by half the 10px stroke plus a small margin so the ring is not
        // clipped; a 100px square gives a box from 5.8 to 93.5.
        arcRect.left = 5 + 0.8f;
        arcRect.top = 5 + 0.8f;
        arcRect.right = width - 5 - 1.5f;
        arcRect.bottom = height - 5 - 1.5f;
        fillPaint.setAntiAlias(true);//设置抗锯齿
        fillPaint.setStrokeWidth(10);//设置画笔的粗度
        fillPaint.setStyle(Paint.Style.FILL);//设置填充颜色
        // The disc uses the progress accent colour when idle or resetting and the dark primary
        // colour once recording has progress.
        if (progress == 0 || isReseting) {
            fillPaint.setColor(ActivityCompat.getColor(CoreApp.getInstance(), R.color.colorProgressAccent));
        }else{
            fillPaint.setColor(ActivityCompat.getColor(CoreApp.getInstance(), R.color.colorPrimaryDark));
        }
        canvas.drawCircle(width / 2, height / 2, width / 2 - 0.5f, fillPaint);
        if (isReseting) {
            Logger.d("CameraControlButton 绘制背景");
            ringPaint.setColor(Color.GRAY);
            // A start angle of -90 is twelve o'clock, and a 360 sweep draws the full ring.
            canvas.drawArc(arcRect, -90, 360, false, ringPaint);
            isReseting = false;
        } else {
            ringPaint.setColor(Color.LTGRAY);
            canvas.drawArc(arcRect, -90, 360, false, ringPaint);
            Logger.d("CameraControlButton 绘制圆圈进度条 progress " + progress);
            if (progress > 0 && progress < maxProgress) {
                ringPaint.setColor(ActivityCompat.getColor(CoreApp.getInstance(), R.color.colorAccent));
                // Sweep is 360 * progress / maxProgress degrees; progress 25 of 100 gives 90
                // degrees, from twelve to three o'clock.
                canvas.drawArc(arcRect, -90, 360f * progress / maxProgress, false, ringPaint);
            } else if (progress == 0) {
                ringPaint.setColor(Color.TRANSPARENT);
                canvas.drawArc(arcRect, -90, 360, false, ringPaint);
            } else if (progress == maxProgress) {
                if (onRecordEndListener != null) {
                    onRecordEndListener.onRecordEnd();
                }
            }
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void resetProgress() {
        this.progress = 0;
        isReseting = true;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        // A new maximum also restarts progress at 0 and clears any pending reset, so the sweep
        // ratio starts over.
        progress = 0;
        this.maxProgress = maxProgress;
        isReseting = false;
        invalidate();
    }

    public void setOnRecordEndListener(OnRecordEndListener onRecordEndListener) {
        this.onRecordEndListener = onRecordEndListener;
    }

    @Override
    public boolean performClick() {
        // Returns true whatever the superclass result.
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press only triggers a repaint; click handling stays with View.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    public interface OnRecordEndListener {
        void onRecordEnd();
    }
}
