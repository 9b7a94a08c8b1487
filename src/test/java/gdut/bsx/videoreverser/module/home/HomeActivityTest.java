package gdut.bsx.videoreverser.module.home;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static gdut.bsx.videoreverser.utils.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.bean.FFmpegEvent;
import gdut.bsx.videoreverser.camera.CameraHelper;
import gdut.bsx.videoreverser.camera.CameraPreview_old;
import gdut.bsx.videoreverser.module.achievement.AchievementBoxActivity;
import gdut.bsx.videoreverser.module.maker.VideoChooserActivity;
import gdut.bsx.videoreverser.module.setting.AdsActivity;
import gdut.bsx.videoreverser.module.setting.SettingsActivity;
import gdut.bsx.videoreverser.module.share.ShareAchievementActivity;
import gdut.bsx.videoreverser.utils.FFmpegRunner;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.TestSupport;
import gdut.bsx.videoreverser.view.FFmpegProgressView;

import java.io.File;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        CameraHelper.getInstance().releaseCamera();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clicks and runs the main looper: ButterKnife takes no click until its posted re-enable runs.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idleFor(0);
    }

    /**
     * The next activity started for a result, past the permission requests.
     */
    private static Intent nextForResult(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return started == null ? null : started.intent;
    }

    private static BottomSheetBehavior<View> sheet(Activity activity) {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String chosenPath(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoChooserActivity.class.getName(), next.getComponent().getClassName());
        return next.getBundleExtra("VideoInfo").getString("VideoPath");
    }

    @Test
    public void launchShowsToolbarCardsAndCollapsedSheetAndAsksMissingPermissions() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();

        assertEquals(4, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        assertTrue(activity.findViewById(R.id.cv_choose_video).isShown());
        assertTrue(activity.findViewById(R.id.cv_take_camera).isShown());
        assertTrue(activity.findViewById(R.id.line).isShown());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(activity).getState());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(WRITE_EXTERNAL_STORAGE, CAMERA);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void chosenVideoUriOpensTrimScreenWithItsPath() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE, CAMERA);
        HomeActivity activity = launch();

        click(activity, R.id.cv_choose_video);
        Intent chooser = nextForResult(activity);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        File video = new File(FileUtils.getSaveDirectory(), "picked.mp4");
        assertTrue(video.createNewFile());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idleFor(0);
        assertEquals(video.getAbsolutePath(), chosenPath(activity));

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://elsewhere/video/1")));
        idleFor(0);
        assertEquals(string(R.string.file_exception), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void chooseAsksForStoragePermissionFirst() {
        grant(WRITE_EXTERNAL_STORAGE, CAMERA);
        HomeActivity activity = launch();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);

        activity.findViewById(R.id.cv_choose_video).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(nextForResult(activity));

        grant(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(Intent.ACTION_CHOOSER, nextForResult(activity).getAction());
        idleFor(0);
    }

    @Test
    public void chooseWhileFFmpegIsBusySaysSoAndExpandsTheSheet() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE, CAMERA);
        HomeActivity activity = launch();
        FFmpegRunner.loadBinary();
        boolean[] finished = {false};
        FFmpegRunner.execute(new String[]{"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "1", "-f", "null", "-"},
                new FFmpegRunner.ExecuteCallback() {
                    public void onStart() { }
                    public void onProgress(String progress) { }
                    public void onSuccess() { }
                    public void onFailure(String message) { }
                    public void onFinish() {
                        finished[0] = true;
                    }
                });

        click(activity, R.id.cv_choose_video);

        assertEquals(string(R.string.processing), ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity).getState());
        assertNull(nextForResult(activity));
        waitUntil(() -> finished[0]);
    }

    @Test
    public void systemCameraWritesToAProviderUriAndOpensTrimScreen() {
        HomeActivity activity = launch();

        // A denied camera leaves the card to be tapped again.
        click(activity, R.id.cv_take_camera);
        activity.onRequestPermissionsResult(105, new String[]{CAMERA, RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.findViewById(R.id.cv_take_camera).isClickable());
        assertNull(nextForResult(activity));

        grant(CAMERA);
        click(activity, R.id.cv_take_camera);
        Intent capture = nextForResult(activity);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        String path = new File(FileUtils.getSaveDirectory(), output.getLastPathSegment()).getAbsolutePath();

        // Many camera apps give no data back: the file they were given is the take. Storage,
        // granted only now, opens it.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idleFor(0);
        grant(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(106, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(path, chosenPath(activity));

        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(output));
        idleFor(0);
        assertEquals(path, chosenPath(activity));
    }

    /**
     * Switches the system camera off, takes the in-app camera up to a shown record button.
     */
    private HomeActivity openInAppCamera(String... permissions) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("switchUseSystemCamera", false).commit();
        grant(permissions);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
        HomeActivity activity = launch();

        click(activity, R.id.cv_take_camera);
        idleFor(1000);
        CameraPreview_old preview = CameraHelper.getInstance().getCameraPreview();
        assertSame(activity.findViewById(R.id.camera_preview_container), preview.getParent());
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idleFor(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ccb_take_video).getVisibility());
        return activity;
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        event.setLocation(rawX, rawY);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void inAppCameraRecordsWhileHeldAndKeepsATakeOfTwoAndAHalfSeconds() {
        HomeActivity activity = openInAppCamera(WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO);
        View button = activity.findViewById(R.id.ccb_take_video);

        button.performLongClick();
        assertEquals(string(R.string.start_recording), ShadowToast.getTextOfLatestToast());
        idleFor(2600);
        touch(button, MotionEvent.ACTION_UP, 1, 1);

        assertEquals(string(R.string.complete_recording), ShadowToast.getTextOfLatestToast());
        String path = chosenPath(activity);
        assertTrue(path, path.startsWith(FileUtils.getSaveDirectory()) && path.endsWith(".mp4"));
        assertEquals(View.GONE, activity.findViewById(R.id.camera_preview_container).getVisibility());
    }

    @Test
    public void inAppCameraDropsShortAndDraggedOffTakes() {
        HomeActivity activity = openInAppCamera(WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO);
        View button = activity.findViewById(R.id.ccb_take_video);

        button.performLongClick();
        idleFor(1000);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(string(R.string.time_short), ShadowToast.getTextOfLatestToast());

        button.performLongClick();
        idleFor(1000);
        touch(button, MotionEvent.ACTION_MOVE, -500, -500);
        assertEquals(string(R.string.cancel_recording), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A take whose preview goes away is over: releasing the button later keeps nothing.
        button.performLongClick();
        idleFor(2600);
        CameraPreview_old preview = CameraHelper.getInstance().getCameraPreview();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(preview.getHolder());
        }
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inAppCameraEndsTheTakeWhenTheRingIsFull() {
        HomeActivity activity = openInAppCamera(WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO);
        View button = activity.findViewById(R.id.ccb_take_video);

        button.performLongClick();
        // A tick each 100 ms: the hundredth fills the ring, and its next drawing ends the take.
        idleFor(10_000);
        button.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        assertTrue(chosenPath(activity).endsWith(".mp4"));
    }

    @Test
    public void inAppCameraAsksForAudioAndBackClosesThePreview() {
        HomeActivity activity = openInAppCamera(WRITE_EXTERNAL_STORAGE, CAMERA);

        activity.findViewById(R.id.ccb_take_video).performLongClick();
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.camera_preview_container).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stickyEventsShowProgressThenTheResultWhoseActionOpensTheShareScreen() {
        FFmpegEvent progress = new FFmpegEvent(42);
        progress.setTask("Task: 1/1");
        EventBus.getDefault().postSticky(progress);
        HomeActivity activity = launch();
        FFmpegProgressView view = activity.findViewById(R.id.ffmpegProgressView);
        ProgressBar bar = (ProgressBar) view.getChildAt(0);
        TextView text = (TextView) view.getChildAt(1);
        Button action = (Button) view.getChildAt(2);

        assertEquals(42, bar.getProgress());
        assertEquals("Task: 1/1", text.getText().toString());
        assertEquals(View.GONE, action.getVisibility());

        FFmpegEvent done = new FFmpegEvent(100);
        done.setFilePath("/output/VEditor_1_reverse.mp4");
        done.setType("video");
        EventBus.getDefault().postSticky(done);
        idleFor(0);
        assertEquals("VEditor_1_reverse.mp4", text.getText().toString());
        action.performClick();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareAchievementActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("/output/VEditor_1_reverse.mp4", share.getStringExtra("filePath"));
        assertEquals("video", share.getStringExtra("type"));
        assertEquals(View.GONE, action.getVisibility());
    }

    @Test
    public void errorEndResetsTheProgressAndCollapsesTheSheet() {
        HomeActivity activity = launch();
        EventBus.getDefault().postSticky(new FFmpegEvent(60));
        sheet(activity).setState(BottomSheetBehavior.STATE_EXPANDED);
        idleFor(1000);

        EventBus.getDefault().postSticky(new FFmpegEvent(100));
        idleFor(1000);

        FFmpegProgressView view = activity.findViewById(R.id.ffmpegProgressView);
        assertEquals(0, ((ProgressBar) view.getChildAt(0)).getProgress());
        assertEquals(string(R.string.progress_idle), ((TextView) view.getChildAt(1)).getText().toString());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(activity).getState());
    }

    @Test
    public void menuItemsAndTheLineOpenTheirScreensDialogAndIntent() {
        grant(WRITE_EXTERNAL_STORAGE, CAMERA);
        HomeActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.action_like, 0);
        assertEquals(AdsActivity.class.getName(), startedClass(activity));

        toolbar.getMenu().performIdentifierAction(R.id.action_star, 0);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=gdut.bsx.videoreverser", market.getDataString());

        toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        toolbar.getMenu().performIdentifierAction(R.id.action_setting, 0);
        assertEquals(SettingsActivity.class.getName(), startedClass(activity));

        click(activity, R.id.line);
        assertEquals(AchievementBoxActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void backHidesKeyboardThenCollapsesSheetThenAsksForASecondPress() {
        HomeActivity activity = launch();
        sheet(activity).setState(BottomSheetBehavior.STATE_EXPANDED);
        idleFor(1000);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        activity.onBackPressed();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity).getState());

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity.onBackPressed();
        idleFor(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(activity).getState());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertEquals(string(R.string.again_press_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
