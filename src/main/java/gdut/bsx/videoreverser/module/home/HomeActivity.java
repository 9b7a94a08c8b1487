package gdut.bsx.videoreverser.module.home;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.callback.FFmpegCallback;
import gdut.bsx.videoreverser.base.BaseActivity;
import gdut.bsx.videoreverser.bean.FFmpegEvent;
import gdut.bsx.videoreverser.camera.CameraHelper;
import gdut.bsx.videoreverser.camera.CameraPreviewListener;
import gdut.bsx.videoreverser.camera.CameraPreview_old;
import gdut.bsx.videoreverser.module.achievement.AchievementBoxActivity;
import gdut.bsx.videoreverser.module.maker.VideoChooserActivity;
import gdut.bsx.videoreverser.module.setting.AdsActivity;
import gdut.bsx.videoreverser.module.setting.SettingsActivity;
import gdut.bsx.videoreverser.module.share.ShareAchievementActivity;
import gdut.bsx.videoreverser.utils.DisplayUtils;
import gdut.bsx.videoreverser.utils.FFmpegRunner;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.Logger;
import gdut.bsx.videoreverser.view.CameraControlButton;
import gdut.bsx.videoreverser.view.CubeLayout;
import gdut.bsx.videoreverser.view.FFmpegProgressView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the toolbar's menu listener, as the FFmpegCallback of the progress view in the bottom
 * sheet, and as the view side of HomeContract for the presenter.
 */
