/*
 * A trimming bar that draws a strip of video thumbnails, two draggable handles bounding a selected
 * range, a playback fill, and labels for start, end and selected length. setVideoPath opens a
 * MediaMetadataRetriever, reads the duration and resets the range. The first onDraw with no frames
 * starts loadFrames, which runs one AsyncTask per thumbnail, and each task starts the next after
 * appending its bitmap. Dragging updates the range fractions and reports the matching millisecond
 * time to the ProgressListener, and setPlayProgress turns a playback position into the fill
 * fraction. clearFrames recycles the thumbnails and cancels the pending task, so the next draw
 * reloads them.
 */
package gdut.bsx.videoreverser.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gdut.bsx.videoreverser.CoreApp;
import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.utils.DisplayUtils;
import gdut.bsx.videoreverser.utils.Logger;
import gdut.bsx.videoreverser.utils.SystemUtils;

import java.util.ArrayList;

/**
 * 用户选择视频的时间段
 */
public class VideoTimelineView extends View {

    /**
     * Static, so one lock is shared by every instance; it guards the retriever swap in
     * setVideoPath.
     */
    private static final Object lock = new Object();
    //绘制箭头
    Drawable leftArrow;
    Drawable rightArrow;
    Rect tempRect = new Rect();
    //左右拖动框
    private int top;
    /**
     * The thumbnail strip spans from top, equal to textY so the labels fit above it, to bottom,
     * which is top plus frame_height_timeline.
     */
    private int bottom;
    private int textY;
    private Paint rangePaint;
    private Paint progressPaint;
    //用于绘制视频时长
    private Paint textPaint;
    private Paint whitePaint;
    private long videoDuration = 0;
    /**
     * Both handle positions are fractions of the duration in 0..1, and the drag clamping keeps
     * leftProgress at or below rightProgress.
     */
    private float leftProgress = 0;// 开始时间百分比
    private float rightProgress = 1;// 结束时间百分比
    /**
     * onDraw clamps this to rightProgress, so the fill never passes the right handle.
     */
    private float playProgress = 0;// 播放时间百分比
    private boolean draggingLeft = false;// 左边是否选中
    private boolean draggingRight = false;// 右边是否选中
    /**
     * Finger-to-handle distance at ACTION_DOWN, truncated to whole pixels, so a drag moves the
     * handle by the finger's travel instead of snapping it under the finger.
     */
    private float touchOffset = 0;
    private MediaMetadataRetriever retriever = null;

