/*
 * Lets the user preview a video, pick a start and an end on a timeline, and cut that span with
 * FFmpeg before handing the resulting file to ReverseVideoActivity. The path arrives in the
 * "VideoInfo" bundle, drives the player and the timeline, and later feeds one of four FFmpeg
 * command builders, chosen by file type, size, length and device memory. Playback starts only
 * after a seek completes, and a runnable posted every 50 ms through the handler moves the timeline
 * marker and pauses at the right handle. Tapping OK computes the span, prepares the output path
 * and normalises the input path on an io thread, then runs the cut on the main thread. Success
 * opens the next screen; failure re-enables OK.
 */
package gdut.bsx.videoreverser.module.maker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import gdut.bsx.videoreverser.CoreApp;
import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.base.BaseActivity;
import gdut.bsx.videoreverser.utils.AnimationUtils;
import gdut.bsx.videoreverser.utils.FFmpegRunner;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.Logger;
import gdut.bsx.videoreverser.utils.SystemUtils;
import gdut.bsx.videoreverser.view.AVideoView;
import gdut.bsx.videoreverser.view.VideoTimelineView;
import gdut.bsx.videoreverser.view.LoadingDialog;
import gdut.bsx.videoreverser.view.ProgressDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoChooserActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.iv_ok)
    ImageView ivOk;
    @BindView(R.id.iv_cancel)
    ImageView ivCancel;

    @BindView(R.id.av_videoView)
    AVideoView avVideoView;
    @BindView(R.id.ll_preview_video)
    RelativeLayout llPreviewVideo;
    @BindView(R.id.iv_media_controller)
    ImageView ivMediaController;
    @BindView(R.id.video_timeline)
    VideoTimelineView videoTimeline;

    /**
     * Source video path. fixInvalidPath may swap it for a cache copy, and each FFmpeg command
     * reads it at the moment the command is built.
     */
    private String videoPath;
    /**
     * Intermediate re-encoded file, set only by the keyframe path; onDestroy deletes it when it is
     * set.
     */
    private String tempPath;
    /**
     * Destination of the cut. generateOutputPath sets it before the job runs,
     * executeClipAndConvertVideo overwrites it, and the success callbacks read it.
     */
    private String outputPath;

    /**
     * Created in readIntentExtras only when the bundle exists; it carries progressRunnable.
     */
    private SafeHandler handler;
    ProgressDialog progressDialog;
    private Dialog loadingDialog;

    /**
     * Time of the last tap that revealed the pause icon; 0 lets the next tap while playing pause
     * at once.
     */
    private long lastClickTime = 0;
    /**
     * Position in ms to resume from after a pause. 0 means start from the left handle instead; it
     * is reset on completion and when playback reaches the right handle.
     */
    private int playPosition = 0;

    /**
     * Holds the activity weakly, so queued messages and progressRunnable do not keep a destroyed
     * activity alive; messages are ignored once the reference is cleared.
     */
    static class SafeHandler extends Handler {
        WeakReference<Activity> activityRef;

        SafeHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            Logger.e("SafeHandler handleMessage " + msg);
            super.handleMessage(msg);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_chooser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the FFmpeg binary and reads the path under "VideoInfo"/"VideoPath", the same keys that
     * startReverseActivity writes for the next screen. With no bundle it returns early and leaves
     * videoPath null, so initVideoView closes the screen.
     */
    @Override
    protected void readIntentExtras() {

        FFmpegRunner.loadBinary();

        Intent intent = getIntent();
        Bundle videoInfo = intent.getBundleExtra("VideoInfo");
        if (videoInfo == null) {
            Logger.e("VideoInfo is null.");
            return;
        }
        videoPath = videoInfo.getString("VideoPath");

        handler = new SafeHandler(this);
    }

    /**
     * Binds the views and shows a mini thumbnail behind the play icon until playback starts. An
     * empty path shows a toast and finishes before anything touches the player.
     */
    @Override
    protected void initVideoView() {

        ButterKnife.bind(this);

        if (TextUtils.isEmpty(videoPath)) {
            Logger.d("videoPath is empty.");
            Toast.makeText(getApplicationContext(), getString(R.string.video_is_empty), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        avVideoView.setVideoPath(videoPath);

        Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (videoThumbnail != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), videoThumbnail);
            // setBackground exists from API 16; older versions need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ivMediaController.setBackground(drawable);
            } else {
                // noinspection deprecation
                ivMediaController.setBackgroundDrawable(drawable);
            }
        }
        ivMediaController.setImageResource(R.mipmap.play);
        avVideoView.setDependentView(ivMediaController);
    }

    /**
     * Wires the player and timeline callbacks. The prepared listener installs a seek-complete
     * listener, so every seekTo here or in onViewClicked ends in start() plus a fresh progress
     * poll. That is how a paused video resumes at playPosition or at the left handle.
     */
    @Override
    protected void setupListeners() {

        avVideoView.setVideoListener(new AVideoView.VideoListener() {

            @Override
            public void onPlay() {

                // Removes the thumbnail so it does not cover the playing video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ivMediaController.setBackground(null);
                } else {
                    // noinspection deprecation
                    ivMediaController.setBackgroundDrawable(null);
                }

                // A fade may have hidden the icon, so it is made visible again before the pause
                // icon fades out.
                if (ivMediaController.getVisibility() != View.VISIBLE) {
                    ivMediaController.setVisibility(View.VISIBLE);
                }

                ivMediaController.setImageResource(R.mipmap.pause);

                // 开启一个渐变动画
                AnimationUtils.animateVisibility(ivMediaController, AnimationUtils.AnimationState.STATE_HIDDEN, 1000);
            }

            @Override
            public void onSeekTo(long lengthMs) {
                Logger.d("onSeekTo");
            }

            @Override
            public void onPause() {
                // Saved so that the next tap seeks back here before resuming.
                playPosition = avVideoView.getCurrentPosition();

                if (ivMediaController.getVisibility() != View.VISIBLE) {
                    ivMediaController.setVisibility(View.VISIBLE);
                }
                ivMediaController.setImageResource(R.mipmap.play);
            }
        });

        avVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                Logger.d("onPrepared");

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {

                        // 定位完毕，才自动播放
                        Logger.d("onSeekComplete");

                        avVideoView.start();
                        // Removing the runnable first keeps only one polling chain alive when
                        // seeks complete back to back.
                        handler.removeCallbacks(progressRunnable);
                        handler.post(progressRunnable);
                    }
                });
            }
        });

        avVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.d("onCompletion");
                // Reset so that the next tap starts from the left handle rather than from the end.
                playPosition = 0;

                if (ivMediaController.getVisibility() != View.VISIBLE) {
                    ivMediaController.setVisibility(View.VISIBLE);
                }
                ivMediaController.setImageResource(R.mipmap.replay);
            }
        });

        videoTimeline.clearFrames();
        videoTimeline.setVideoPath(videoPath);
        videoTimeline.setOnProgressChangeListener(new VideoTimelineView.ProgressListener() {

            @Override
            public void onProgressChanged(boolean byUser, long progress) {
                // Pausing before the seek stops the player running on while the user drags; the
                // seek-complete listener restarts playback at the new spot.
                if (avVideoView.isPlaying()) {
                    avVideoView.pause();
                }
                avVideoView.seekTo((int) progress);
            }
        });

        avVideoView.start();
    }


    /**
     * Handles taps on the video area, cancel and OK. The video area toggles playback, and OK
     * validates the span, picks the output path and starts the cut pipeline.
     */
    @OnClick({R.id.av_videoView, R.id.iv_media_controller, R.id.ll_preview_video, R.id.iv_cancel, R.id.iv_ok})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.av_videoView:
            case R.id.iv_media_controller:
            case R.id.ll_preview_video:
                // When the icon has faded out, a tap within 2000 ms of the last reveal pauses at
                // once. For example, a tap at t=0 shows the icon; a second tap at t=1500 ms pauses
                // and resets lastClickTime to 0.
                if (avVideoView.isPlaying()) {
                    Logger.d("onViewClicked isPlaying true");
                    long interval = System.currentTimeMillis() - lastClickTime;
                    // 控制按钮隐藏时，先显示暂停按钮，再次点击才暂停
                    if (ivMediaController.getVisibility() != View.VISIBLE && interval > 2000) {
                        lastClickTime = System.currentTimeMillis();
                        ivMediaController.setImageResource(R.mipmap.pause);
                        ivMediaController.setVisibility(View.VISIBLE);
                        AnimationUtils.animateVisibility(ivMediaController, AnimationUtils.AnimationState.STATE_HIDDEN, 2000);
                        break;
                    }
                    view.clearAnimation();
                    avVideoView.pause();
                    lastClickTime = 0;
                    break;
                }
                Logger.d("onViewClicked isPlaying false");
                // Resuming works by seeking, and the seek-complete listener then starts playback
                // and polling.
                if (playPosition > 0) {
                    avVideoView.seekTo(playPosition);
                    break;
                }
                // Left handle fraction times the duration in ms. For example, 0.25 of a 40000 ms
                // video gives 10000, so playback begins there; with the handle at 0, playback
                // starts directly below.
                int startPosition = (int) (videoTimeline.getLeftProgress() * avVideoView.getDuration());
                if (startPosition > 0) {
                    avVideoView.seekTo(startPosition);
                    return;
                }
                avVideoView.start();
                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
                break;
            case R.id.iv_cancel:
                finish();
                break;
            case R.id.iv_ok:
                // 检查剪切时间，不少于1秒
                showLoadingDialog();

                // Times are in seconds for FFmpeg. For example, a 30000 ms video with handles at
                // 0.2 and 0.6 gives startTime 6.0 and duration 18.0 - 6.0 = 12.0.
                final float startTime = (avVideoView.getDuration() * videoTimeline.getLeftProgress()) / 1000.0f;
                final float duration = (avVideoView.getDuration() * videoTimeline.getRightProgress()) / 1000.0f - startTime;

                if (TextUtils.isEmpty(videoPath)) {
                    Logger.e("cmdVideo videoPath is empty");
                    dismissLoadingDialog();
                    showToastOnUiThread(getString(R.string.file_exception));
                    return;
                }

                final File file = new File(videoPath);
                if (!file.exists()) {
                    Logger.e("cmdVideo video file not exists.");
                    dismissLoadingDialog();
                    showToastOnUiThread(getString(R.string.file_exception));
                    return;
                }

                // A span of one second or less is refused; for example, handles at 0.50 and 0.53
                // on a 30000 ms video give 0.9 s.
                if (duration <= 1) {
                    Toast.makeText(this, getString(R.string.intercept_time_short), Toast.LENGTH_SHORT).show();
                    dismissLoadingDialog();
                    return;
                }

                // Disabled once the checks pass, so that a second tap cannot start another cut job.
                ivOk.setEnabled(false);

                // With both handles at the ends, the original file is passed on untouched and
                // FFmpeg is skipped.
                if (videoTimeline.getLeftProgress() <= 0 && videoTimeline.getRightProgress() >= 1) {
                    // 不需要剪切
                    Logger.d("不需要剪切视频");
                    dismissLoadingDialog();
                    onFileReady(videoPath);
                    return;
                }

                // This may replace videoPath with a cache copy, made off the main thread.
                // processVideo reads the field afterwards, so FFmpeg gets the copy, while `file`
                // still refers to the original for the type and size checks.
                generateOutputPath();

                // The path copy may be slow, so it runs on an io thread. The result is observed on
                // the main thread, where processVideo reads the possibly replaced videoPath; the
                // emitted 1 only signals completion.
                Observable.fromCallable(() -> { fixInvalidPath(); return 1; })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> processVideo(file, startTime, duration, integer), this::handleError);

                break;
        }
    }

    /**
     * Chooses the cut strategy. Non-MP4 input is re-encoded to H.264 while cutting. Large files,
     * or videos of 60000 ms or more, are stream-copied directly on low-memory devices and
     * otherwise first re-encoded with dense keyframes. Smaller, shorter MP4s are stream-copied
     * with the seek placed after the input.
     */
    private void processVideo(File file, float startTime, float duration, Integer integer) {
        if (!FileUtils.isMp4(file)) {
            Logger.d("处理的不是 mp4 文件，直接先转码再剪切");
            showToastOnUiThread(getString(R.string.not_mp4_need_convert));
            executeClipAndConvertVideo(videoPath, FileUtils.getOutputDir(), startTime, duration);
        }
        else if (SystemUtils.isLargeVideoFile(file) || avVideoView.getDuration() >= 60 * 1000) {
            // 低端机
            if (SystemUtils.isLowMemoryDevice(CoreApp.getInstance())) {
                executeFastClipVideo(videoPath, startTime, duration);
            } else {
                executeAddKeyFrameAndFastCutVideo(videoPath, startTime, duration);
            }
        } else {
            executeFastClipVideoSeekFirst(videoPath, startTime, duration);
        }
    }

    /**
     * Shared failure path for the io step and for all FFmpeg jobs. It logs, hides the loading
     * dialog, re-enables OK so the user can retry, and posts a toast to the UI thread.
     */
    private void handleError(Throwable e) {

        Logger.e(Log.getStackTraceString(e));

        dismissLoadingDialog();
        ivOk.setEnabled(true);
        showToastOnUiThread(getString(R.string.file_exception));
    }

    /**
     * Cuts the video and re-encodes it with libx264 in one FFmpeg run while copying the audio. The
     * output gets a fresh timestamped name in outputDir, which also replaces outputPath so that
     * onSuccess hands on this file.
     */
    private void executeClipAndConvertVideo(final String videoPath, final String outputDir, float startTime, float duration) {

        // Progress is measured against the clip length in ms, as the output's time runs from 0.
        final int clipDurationMs = (int) (duration * 1000);

        Logger.d("executeClipAndConvertVideo videoPath：" + videoPath);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String timeStamp = df.format(new Date());

        final String outFilePath = outputDir + File.separator + "VEditor_" + timeStamp + ".mp4";
        outputPath = outFilePath;

        Logger.d("executeClipAndConvertVideo outFilePath：" + outputPath);

        // @formatter:off
        String[] cutCmd = {"-ss", String.valueOf(startTime), "-t", String.valueOf(duration),
                "-i", videoPath, "-vcodec", "libx264", "-preset", "superfast", "-acodec", "copy", "-f", "mp4", outFilePath};
        // @formatter:on

        Logger.d("executeClipAndConvertVideo Command：" + TextUtils.join(" ", cutCmd));

        FFmpegRunner.execute(cutCmd, new FFmpegRunner.ExecuteCallback() {

            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onProgress(String taskDuration) {
                int fixedDuration = Integer.parseInt(taskDuration);
                // For example, a 12.5 s clip gives clipDurationMs 12500, so a reported 6250 maps
                // to 50.
                int progress = (int) (((fixedDuration * 1.0) / clipDurationMs) * 100);
                updateProgress(progress);
            }

            @Override
            public void onFinish() {
                dismissProgressDialogOnUiThread();

                Logger.d("executeClipAndConvertVideo Command onEnd");
            }

            @Override
            public void onSuccess() {
                dismissProgressDialogOnUiThread();
                onFileReady(outputPath);
            }

            @Override
            public void onFailure(String failureReason) {
                handleError(new Exception(failureReason));
            }
        });
    }


    /**
     * Stream-copies both tracks with -ss before -i, so FFmpeg seeks in the input instead of
     * decoding up to the start; -y overwrites an existing file at outputPath.
     */
    private void executeFastClipVideo(String videoPath, float startTime, float duration) {
        Logger.d("executeFastClipVideo videoPath：" + videoPath + " startTime：" + startTime + " duration: " + duration);

        // ss n d（按秒裁剪，n表示开始的时间，d表示裁剪多长时间）如 -ss 30 -t 5,表示从30秒开始裁剪5秒钟,时间部分如果不带冒号则带小数点。
        final String[] cutCmd = {"-y", "-ss", String.valueOf(startTime), "-t", String.valueOf(duration), "-i", videoPath, "-vcodec", "copy", "-acodec", "copy", outputPath};
        invokeFFmpegCutVideo(cutCmd, duration);
    }

    /**
     * Same stream copy, but with -ss after -i, so FFmpeg reads the input from the beginning and
     * discards output until the start time.
     */
    private void executeFastClipVideoSeekFirst(String videoPath, float startTime, float duration) {
        Logger.d("executeFastClipVideo videoPath：" + videoPath + " startTime：" + startTime + " duration: " + duration);

        // -ss 放在 -i 之后
        final String[] cutCmd = {"-y", "-i", videoPath, "-ss", String.valueOf(startTime), "-t", String.valueOf(duration), "-vcodec", "copy", "-acodec", "copy", outputPath};
        invokeFFmpegCutVideo(cutCmd, duration);
    }

    /**
     * Two-stage cut. It first re-encodes the whole video into tempPath with a keyframe every 25
     * frames, then stream-copies the span from that file through executeFastClipVideo. The denser
     * keyframes let the copy start near the requested time.
     */
    void executeAddKeyFrameAndFastCutVideo(String videoPath, float startTime, float duration) {
        // Captured up front because the first stage processes the whole video, so its progress is
        // measured against the full length rather than the clip.
        final int videoDurationMs = avVideoView.getDuration();

        Logger.d("executeAddKeyFrameAndFastCutVideo videoPath：" + videoPath + " startTime：" + startTime + " duration: " + duration);

        tempPath = FileUtils.getCacheDir() + File.separator + "VEditor_TEMP_CUT.mp4";

        // 每隔 25 帧加一个关键帧
        // -c:v, -vcodec, 转换成 h264 格式的视频
        String[] addKeyFrameCmd = {"-y", "-i", videoPath, "-c:v", "libx264", "-preset", "superfast", "-x264opts", "keyint=25", "-acodec", "copy", "-f", "mp4", tempPath};

        FFmpegRunner.execute(addKeyFrameCmd, new FFmpegRunner.ExecuteCallback() {

            @Override
            public void onStart() {
                // The loading dialog gives way to the progress dialog; the second stage shows it
                // again in its own onStart.
                dismissLoadingDialog();
                showProgressDialog();
            }

            @Override
            public void onProgress(String taskDuration) {
                int fixedDuration = Integer.parseInt(taskDuration);
                int progress = (int) (((fixedDuration * 1.0) / videoDurationMs) * 100);
                updateProgress(progress);
            }

            @Override
            public void onFinish() {
                Logger.d("cmdVideo Command onEnd");
                dismissProgressDialogOnUiThread();
            }

            @Override
            public void onSuccess() {
                Logger.d("增加视频关键帧 onSuccess, clip " + tempPath);
                // The second stage writes to outputPath and, on success, hands that file on.
                executeFastClipVideo(tempPath, startTime, duration);
            }

            @Override
            public void onFailure(String failureReason) {
                handleError(new Exception(failureReason));
            }
        });
    }


    /**
     * When the path contains a space or a full-width space, copies the video into the cache dir
     * under a timestamped name and points videoPath at the copy. It is called on an io thread from
     * onViewClicked.
     */
    private void fixInvalidPath() {
        // 将不兼容的文件路径进行规整，如文件名中有空格，重新拷贝一份到缓存目录，进行剪切，获得新剪切文件路径替换掉原路径

        if (videoPath.contains(" ")
                || videoPath.contains("　")
                || videoPath.contains("[ |　]")) {

            Logger.d("fixPathInvalidCharacter oldVideoPath=" + videoPath);

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            String timeStamp = df.format(new Date());

            // Keeps the extension when a dot exists and is not the last character. For example,
            // "/x y/clip.mov" becomes "<timestamp>.mov"; a name without a dot, or one ending in
            // ".", gets ".mp4".
            int lastIndex = videoPath.lastIndexOf('.');
            String suffix;
            if (lastIndex > -1 && lastIndex < videoPath.length() - 1) {
                suffix = videoPath.substring(lastIndex + 1);
                suffix = timeStamp + "." + suffix;
            } else {
                suffix = timeStamp + ".mp4";
            }

            File file = new File(FileUtils.getCacheDir() + File.separator + suffix);
            final String newVideoFile = file.getAbsolutePath();
            FileUtils.copyFile(videoPath, newVideoFile);
            videoPath = newVideoFile;

            Logger.d("fixPathInvalidCharacter newVideoPath=" + videoPath);
        }
    }

    /**
     * The name is timestamped to the second in the output dir, in the form
     * VEditor_yyyyMMddHHmmss.mp4.
     */
    private void generateOutputPath() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String timeStamp = df.format(new Date());
        outputPath = FileUtils.getOutputDir() + File.separator + "VEditor_" + timeStamp + ".mp4";
    }

    private void showToastOnUiThread(final String message) {
        // Posts the toast to the UI thread, so callers on any thread may use it.
        runOnUiThread(() -> showToast(message));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * FFmpeg 剪切视频
     *
     * @param cutCmd   剪切命令
     * @param duration 剪切时长
     */
    private void invokeFFmpegCutVideo(String cutCmd, final float duration) {
        // Splits on each single whitespace character, so each space-separated token becomes one
        // argument and a path containing a space would be broken apart.
        invokeFFmpegCutVideo(cutCmd.split("\\s"), duration);
    }

    private void invokeFFmpegCutVideo(String[] cmd, final float duration) {
        // Clip length in ms used as the 100% mark; for example, duration 12.0 gives 12000.
        final int totalDuration = (int) (duration * 1000);

        Logger.d("invokeFFmpegCutVideo Command：" + TextUtils.join(" ", cmd));
        FFmpegRunner.execute(cmd, new FFmpegRunner.ExecuteCallback() {

            @Override
            public void onStart() {
                // Replaces the loading dialog with the progress dialog once FFmpeg starts.
                dismissLoadingDialog();
                showProgressDialog();
            }

            @Override
            public void onProgress(String progress) {
                int progressDuration = Integer.parseInt(progress);
                int percent = (int) (((progressDuration * 1.0) / totalDuration) * 100);
                updateProgress(percent);
            }

            @Override
            public void onFinish() {
                dismissProgressDialogOnUiThread();

                Logger.d("invokeFFmpegCutVideo Command onEnd");
            }

            @Override
            public void onSuccess() {
                dismissProgressDialogOnUiThread();
                onFileReady(outputPath);
            }

            @Override
            public void onFailure(String failureReason) {
                handleError(new Exception(failureReason));
            }
        });
    }

    /**
     * Runs the navigation on the UI thread, because FFmpeg callbacks call this as well as the main
     * thread.
     */
    private void onFileReady(final String path) {
        Logger.d("File Path: " + path);
        runOnUiThread(() -> startReverseActivity(path));
    }

    /**
     * Passes the path under the "VideoInfo"/"VideoPath" keys this screen also reads. It turns off
     * the transition animation and finishes, so Back does not return here.
     */
    private void startReverseActivity(String path) {
        Intent intent = new Intent(this, ReverseVideoActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("VideoPath", path);

        intent.putExtra("VideoInfo", bundle);

        startActivity(intent);
        overridePendingTransition(0, 0);

        finish();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The dialog is created once and reused, and it cannot be cancelled, so the user cannot
     * dismiss it mid-job. It is shown only while the owner activity is not finishing and the
     * dialog is not already up.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.style.CustomDialog);
            loadingDialog.setOwnerActivity(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        Activity ownerActivity = loadingDialog.getOwnerActivity();
        if (ownerActivity != null && !ownerActivity.isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Runs every 50 ms to move the timeline marker, pausing and resetting playPosition once the
     * position reaches the right handle. For example, a right handle at 0.5 of a 20000 ms video
     * stops playback at 10000 ms. It stops on its own once the activity reference is cleared.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (handler.activityRef.get() == null) {
                handler.removeCallbacks(progressRunnable);
                return;
            }

            int newPosition = avVideoView.getCurrentPosition();

            int newMax = (int) (videoTimeline.getRightProgress() * avVideoView.getDuration());
            if (newPosition >= newMax) {
                avVideoView.pause();
                playPosition = 0;
                handler.removeCallbacks(progressRunnable);
                return;
            }

            videoTimeline.setPlayProgress(newPosition);

            handler.postDelayed(progressRunnable, 50);
        }
    };

    private void dismissProgressDialogOnUiThread() {
        runOnUiThread(() -> dismissProgressDialog());
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // Dismisses also while finishing, so the window does not outlive the activity.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The dialog is created lazily and is shown only when neither this activity nor its owner is
     * finishing.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.CustomDialog);
            progressDialog.setOwnerActivity(this);
        }

        Activity ownerActivity = progressDialog.getOwnerActivity();
        if (ownerActivity != null && !ownerActivity.isFinishing() && !isFinishing()) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Does nothing when the dialog is not showing. Below 80 the value gains one, and then it is
     * capped: 0 shows 1, 79 shows 80, 80 stays 80, and 130 becomes 100.
     */
    private void updateProgress(int progress) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // 低于 80 时进度加 1，最大 100
            progress = progress < 80 ? progress + 1 : progress;
            if (progress > 100) {
                progress = 100;
            }

            progressDialog.setProgress(progress);
        }
    }

    /**
     * Deletes the intermediate keyframe file, if there is one, and hides both dialogs before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        // 清缓存
        if (!TextUtils.isEmpty(tempPath)) {
            Logger.d("清除临时文件");
            FileUtils.deleteFile(tempPath);
        }

        dismissLoadingDialog();
        dismissProgressDialogOnUiThread();
        // Stops the playback polling, which would otherwise keep re-posting itself.
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }

        super.onDestroy();
    }
}