public class HomeActivity extends BaseActivity
        implements Toolbar.OnMenuItemClickListener,
        FFmpegCallback, HomeContract.View {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    static {
        // VectorDrawable
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * presenter is assigned only in setPresenter, so by the time super.onCreate returns,
     * setPresenter must already have run; otherwise presenter.onCreate() throws a
     * NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.onCreate();
        // 刘海屏适配 api28
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // layoutInDisplayCutoutMode and the SHORT_EDGES constant exist only from API 28, which
            // is why the attribute change sits behind the version check; the window attributes
            // have to be written back with setAttributes before the change takes effect.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            /* 内容将延伸到刘海部分 */
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void initPresenter() {
        // The new instance is not kept here; the presenter field gets its value only when
        // setPresenter is called with it.
        new HomePresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void bindViews() {
        // Fills every @BindView field and wires the @OnClick handler; until this runs, all bound
        // view fields are null, so initViews and every handler depend on it having run first.
        ButterKnife.bind(this);
    }


    @BindView(R.id.fl_controller_layout)
    FrameLayout flControllerLayout;

    @BindView(R.id.ffmpegProgressView)
    FFmpegProgressView ffmpegProgressView;

    @BindView(R.id.activity_home_content)
    ConstraintLayout clHomeContent;

    @BindView(R.id.camera_preview_container)
    FrameLayout cameraPreviewContainer;
    // 视频预览界面
    @BindView(R.id.ll_controller_layout)
    LinearLayout llControllerLayout;
    @BindView(R.id.rl_take_video_layout)
    RelativeLayout rlTakeVideoLayout;
    @BindView(R.id.ccb_take_video)
    CameraControlButton cameraControlButton;

    private HomeContract.Presenter presenter;

    @Override
    protected void initViews() {
        // Menu item clicks from this menu are routed to onMenuItemClick through the listener set
        // two lines below.
        toolbar.inflateMenu(R.menu.home_toolbar_menu);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        toolbar.setOnMenuItemClickListener(this);
        cubeLayout.setClickable(true);

        //获取BottomSheet视图
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        // The behavior is captured by the lambda once, so each tap toggles the same
        // BottomSheetBehavior that onBackPressed and the collapse/expand helpers look up again
        // from bottomSheet.
        ivBottomSheetExpand.setOnClickListener(v -> toggleBottomSheet(behavior, v));

        // FFmpeg更新进度消息处理
        ffmpegProgressView.setCallback(this);
        // The activity is registered for the progress view's callbacks here, which is how
        // onCollapseRequest and onFFmpegFinished get called.
        ffmpegProgressView.setActionClickListener(this);

        // Asks up front for any of storage and camera that is still missing;
        // onRequestPermissionsResult has no branch for REQUEST_MULTIPLE_PERMISSIONS, so the answer
        // only matters through later permission checks.
        requestMultiplePermissions();

        // 按钮同时支持单击和长按
        cameraControlButton.setOnRecordEndListener(recordEndListener);
        // A short tap only shows a hint; recording starts from the long press, and touchListener,
        // attached once recording begins, then follows the rest of that same gesture.
        cameraControlButton.setOnClickListener(this::showShootNotice);
        cameraControlButton.setOnLongClickListener(this::onRecordLongClick);

        // Registers a one-shot layout listener that fills lineCenterY once the line has been
        // measured.
        updateLineCenter(cvLine);

        // Drawing cache must be enabled before getDrawingCache, which returns null while caching
        // is disabled; the bitmap is a snapshot of the whole content view.
        ViewGroup decorViewGroup = findViewById(android.R.id.content);
        decorViewGroup.setDrawingCacheEnabled(true);
        Bitmap bitmap = decorViewGroup.getDrawingCache();
        // 取线条中间位置
        int y = (int) cvLine.getY() + cvLine.getHeight() / 2;
        presenter.saveHomeScreen(bitmap, y);
    }


    @BindView(R.id.split_line)
    View splitLine;

    /**
     * 开关bottom_sheet
     */
    private static void toggleBottomSheet(BottomSheetBehavior behavior, View v) {
        // Only the expanded state collapses; collapsed, dragging, settling or hidden all lead to
        // expanding the sheet.
        if (BottomSheetBehavior.STATE_EXPANDED == behavior.getState()) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @BindView(R.id.bottom_sheet)
    ConstraintLayout bottomSheet;
    @BindView(R.id.iv_bottom_sheet_expand)
    ImageView ivBottomSheetExpand;


    private void showShootNotice(View v) {
        showMessage(getString(R.string.shoot_notice));
    }

    /**
     * 长按录制同时判断录制权限
     * 录制视频肯定需要audio
     */
    private boolean onRecordLongClick(View v) {
        // Without audio permission nothing is recorded on this press; the audio result branch only
        // handles denial, so after a grant the user has to long-press again.
        if (hasAudioPermission()) {
            // The touch listener is attached only at this point, so move and release events are
            // examined only after a long press has started recording.
            cameraControlButton.setOnTouchListener(touchListener);
            startRecording();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSIONS);
        }
        // Returning true consumes the long click, which keeps the click listener (showShootNotice)
        // from also firing when the finger lifts.
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop; because onMessageEvent is sticky, the
        // last posted FFmpegEvent is delivered right after registering, so the progress view
        // catches up on returning to the screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    /**
     * Starts at 0, so the first back press always falls into the message branch, since the current
     * time minus 0 is far above 2000.
     */
    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order: hide the soft keyboard, then collapse the bottom
        // sheet, then close the camera preview, and only then the double-press exit; each earlier
        // step returns without reaching the later ones.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // The return means this press only hides the keyboard; the activity stays open.
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); // 强制隐藏键盘
                return;
            }
        }
        if (bottomSheet != null) {
            BottomSheetBehavior<ConstraintLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            // 收起底部弹出的菜单
            if (BottomSheetBehavior.STATE_COLLAPSED != behavior.getState()) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return;
            }
        }
        if (cameraPreviewContainer.getVisibility() == View.VISIBLE) {
            // With the preview showing, back closes the camera instead of counting toward exit.
            closeCameraPreview();
        } else {
            // Two presses within 2000 ms exit; for example, a second press 1500 ms after the first
            // finishes the activity, while one 2500 ms later only repeats the message and restarts
            // the window.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showMessage(getString(R.string.again_press_exit));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                // finish() is followed by System.exit(0), which ends the whole process rather than
                // just this activity.
                System.exit(0);
            }
        }
    }


    // 每次重新配置MediaRecorder
    private void prepareMediaRecorder() {
        // The preview must already exist, created by openCamera through createPreview; without it
        // the method returns before touching mediaRecorder.
        CameraPreview_old preview_old = CameraHelper.getInstance().getCameraPreview();
        if (preview_old == null) {
            Logger.e("startRecord cameraPreview_old is null.");
            showMessage(getString(R.string.camera_error_notice));
            return;
        }
        // Camera id 0 matches the id openCamera used when it built the preview, so the recorder
        // works on the same camera.
        int cameraId = 0;
        Camera cameraInstance = CameraHelper.getInstance().openCamera(cameraId);
        if (cameraInstance == null) {
            Logger.e("startRecord camera is null.");
            showMessage(getString(R.string.camera_error_notice));
            return;
        }
        /**
         * 获取摄像头信息
         */
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // A leftover recorder from an earlier attempt is stopped if it was still recording, the
        // camera is locked back, and the recorder is released before a new one is built.
        if (mediaRecorder != null) {
            if (recording) {
                mediaRecorder.stop();
                cameraInstance.lock();
            }
            releaseMediaRecorder();
        }
        mediaRecorder = new MediaRecorder();
        // Camera.unlock must come before MediaRecorder.setCamera so the recorder can take over the
        // camera; every failure path below locks it again.
        cameraInstance.unlock();
        mediaRecorder.setCamera(cameraInstance);
        // The angle comes from the camera info and the current display rotation, and as an
        // orientation hint it is stored in the file so players rotate the video upright.
        int rotation = CameraHelper.getDisplayOrientation(info,getWindowManager().getDefaultDisplay().getRotation());
        // 返回最后录下的媒体信息来调和播放期间的播放方向。
        mediaRecorder.setOrientationHint(rotation);
        // Both sources are set before setProfile, because setProfile also sets the output format
        // and encoders, which MediaRecorder accepts only after its sources are set.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile camcorderProfile = null;
        // Takes the first profile the camera offers among 720p, 480p and QVGA, falling back to
        // QUALITY_HIGH when none of them is available.
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
        } else {
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        }
        // The recorded frame size follows the preview's chosen size, so the profile's own frame
        // size is overwritten below.
        Camera.Size size = preview_old.getOptimalSize();
        int videoWidth;
        int videoHeight;
        if (size != null) {
            videoWidth = size.width;
            videoHeight = size.height;
        } else {
            // With no optimal size, the preview view's height and width are used swapped: a 1080
            // by 1920 portrait view gives a 1920 by 1080 video.
            videoWidth = preview_old.getHeight();
            videoHeight = preview_old.getWidth();
        }
        camcorderProfile.videoFrameWidth = videoWidth;
        camcorderProfile.videoFrameHeight = videoHeight;
        // Bitrate is two bits per pixel per second: 1280 by 720 gives 1280 × 2 × 720 = 1,843,200
        // bps.
        camcorderProfile.videoBitRate = videoWidth * 2 * videoHeight;

        // 录制时长 20s
        mediaRecorder.setProfile(camcorderProfile);
        // setVideoSize and setVideoEncodingBitRate come after setProfile, so they override the
        // values the profile applied.
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
        // Recording is capped at 20 × 1000 = 20,000 ms.
        mediaRecorder.setMaxDuration(20 * 1000);
        // Locale.ENGLISH keeps the digits of the timestamp in the file name ASCII whatever the
        // device locale is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String dir = FileUtils.getSaveDirectory();
        String filePath = dir + File.separator
                + "VEditor_" + timeStamp + ".mp4";
        outputFile = new File(filePath);
        Logger.e("startMediaRecorder outPutFile.getPath() " + outputFile.getAbsolutePath());
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        // Recording draws on the same surface the preview already uses.
        mediaRecorder.setPreviewDisplay(preview_old.getHolder().getSurface());
        try {
            // If prepare throws, the recorder is released, which sets mediaRecorder to null, and
            // the camera is locked again; startRecording then sees null and reports the camera
            // error.
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Logger.d("mMediaRecorder.prepare Exception");
            e.printStackTrace();
            releaseMediaRecorder();
            cameraInstance.lock();
        } catch (IOException e) {
            Logger.e("IOException preparing MediaRecorder: " + e.getMessage());
            e.printStackTrace();
            releaseMediaRecorder();
            cameraInstance.lock();
        }
        // The progress counter restarts at 0 for each new recording, so the first tick draws an
        // empty bar.
        recordProgress = 0;
    }

    /**
     * The annotation only informs lint; the actual check is hasAudioPermission in
     * onRecordLongClick before this is called.
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    private void startRecording() {
        // Any RuntimeException thrown by the recorder setters during setup ends up here instead of
        // crashing, and recording stays false.
        try {
            prepareMediaRecorder();
        } catch (Exception e) {
            showMessage(getString(R.string.camera_error));
            e.printStackTrace();
            return;
        }
        if (mediaRecorder == null) {
            showMessage(getString(R.string.camera_error));
            return;
        }
        try {
            // start() can throw a RuntimeException on some devices; the method then returns with
            // recording still false, so the touch handlers and the end listener ignore the
            // gesture.
            mediaRecorder.start();
        } catch (Exception e) {
            // java.lang.RuntimeException: start failed.
            Logger.e(Log.getStackTraceString(e));
            showMessage(getString(R.string.camera_error));
            return;
        }
        // 开启录制
        cameraControlButton.setMaxProgress(100);
        recording = true;
        // 开始录制，重新启动进度handler
        recordHandler.removeMessages(0);

        recordHandler.sendMessage(recordHandler.obtainMessage(0));
        showMessage(getString(R.string.start_recording));
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_like:
                startActivity(new Intent(this, AdsActivity.class));
                break;
            case R.id.action_star:
                // An empty market package leaves the intent unrestricted, so any app that handles
                // market URIs may open it.
                navigateToMarket(getPackageName(), "");
                break;
            case R.id.action_about:
                showAboutDialog();
                break;
            case R.id.action_setting:
                openSettings();
                break;
        }
        return true;
    }

    private void openSettings() {
        // The recorder and camera are released before leaving, so the settings screen does not
        // start while the camera is held.
        releaseMediaRecorder();
        closePreview();
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void showAboutDialog() {
        AlertDialog.Builder aboutAlertDialogBuilder = new AlertDialog.Builder(this);
        aboutAlertDialogBuilder.setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.app_info) + "\n\nVersion: 2.3.2\nUpdate: 2018.10.22")
                .setCancelable(true);
        AlertDialog aboutAlertDialog = aboutAlertDialogBuilder.create();
        aboutAlertDialog.show();
    }

    /**
     * @param packageName play package name
     */
    public void navigateToMarket(@NonNull String packageName, String marketPackage) {
        try {
            // When no app handles the market URI, startActivity throws and the catch only logs it.
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
            if (!TextUtils.isEmpty(marketPackage)) {
                marketIntent.setPackage(marketPackage);
            }
            startActivity(marketIntent);
        } catch (Exception e) {
            Logger.e("navigateToMarket: no market app installed");
        }
    }

    @Override
    public void setPresenter(HomeContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 录制结束回调
     */
    CameraControlButton.OnRecordEndListener recordEndListener = () -> {
        // The progress bar is reset even when there is no recorder; completeRecord itself does
        // nothing unless a recording is running.
        cameraControlButton.resetProgress();
        if (this.mediaRecorder == null) {
            Logger.e("onRecordEnd mMediaRecorder is null.");
            return;
        }
        completeRecord();
    };

    private void openAchievementBox() {
        // The recorder and camera are released before leaving for the achievement box.
        releaseMediaRecorder();
        closePreview();
        // Posting to the decor view runs the block after the UI work already queued, so layout has
        // happened before the parent's height is read.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (lineCenterY <= 0) {
                    // If the layout listener has not set lineCenterY yet, it falls back to half
                    // the parent height: a 1800 px parent gives 900.
                    lineCenterY = clParentActivityContent.getHeight() / 2;
                }
                final Intent intent = new Intent(HomeActivity.this, AchievementBoxActivity.class);
                startActivity(intent);
            }
        });
    }

    private void closePreview() {
        // Nothing happens unless a preview exists: the camera is released, the preview views are
        // removed, the container is hidden with the reverse cube animation, and the two cards
        // slide back in.
        if (CameraHelper.getInstance().getCameraPreview() != null) {
            CameraHelper.getInstance().releaseCamera();
            cameraPreviewContainer.removeAllViews();
            closeCameraPreview();
            closeTakeVideoController(null);
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // The preference defaults to true, so the system camera app is used unless the in-app
        // camera is turned on in settings.
        boolean useSystemCamera = sharedPreferences.getBoolean("switchUseSystemCamera", true);
        if (useSystemCamera) {
            startSystemCamera();
            return;
        }
        // 调整cameraPreviewContainer可见属性
        cameraPreviewContainer.setVisibility(View.VISIBLE);
        // 打开用自定义相机
        int cameraId = 0;
        CameraHelper cameraHelper = CameraHelper.getInstance();
        Camera cameraInstance = cameraHelper.openCamera(cameraId);
        // A null camera means opening failed; the take-camera card is made clickable again, since
        // onViewClicked disabled it.
        if (cameraInstance == null) {
            cameraPreviewContainer.setVisibility(View.GONE);
            cvTakeCamera.setClickable(true);
            showMessage(getString(R.string.camera_error_notice));
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // new CameraPreview 必须在openCamera之后
        CameraPreview_old preview_old = cameraHelper.createPreview(this, cameraInstance, info,
                getWindowManager().getDefaultDisplay().getRotation());
        // previewListener slides the control cards out when the preview surface is created and
        // back in when it is destroyed.
        preview_old.setOnCameraPreviewListener(previewListener);
        // 点击打开相机的动画
        animateCubeToPreview();
    }

    private void animateCubeToPreview() {
        // The preview view is attached as the open animation starts; when it ends, the line and
        // toolbar are disabled so they cannot be used while the camera is showing.
        cubeLayout.startOpenAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                CameraPreview_old preview_old = CameraHelper.getInstance().getCameraPreview();
                if (preview_old != null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    cameraPreviewContainer.addView(preview_old, layoutParams);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cvLine.setEnabled(false);
                toolbar.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void startSystemCamera() {
        String dir = FileUtils.getSaveDirectory();
        // The file name uses seconds since the epoch; an existing file with the same name is
        // deleted so the camera app writes a fresh one.
        String fileName = "VideoReverser_"
                + System.currentTimeMillis() / 1000
                + ".mp4";
        outputFile = new File(dir, fileName);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        Uri outputUri = FileUtils.getFileUri(this, outputFile);
        // FileUtils.getFileUri may return null; the capture is then abandoned with a file error
        // message.
        if (outputUri == null) {
            showMessage(getString(R.string.file_exception));
            return;
        }
        /**
         * 调用系统相机录制视频
         */
        Intent in = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_OUTPUT names the target file, and the grant flags let the camera app read and
        // write that URI.
        in.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result returns in onActivityResult under REQUEST_SYSTEM_CAMERA, where outputFile
        // stands in for a missing data URI.
        startActivityForResult(in, REQUEST_SYSTEM_CAMERA);
        // The card is re-enabled right away, because once control has passed to the camera app no
        // other path here enables it.
        cvTakeCamera.setClickable(true);
    }

    private void closeCameraPreview() {
        // The container is hidden immediately, while the cube's close animation finishes removing
        // the preview view.
        cameraPreviewContainer.setVisibility(View.GONE);
        animateCubeBack();
        cvTakeCamera.setClickable(true);
    }

    private void animateCubeBack() {
        cubeLayout.startCloseAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // At the start of the close animation the record button is hidden and the line and
                // toolbar are enabled again, undoing animateCubeToPreview.
                cameraControlButton.setVisibility(View.GONE);
                cvLine.setEnabled(true);
                toolbar.setEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The preview view is removed only after the close animation ends, so it stays
                // visible while the cube turns back.
                CameraPreview_old preview_old = CameraHelper.getInstance().getCameraPreview();
                if (preview_old != null) {
                    cameraPreviewContainer.removeView(preview_old);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void onStop() {
        // EventBus is unregistered first, then any running recording is stopped with its file
        // deleted, and the camera is released before the presenter's onStop.
        EventBus.getDefault().unregister(this);
        stopRecord();
        closePreview();
        presenter.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // On coming back, the recorder and any preview are released again, so the screen opens in
        // its closed state.
        releaseMediaRecorder();
        closePreview();
    }

    /**
     * 打开拍摄控制栏的动画
     *
     * @param listener 动画监听器
     */
    private void openTakeVideoController(Animator.AnimatorListener listener) {
        // Slides the choose-video card left and the take-camera card right by their own widths: a
        // 300 px card moves from 0 to −300 and from 0 to +300 over 400 ms.
        if (llControllerLayout.getVisibility() != View.VISIBLE) {
            llControllerLayout.setVisibility(View.VISIBLE);
        }
        rlTakeVideoLayout.setVisibility(View.VISIBLE);
        final int leftWidth = cvChooseVideo.getWidth();
        final int rightWidth = cvTakeCamera.getWidth();
        Logger.d("openTakeVideoController leftWidth " + leftWidth + " rightWidth " + rightWidth);
        final ObjectAnimator leftAnimator = ObjectAnimator.ofFloat(cvChooseVideo, "translationX", 0, -leftWidth);
        final ObjectAnimator rightAnimator = ObjectAnimator.ofFloat(cvTakeCamera, "translationX", 0, rightWidth);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(leftAnimator).with(rightAnimator);
        animatorSet.setDuration(400L);
        // Both animators run together for the same duration, so a listener on the left one alone
        // marks the start and end of the whole set.
        leftAnimator.addListener(listener);
        animatorSet.start();
    }

    private void closeTakeVideoController(Animator.AnimatorListener listener) {
        // Reverses openTakeVideoController: the cards return from their offsets to translationX 0,
        // with the same 400 ms duration.
        if (llControllerLayout.getVisibility() != View.VISIBLE) {
            llControllerLayout.setVisibility(View.VISIBLE);
        }
        rlTakeVideoLayout.setVisibility(View.VISIBLE);
        final int leftWidth = cvChooseVideo.getWidth();
        final int rightWidth = cvTakeCamera.getWidth();
        Logger.d("closeTakeVideoController leftWidth " + leftWidth + " rightWidth " + rightWidth);
        final ObjectAnimator leftAnimator = ObjectAnimator.ofFloat(cvChooseVideo, "translationX", -leftWidth, 0);
        final ObjectAnimator rightAnimator = ObjectAnimator.ofFloat(cvTakeCamera, "translationX", rightWidth, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(leftAnimator).with(rightAnimator);
        animatorSet.setDuration(400L);
        // closePreview passes null, so the listener is only added when a caller supplies one.
        if (listener != null) {
            leftAnimator.addListener(listener);
        }
        animatorSet.start();
    }

    private void updateLineCenter(final View line) {
        line.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = line.getBottom() - line.getTop();
                        int halfHeight = height / 2;
                        int bottom = line.getBottom();
                        // With top 400 and bottom 480, half is 40, so the centre is 440.
                        lineCenterY = bottom - halfHeight;
                        // For backward compatibility
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself after its first call, so lineCenterY
                            // holds the centre from the first layout pass only.
                            line.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            line.getViewTreeObserver().addOnGlobalLayoutListener(null);
                        }
                    }
                });
    }

    private void chooseVideo() {
        releaseMediaRecorder();
        closePreview();
        // 列举设备上的视频
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Request code 101 is handled in onActivityResult together with the system camera
            // result; if no app can handle the chooser, the exception leads to the file-manager
            // toast.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), 101);
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.please_install_filemanager), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            //android文件管理器选择的uri视频 直接可打开播放
            case 101:
            case REQUEST_SYSTEM_CAMERA:
                // Many camera apps return no data and only write the file given in EXTRA_OUTPUT.
                final Intent data = requestCode == REQUEST_SYSTEM_CAMERA && outputFile != null
                        && (resultData == null || resultData.getData() == null)
                        ? new Intent().setData(Uri.fromFile(outputFile)) : resultData;
                // A system camera result with no data URI is replaced by outputFile's URI, so
                // RESULT_OK alone is enough; a picker result without data is dropped.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Handling is posted to getHandler() rather than run inside onActivityResult.
                    getHandler().post(() -> handleChosenVideo(data));
                }
                break;
            case REQUEST_APP_SETTINGS:
                // On return from the app's settings page, the storage and camera permissions are
                // checked and requested again.
                requestMultiplePermissions();
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void handleChosenVideo(Intent resultData) {
        Logger.d("onActivityResult choose video url=" + resultData.getData());
        // An empty path means the URI could not be resolved to a file, which leads to the file
        // error message.
        String path = FileUtils.getPathFromUri(this, resultData.getData());
        if (!TextUtils.isEmpty(path)) {
            // The file is scanned so the media store knows about it before it is opened.
            FileUtils.scanFile(this, path);
            if (hasStoragePermission()) {
                openVideoChooser(path);
            } else {
                // Remembered, so that the granted permission opens this video.
                videoPath = path;
                // The storage result branch calls openVideoChooser(null), which falls back to the
                // path stored here.
                requestStoragePermission(REQUEST_STORAGE_OPEN_VIDEO_PERMISSIONS);
            }
        } else {
            showMessage(getString(R.string.file_exception));
        }
    }

    /**
     * Keeps the last chosen or recorded path across a permission request; openVideoChooser(null)
     * reads it.
     */
    private String videoPath = null;

    /**
     * 开启videoChooser
     *
     * @param path 视频路径
     */
    private void openVideoChooser(String path) {
        // A null or empty argument keeps the stored videoPath, which is how the permission result
        // resumes opening the video.
        if (!TextUtils.isEmpty(path)) {
            videoPath = path;
        }
        if (TextUtils.isEmpty(videoPath)) {
            // With no path to open, the dialog leading to the app settings is shown instead.
            showStoragePermissionSettingsDialog();
            return;
        }
        Logger.d("File Path: " + videoPath);
        Intent intent = new Intent(this, VideoChooserActivity.class);
        // The receiving activity has to read the path under "VideoPath" inside the "VideoInfo"
        // bundle.
        Bundle info = new Bundle();
        info.putString("VideoPath", videoPath);
        intent.putExtra("VideoInfo", info);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @BindView(R.id.cubeLayout)
    CubeLayout cubeLayout;
    @BindView(R.id.cv_take_camera)
    ConstraintLayout cvTakeCamera;
    @BindView(R.id.rl_top_layout)
    ConstraintLayout rlTopLayout;
    @BindView(R.id.cv_choose_video)
    ConstraintLayout cvChooseVideo;
    @BindView(R.id.card_view_top)
    CardView cardViewTop;
    @BindView(R.id.line)
    CardView cvLine;
    @BindView(R.id.parent_layout)
    CoordinatorLayout clParentActivityContent;

    /**
     * Stays 0 until the line's first layout; openAchievementBox treats 0 or below as not yet
     * measured.
     */
    private int lineCenterY = 0;

    /**
     * android 6.0及以上版本 需要动态权限
     */
    private void requestMultiplePermissions() {
        // Only permissions that are still missing go into the request; when both are granted,
        // nothing is requested.
        int hasStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasCameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> permissions = new ArrayList<>();
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        Logger.e("requestMultiplePermissions " + permissions.toString());
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_MULTIPLE_PERMISSIONS);
        }
    }

    private void requestStoragePermission(int requestCode) {
        int hasStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<>();
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Logger.e("requestStoragePermission " + permissions.toString());
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), requestCode);
        }
    }

    /**
     * Each request code is distinct so onRequestPermissionsResult can resume the action that
     * asked: 106 opens a video, 107 the achievement box, 108 the picker.
     */
    private static final int REQUEST_STORAGE_OPEN_VIDEO_PERMISSIONS = 106;
    private static final int REQUEST_STORAGE_CHOOSE_VIDEO_PERMISSIONS = 108;
    private static final int REQUEST_STORAGE_ACHIEVEMENT_PERMISSIONS = 107;
    private static final int REQUEST_MULTIPLE_PERMISSIONS = 103;
    private static final int REQUEST_CAMERA_PERMISSION = 105;
    private static final int REQUEST_RECORD_AUDIO_PERMISSIONS = 109;
    private static final int REQUEST_APP_SETTINGS = 104;
    private static final int REQUEST_SYSTEM_CAMERA = 102;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The three storage branches share checkPermissionResults, which shows the denial dialogs
        // itself and returns false only when storage was refused.
        if (requestCode == REQUEST_STORAGE_OPEN_VIDEO_PERMISSIONS) {
            if (checkPermissionResults(permissions, grantResults)) {
                openVideoChooser(null);
            }
        } else if (requestCode == REQUEST_STORAGE_ACHIEVEMENT_PERMISSIONS) {
            if (checkPermissionResults(permissions, grantResults)) {
                openAchievementBox();
            }
        } else if (requestCode == REQUEST_STORAGE_CHOOSE_VIDEO_PERMISSIONS) {
            if (checkPermissionResults(permissions, grantResults)) {
                chooseVideo();
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only the first result is checked, which is CAMERA in the request from onViewClicked;
            // the RECORD_AUDIO result in the second slot is not examined here.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // We should provide user with an explanation about why the permission is necessary.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // Request the permission again.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION);
                } else {
                    // 用户选择不再询问
                    cvTakeCamera.setClickable(true);
                    // Reached when the user chose not to be asked again, so the dialog only
                    // explains and does not request.
                    showCameraPermissionDialog();
                }
            } else if (hasCameraPermission()) {
                // Camera permission has been granted, preview can be displayed
                openCamera();
            } else {
                // Neither a denial nor a grant, for example an empty result from an interrupted
                // request, so the card is simply made clickable again.
                cvTakeCamera.setClickable(true);
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO_PERMISSIONS) {
            // Only a denial is handled here; a grant does nothing until the next long press on the
            // record button.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_RECORD_AUDIO_PERMISSIONS);
                } else {
                    showRecordPermissionDialog();
                }
            }
        }
    }

    private void showRecordPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.record_permission_missing)
                .setPositiveButton(R.string.request_permission_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Reports denial only when the first permission is WRITE_EXTERNAL_STORAGE and it was refused;
     * an empty result or a different first permission returns true.
     */
    private boolean checkPermissionResults(String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            handleStoragePermissionDenied();
            return false;
        }
        return true;
    }

    private void handleStoragePermissionDenied() {
        // shouldShowRequestPermissionRationale is true after an earlier plain denial, which leads
        // to the rationale dialog; it is false once the user chose not to be asked again, which
        // leads to the settings dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //If the user previously denied this permission then show a message explaining why this
            // permission is needed
            showStoragePermissionRationale();
        } else {
            showStoragePermissionSettingsDialog();
        }
    }

    private void showCameraPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.camera_permission_missing)
                .setPositiveButton(R.string.request_permission_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    private void showStoragePermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.request_storage_permission);
        builder.setMessage(R.string.request_permission_tip);
        builder.setNegativeButton(R.string.request_permission_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // LENGTH_INDEFINITE keeps the Snackbar up until its action is tapped, which
                // dismisses it, as the click handler itself does nothing.
                Snackbar.make(clParentActivityContent, R.string.miss_storage_permission,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.miss_permission_know, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
            }
        });
        builder.setPositiveButton(R.string.request_permission_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // request the permission.
                ActivityCompat.requestPermissions(HomeActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_MULTIPLE_PERMISSIONS);
            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Display instruction dialog before allowing user to launch Settings
     * and trigger required permissions.
     */
    private void showStoragePermissionSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.request_storage_permission);
        builder.setMessage(R.string.request_permission_explanation);
        builder.setNegativeButton(R.string.request_permission_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Snackbar.make(clParentActivityContent, R.string.miss_storage_permission,
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.miss_permission_know, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                                .show();
                    }
                });
        builder.setPositiveButton(R.string.request_permission_setting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the app's details page; returning from it re-runs the permission
                        // request through REQUEST_APP_SETTINGS.
                        startAppSettings();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    // 跳转应用程序详情界面
    private void startAppSettings() {
        try {
            // A package: URI with this app's name points the settings page at this app; if no
            // activity handles it, the exception is only logged.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_APP_SETTINGS);
        } catch (Exception e) {
            Logger.e("startAppSettings " + e.toString());
        }
    }

    /**
     * Links the camera preview's surface lifecycle to the control cards, and on destruction to
     * releasing the camera and recorder.
     */
    CameraPreviewListener previewListener = new CameraPreviewListener() {

        @Override
        public void onPreviewCreated() {
            Logger.d("OnCameraPreviewListener onCreated");
            // As the cards slide out, the record button appears, and the controller layout is
            // hidden once the slide ends.
            openTakeVideoController(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    cameraControlButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    llControllerLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        @Override
        public void onPreviewChanged(int format, int height) {
            Logger.d("OnCameraPreviewListener onChanged");
        }

        @Override
        public void onPreviewDestroyed() {
            Logger.d("OnCameraPreviewListener onDestroyed");
            // When the surface goes away, the controller layout is shown as the cards slide back,
            // then the camera and recorder are released.
            closeTakeVideoController(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    llControllerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            CameraHelper.getInstance().releaseCamera();
            releaseMediaRecorder();
        }
    };

    // 用于显示录制控制的进度
    class RecordHandler extends Handler {

        // 持有activity的弱引用
        WeakReference<Activity> activityRef;

        /**
         * The activity is held weakly, but handleMessage reads this class's fields directly
         * through the enclosing instance.
         */
        RecordHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference stops handling, and with it the chain of ticks.
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            Logger.e("RecordHandler Progress" + " " + recordProgress);
            if (msg.what == 0) {
                // The progress is drawn before the counter increases, so the first tick after
                // startRecording shows 0.
                cameraControlButton.setProgress(recordProgress);
                if (recording) {
                    recordProgress++;
                    // 每隔100ms cameraControlButton增加单位长度
                    // Each tick reposts itself only while recording is true, so clearing the flag
                    // ends the chain after one last setProgress. With setMaxProgress(100) at 100
                    // ms per tick, the bar fills after 100 ticks, about 10 s.
                    this.sendMessageDelayed(this.obtainMessage(0), 100);
                }
            }
        }
    }


    /**
     * 控制录制进度显示的Handler
     */
    RecordHandler recordHandler = new RecordHandler(this);
    /**
     * mediaRecorder 录制视频类实例化
     */
    private MediaRecorder mediaRecorder;
    /**
     * 标识是否正在录制
     */
    private boolean recording = false;
    /**
     * 录制保存文件
     */
    private File outputFile = null;
    // 录制进度
    static int recordProgress = 0;
    private boolean stopPending = false;

    /**
     * 预览状态下录制按钮的触摸监听：移出按钮取消录制，抬起时结束录制
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events from the record button drive cancel and finish; events from the preview
            // container are consumed.
            if (v == cameraControlButton) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        Logger.d("CameraControlButton MotionEvent.ACTION_MOVE");
                        if (recording) {
                            // Raw coordinates are screen-relative, so the button's rectangle has
                            // to be in screen coordinates for contains to match.
                            float x = event.getRawX();
                            float y = event.getRawY();
                            // Sliding the finger off the button cancels: stopRecord deletes the
                            // partial file.
                            if (!DisplayUtils.getViewRect(cameraControlButton).contains(x, y)) {
                                stopRecord();
                                showCancelRecordingNotice();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Logger.d("CameraControlButton MotionEvent.ACTION_UP");
                        if (recording) {
                            // 25 ticks at 100 ms is about 2.5 s; a release before that discards
                            // the recording, and a later one saves it.
                            if (recordProgress < 25) {
                                showMessage(getString(R.string.time_short));
                                stopRecord();
                            } else {
                                completeRecord();
                            }
                        }
                        break;
                }
            } else if (v == cameraPreviewContainer) {
                // Returning true consumes the touch, so the container does not pass it on.
                return true;
            }
            // Returning false leaves the button's own click and long-click handling working.
            return false;
        }
    };

    private void showCancelRecordingNotice() {
        showMessage(getString(R.string.cancel_recording));
    }

    /**
     * 结束录制并保存，随后打开视频编辑
     */
    private void completeRecord() {
        // Without a running recording nothing happens, so a second end signal after the first is
        // ignored.
        if (mediaRecorder != null && recording) {
            try {
                mediaRecorder.stop();
                // The camera is locked again after stop so the app regains it from the recorder.
                CameraHelper.getInstance().openCamera(0).lock();
            } catch (Exception e) {
                // stop() throws a RuntimeException when no valid data was recorded, such as a stop
                // right after start; the finally block still releases the recorder.
                Logger.e("completeRecord Recorder RuntimeException: stop() is called immediately after start()");
            } finally {
                // 录制结束一定要使recording=false
                releaseMediaRecorder();
            }
            // Only a file that exists is scanned into the media store.
            if (outputFile != null && outputFile.exists()) {
                Logger.d("completeRecord save: " + outputFile.getAbsolutePath());
                FileUtils.scanFile(this, outputFile.getAbsolutePath());
            }
            showMessage(getString(R.string.complete_recording));
            closeCameraPreview();
            // The recorded file's path goes to the video chooser, like a picked video.
            openVideoChooser(outputFile.getAbsolutePath());
        }
    }

    private void stopRecord() {
        // Same teardown as completeRecord, but the output file is deleted instead of saved.
        if (mediaRecorder != null && recording) {
            try {
                mediaRecorder.stop();
                CameraHelper.getInstance().openCamera(0).lock();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("stopRecord Recorder RuntimeException: stop() is called immediately after start()");
            } finally {
                releaseMediaRecorder();
            }
            if (outputFile != null && outputFile.exists()) {
                Logger.d("stopRecord delete: " + outputFile.getAbsolutePath());
                outputFile.delete();
            }
            Logger.d("录制结束，取消保存");
        }
    }

    /**
     * 确保每次能重新加载使用MediaRecorder
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // Listeners and the preview surface are cleared, and the recorder is reset before
            // release, after which the field is nulled so prepareMediaRecorder builds a new one.
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaRecorder.reset();
            // release the recorder object
            mediaRecorder.release();
            mediaRecorder = null;
            Logger.d("releaseMediaRecorder");
        }
        // The flags, the counter and the pending ticks are cleared even without a recorder, so any
        // running tick chain stops here.
        recording = false;
        recordProgress = 0;
        cameraControlButton.resetProgress();
        recordHandler.removeMessages(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    /**
     * ll_controller_layout is wired here but falls to the default branch.
     */
    @OnClick({R.id.cv_choose_video, R.id.cv_take_camera, R.id.line, R.id.ll_controller_layout})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cv_choose_video:
                // While an FFmpeg job runs, picking another video is refused and the bottom sheet
                // is expanded to show the job's progress.
                if (FFmpegRunner.isRunning()) {
                    Logger.d("HomeActivity open VideoChooserActivity isFFmpegCommandRunning");
                    showMessage(getString(R.string.processing));
                    expandBottomSheet();
                    return;
                }
                if (hasStoragePermission()) {
                    chooseVideo();
                } else {
                    requestStoragePermission(REQUEST_STORAGE_CHOOSE_VIDEO_PERMISSIONS);
                }
                break;
            case R.id.cv_take_camera:
                // The card is disabled to block a second tap while the camera opens.
                // startSystemCamera, closeCameraPreview and a camera that is denied or fails to open
                // enable it again.
                cvTakeCamera.setClickable(false);
                // When camera permission is missing, audio permission is requested together with
                // it, since recording needs both.
                if (hasCameraPermission()) {
                    openCamera();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                            REQUEST_CAMERA_PERMISSION);
                }
                break;
            case R.id.line:
                // The achievement box opens only with storage permission; otherwise the request
                // resumes it under code 107.
                if (hasStoragePermission()) {
                    openAchievementBox();
                } else {
                    requestStoragePermission(REQUEST_STORAGE_ACHIEVEMENT_PERMISSIONS);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sticky delivery on the main thread means the latest event arrives right at registration in
     * onStart and can update views directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FFmpegEvent event) {
        Logger.d("HomeActivity onMessageEvent " + event.toString());
        int code = event.getCode();
        // A code of 100 or more marks the end of a job: an empty path resets the view, otherwise
        // the result is shown; below 100 the code is the progress, for example 40 with its status
        // text.
        if (code >= 100) {
            String path = event.getPath();
            if (TextUtils.isEmpty(path)) {
                notifyFFmpegEnd();
            } else {
                notifyFFmpegComplete(path, event.getType());
            }
        } else {
            updateFFmpegProgress(code, event.getProgressText());
        }
    }

    private void updateFFmpegProgress(int progress, String text) {
        updateProgress(progress);
        setProgressText(text);
    }

    private void updateProgress(int progress) {
        ffmpegProgressView.setProgress(progress);
    }

    private void setProgressText(String tip) {
        ffmpegProgressView.setStatusText(tip);
    }

    private void notifyFFmpegComplete(String path, String type) {
        Logger.d("notifyFFmpegExecuteComplete path=" + path + " type=" + type);
        ffmpegProgressView.showResult(path, type);
    }

    private void notifyFFmpegEnd() {
        Logger.d("notifyFFmpegExecuteEnd ");
        // reset
        ffmpegProgressView.reset();
    }

    /* FFmpegProgressView Callback*/
    @Override
    public void onCollapseRequest() {
        // The progress view asks for the sheet to collapse through this callback.
        collapseBottomSheet();
    }

    @Override
    public void onFFmpegFinished(String filePath, String type) {
        // The share screen is opened before the view is reset, so the path and type are passed on
        // first.
        openShareAchievement(filePath, type);
        ffmpegProgressView.reset();
    }

    private void collapseBottomSheet() {
        BottomSheetBehavior<ConstraintLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void expandBottomSheet() {
        BottomSheetBehavior<ConstraintLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    /**
     * 打开成功页
     *
     * @param filePath FFmpeg处理的文件保存路径
     */
    void openShareAchievement(String filePath, String type) {
        Logger.d("HomeActivity openSuccessActivity filePath=" + filePath + " type=" + type);
        // ShareAchievementActivity has to read the same "filePath" and "type" extras.
        Intent intent = new Intent(this, ShareAchievementActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