    // 进度改变的监听器
    private ProgressListener progressListener = null;
    // 用于每一帧图片
    private ArrayList<Bitmap> frames = new ArrayList<>();
    // 使用AsyncTask异步获取每一帧
    private AsyncTask<Integer, Integer, Bitmap> frameTask = null;
    // 间隔时间
    private long frameStepMs = 0;
    /**
     * Thumbnail pixel size, computed by loadFrames(0) and also used by onDraw to place each frame.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    // 帧数
    private int frameCount = 0;

    private boolean enabledFlag = false;

    public VideoTimelineView(Context context) {
        super(context);
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    private void init(Context context) {
        leftArrow = ContextCompat.getDrawable(context, R.mipmap.left_arrow);
        rightArrow = ContextCompat.getDrawable(context, R.mipmap.right_arrow);
        rangePaint = new Paint();
        rangePaint.setColor(ActivityCompat.getColor(CoreApp.getInstance(), R.color.colorAccent));
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(ActivityCompat.getColor(CoreApp.getInstance(), R.color.colorAccent));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int textSize = getResources().getDimensionPixelSize(R.dimen.font_size_small);
        textPaint.setTextSize(textSize);
        // Labels are drawn at textY minus half the text size, so textY leaves the text height plus
        // 10dp above the strip.
        textY = textSize + DisplayUtils.dp2px(getContext(), 10);
        top = textY;
        bottom = top + getResources().getDimensionPixelOffset(R.dimen.frame_height_timeline);

        progressPaint = new Paint();
        progressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        progressPaint.setColor(ActivityCompat.getColor(CoreApp.getInstance(), R.color.colorProgressAccent));
        progressPaint.setStrokeWidth(DisplayUtils.dp2px(getContext(), 1));
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public void resetProgress() {
        leftProgress = 0;
        rightProgress = 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The desired height adds one small-font height below the strip, and under EXACTLY or
        // AT_MOST it is capped at the size given.
        int height = bottom + getResources().getDimensionPixelSize(R.dimen.font_size_small);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int maxSize = MeasureSpec.getSize(heightMeasureSpec);
            height = Math.min(height, maxSize);
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not consume touches, so they fall through to the parent.
        if (!isEnabled()) {
            return false;
        }
        if (event == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int startX;
        int endX;
        // Handle x is 16dp plus the track width times its fraction; at density 3 on a 1080px view
        // the track is 1080 - 96 = 984px, and leftProgress 0.25 puts startX at 48 + 246 = 294.
        int width = getMeasuredWidth() - DisplayUtils.dp2px(getContext(), 2 * 16);
        int paddingLeft = DisplayUtils.dp2px(getContext(), 16);
        startX = paddingLeft + (int) (width * leftProgress);
        endX = DisplayUtils.dp2px(getContext(), 16) + (int) (width * rightProgress);
        // Each handle accepts touches 20dp outward and a quarter of that (5dp) inward over the
        // full height; at density 3 the left handle takes x from startX - 60 to startX + 15.
        int additionWidth = DisplayUtils.dp2px(getContext(), 20);
        int additionWidthFrame = additionWidth / 4;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The left handle is tested first, so it wins when the two hit zones overlap.
            if (startX - additionWidth <= x && x <= startX + additionWidthFrame && 0 <= y && y <= getMeasuredHeight()) {
                draggingLeft = true;
                touchOffset = (int) (x - startX);
                // Keeps the parent from taking over the gesture, for example to scroll, while a
                // handle is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            } else if (endX - additionWidthFrame <= x && x <= endX + additionWidth && 0 <= y && y <= getMeasuredHeight()) {
                draggingRight = true;
                touchOffset = (int) (x - endX);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Only one drag flag can be set, so ending either drag consumes the event.
            if (draggingLeft) {
                draggingLeft = false;
                return true;
            } else if (draggingRight) {
                draggingRight = false;
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (draggingLeft) {
                int val = (int) (x - touchOffset);
                // The left handle is held between the track start and the current right handle, so
                // it cannot cross it.
                if (val < DisplayUtils.dp2px(getContext(), 16)) {
                    val = DisplayUtils.dp2px(getContext(), 16);
                } else if (val > endX) {
                    val = endX;
                }
                // With 48px padding and a 984px track, val 294 gives 0.25; for a 60000 ms video
                // the listener receives 15000 ms.
                leftProgress = (float) (val - DisplayUtils.dp2px(getContext(), 16)) / (float) width;
                if (progressListener != null) {
                    progressListener.onProgressChanged(true, (long) (leftProgress * videoDuration));
                }
                invalidate();
                return true;
            } else if (draggingRight) {
                int val = (int) (x - touchOffset);
                // The right handle is held between the left handle and the track end, so
                // rightProgress stays within leftProgress..1.
                if (val < startX) {
                    val = startX;
                } else if (val > width + DisplayUtils.dp2px(getContext(), 16)) {
                    val = width + DisplayUtils.dp2px(getContext(), 16);
                }
                rightProgress = (float) (val - DisplayUtils.dp2px(getContext(), 16)) / (float) width;
                if (progressListener != null) {
                    progressListener.onProgressChanged(false, (long) (rightProgress * videoDuration));
                }
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * 设置视频路径
     */
    public void setVideoPath(String videoPath) {
        // The previous retriever is released before a new one replaces it, so only one is ever
        // held.
        synchronized (lock) {
            if (retriever != null) {
                // release() declares IOException from API 29 on.
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    Logger.e(e.toString());
                }
                retriever = null;
            }
            retriever = new MediaMetadataRetriever();
            // A failing setDataSource, or a missing duration that makes parseLong throw, is only
            // logged; videoDuration then keeps its previous value while the new retriever stays
            // assigned.
            try {
                // 设置视频路径
                retriever.setDataSource(videoPath);
                //得到视频时间长度
                videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e){
                // 抛出异常，不能创建MediaMetadata
                Logger.e(e.toString());
            }
            // Loaded thumbnails are kept; onDraw loads new ones only when frames is empty and
            // frameTask is null, which clearFrames arranges.
            resetProgress();
        }
    }

    /**
     * 监听进度改变
     */
    public void setOnProgressChangeListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Loads one thumbnail per call on the thread pool; when a task finishes, addFrame appends its
     * bitmap and calls this again with the next index while currentIndex < frameCount, so indices
     * 0 through frameCount are loaded.
     */
    private void loadFrames(int startIndex) {
        if (retriever == null) {
            return;
        }
        if (startIndex == 0) {
            frameHeight = getResources().getDimensionPixelOffset(R.dimen.frame_height_timeline);// 图片高度
            // Layout is computed once, at index 0: width 1080px with 48px padding and frameHeight
            // 150 gives frameCount 1032 / 150 = 6, frameWidth ceil(1032 / 6) = 172, and
            // frameStepMs 60000 / 6 = 10000. The width beyond 16dp must hold at least one
            // frameHeight, because frameStepMs divides by frameCount.
            frameCount = (getMeasuredWidth() - DisplayUtils.dp2px(getContext(), 16)) / frameHeight;// 帧数
            frameWidth = (int) Math.ceil((float) (getMeasuredWidth() - DisplayUtils.dp2px(getContext(), 16)) / frameCount);// 每帧宽度
            frameStepMs = videoDuration / frameCount;// 时间间隔
        }
        frameTask = new AsyncTask<Integer, Integer, Bitmap>() {

            private int currentIndex = 0;

            @Override
            protected Bitmap doInBackground(Integer... ints) {
                return loadFrame(ints);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                publishFrame(bitmap);
            }

            protected Bitmap loadFrame(Integer... ints) {
               return decodeFrame(ints);
            }

            protected void publishFrame(Bitmap bitmap) {
                addFrame(bitmap);
            }

            protected Bitmap decodeFrame(Integer... ints) {
                // Recorded so onPostExecute knows which index finished and which to request next.
                currentIndex = ints[0];
                if (isCancelled()) {
                    return null;
                }
                Bitmap bitmap = null;
                try {
                    try {
                        // getFrameAtTime takes microseconds, hence *1000; index 2 with a 10000 ms
                        // step asks for 20000000 µs, and OPTION_NEXT_SYNC returns the sync frame
                        // at or after that time.
                        bitmap = retriever.getFrameAtTime(frameStepMs * currentIndex * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);// 得到Bitmap
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    if (bitmap != null) {// 缩放图片
                        Bitmap result = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
                        Canvas canvas = new Canvas(result);
                        float scaleX = (float) frameWidth / (float) bitmap.getWidth();
                        float scaleY = (float) frameHeight / (float) bitmap.getHeight();
                        // The larger scale makes the image cover the whole frame box and the
                        // bitmap bounds crop the rest; 1920x1080 into 172x150 uses scaleY 0.1389,
                        // giving 266x150 drawn at left -47, which trims 47px from each side.
                        float scale = scaleX > scaleY ? scaleX : scaleY;
                        int w = (int) (bitmap.getWidth() * scale);
                        int h = (int) (bitmap.getHeight() * scale);
                        // 在 canvas 上绘制 bitmap
                        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        int left = (frameWidth - w) / 2;
                        int topOffset = (frameHeight - h) / 2;
                        Rect destRect = new Rect(left, topOffset, left + w, topOffset + h);
                        canvas.drawBitmap(bitmap, srcRect, destRect, null);
                        // The full-size source is recycled once copied, and the scaled bitmap is
                        // returned in its place.
                        bitmap.recycle();
                        bitmap = result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            protected void addFrame(Bitmap bitmap) {
                // A cancelled task neither stores its bitmap nor starts the next one, which ends
                // the chain; null results are stored and still take a slot.
                if (!isCancelled()) {
                    frames.add(bitmap);
                    invalidate();
                    if (currentIndex < frameCount) {
                        loadFrames(currentIndex + 1);
                    }
                }
            }
        };
        // startIndex arrives in decodeFrame as ints[0].
        frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startIndex, null, null);
    }

    public void clearFrames() {
        // Bitmaps are recycled before the list is emptied, and the pending task is cancelled so
        // its chain stops.
        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
        frames.clear();
        if (frameTask != null) {
            frameTask.cancel(true);
            frameTask = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw subtracts 18dp per side for the track but still offsets handles by 16dp, so
        // handle positions here use this track width rather than the one onTouchEvent uses.
        int trackWidth = getMeasuredWidth() - DisplayUtils.dp2px(getContext(), 2 * 18);
        int startX = (int) (trackWidth * leftProgress) + DisplayUtils.dp2px(getContext(), 16);           //左边框所在的位置
        int endX = (int) (trackWidth * rightProgress) + DisplayUtils.dp2px(getContext(), 16);            //右边框所在的位置
        canvas.save();                                                                             //保存

        // Thumbnails and range bars are clipped to the strip, horizontally from 16dp to trackWidth
        // + 20dp and vertically from top to bottom + 2dp.
        canvas.clipRect(DisplayUtils.dp2px(getContext(), 2 * 8), top, trackWidth + DisplayUtils.dp2px(getContext(), 2 * 10),
                bottom + DisplayUtils.dp2px(getContext(), 2));// 设置View的绘制区域

        // Loading starts from drawing because the measured width, which sets frameCount, is known
        // only after layout.
        if (frames.isEmpty() && frameTask == null) {
            loadFrames(0);
        } else {
            int frameNum = 0;
            for (Bitmap bitmap : frames) {
                if (bitmap != null) {
                    // Frame i is drawn at 16dp + frameWidth * i; null slots still advance the
                    // position.
                    canvas.drawBitmap(bitmap, DisplayUtils.dp2px(getContext(), 16) + frameWidth * frameNum, top, null);
                }
                ++frameNum;
            }
        }
        // Four bars outline the selection: a 5dp bar at the left handle, a bar at the right
        // handle, and 2dp top and bottom edges joining them.
        canvas.drawRect(startX, top, DisplayUtils.dp2px(getContext(), 5) + startX,
                bottom + DisplayUtils.dp2px(getContext(), 2), rangePaint);
        canvas.drawRect(endX - DisplayUtils.dp2px(getContext(), 1), top, DisplayUtils.dp2px(getContext(), 2 * 2) + endX,
                bottom + DisplayUtils.dp2px(getContext(), 2), rangePaint);
        canvas.drawRect(DisplayUtils.dp2px(getContext(), 2 * 1) + startX, top, DisplayUtils.dp2px(getContext(), 2 * 2) + endX,
                top + DisplayUtils.dp2px(getContext(), 2), rangePaint);
        canvas.drawRect(DisplayUtils.dp2px(getContext(), 2 * 1) + startX, bottom, DisplayUtils.dp2px(getContext(), 2 * 2) + endX,
                bottom + DisplayUtils.dp2px(getContext(), 2), rangePaint);
        // The clamp is written back, so playProgress stays at rightProgress until setPlayProgress
        // changes it.
        if (playProgress >= rightProgress) {
            playProgress = rightProgress;
        }
        int playX = (int) (trackWidth * playProgress);
        if (playProgress > 0 && rightProgress > 0) {
            // The fill runs from the left handle to the play position; with a 984px track and
            // playProgress 0.5 it ends at 492px + 16dp.
            canvas.drawRect(startX, top, playX + DisplayUtils.dp2px(getContext(), 16), bottom + DisplayUtils.dp2px(getContext(),2), progressPaint);
        }
        canvas.restore();// 恢复之前保存的状态
        // The arrows are drawn after restore, so they may extend past the clip; each spans the
        // middle two-thirds of the strip plus 2dp.
        leftArrow.setBounds(startX - DisplayUtils.dp2px(getContext(), 19), top + (bottom - top) / 6,
                DisplayUtils.dp2px(getContext(), 13) + startX, top + (bottom - top) * 5 / 6 + DisplayUtils.dp2px(getContext(), 2));
        leftArrow.draw(canvas);
        rightArrow.setBounds(endX - DisplayUtils.dp2px(getContext(), 16), top + (bottom - top) / 6,
                DisplayUtils.dp2px(getContext(), 30) + endX, top + (bottom - top) * 5 / 6 + DisplayUtils.dp2px(getContext(), 2));
        rightArrow.draw(canvas);

        // 绘制视频起始、结束、持续时间的字符串
        String startString = SystemUtils.formatDuration((long) (leftProgress * videoDuration));// 开始时间
        String endString = SystemUtils.formatDuration((long) (rightProgress * videoDuration));// 结束时间
        String selectString = SystemUtils.formatDuration((long) ((rightProgress - leftProgress) * videoDuration));// 持续时间
        // Labels are centred on their x: start at 30dp, end at trackWidth + 10dp, and duration at
        // the view centre.
        canvas.drawText(startString, DisplayUtils.dp2px(getContext(), 30), textY - textPaint.getTextSize() / 2, textPaint);// 绘制字符串
        canvas.drawText(endString, DisplayUtils.dp2px(getContext(), 10) + trackWidth, textY - textPaint.getTextSize() / 2, textPaint);
        canvas.drawText(selectString, getWidth() / 2, textY - textPaint.getTextSize() / 2, textPaint);
    }

    public void setPlayProgress(long progress) {
        // A negative position sets the fill to 0 without requesting a redraw.
        if (progress < 0) {
            playProgress = 0;
            return;
        }
        if (progress > videoDuration) {
            progress = videoDuration;
        }
        // Positions past the duration are clamped first; 30000 ms of a 60000 ms video gives 0.5.
        // postInvalidate lets this be called off the UI thread.
        playProgress = (float) progress / videoDuration;
        postInvalidate();
    }

    /**
     * 进度监听
     */
    public interface ProgressListener {
        /**
         * isLeft tells which handle moved, and value is that handle's time in milliseconds.
         */
        void onProgressChanged(boolean isLeft, long value);
    }
}
