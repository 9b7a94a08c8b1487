/*
 * Tests the trim screen that comes before reversing: playback and its control icon, timeline
 * thumbnails, and how OK chooses between handing on the original and cutting a real file with
 * FFmpeg. The helpers register the clip's duration with both the metadata retriever and the shadow
 * VideoView, because the two are separate sources. The cut path depends on the file type, on the
 * reported length and on device memory, which setUp sets to 4096 MB. The tests tell the paths
 * apart by the commands logged under the app tag, and they read the chosen file from the intent
 * that opens the reverse screen.
 */
package gdut.bsx.videoreverser.module.maker;

import static gdut.bsx.videoreverser.utils.TestSupport.videoIntent;
import static gdut.bsx.videoreverser.utils.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.utils.DisplayUtils;
import gdut.bsx.videoreverser.utils.TestSupport;
import gdut.bsx.videoreverser.view.VideoTimelineView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoChooserActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // 4096 MB is the default for every test. The long-video test lowers it to 2048 MB to reach
        // the low-memory path.
        setDeviceMemoryMb(4096);
    }

    private static void setDeviceMemoryMb(long megabytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns megabytes into bytes: 4096 << 20 = 4294967296. This needs the long
        // type.
        memory.totalMem = megabytes << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /**
     * Opens the trim screen on the clip, whose player and metadata say it lasts durationMs.
     */
    private static VideoChooserActivity open(File clip, int durationMs) {
        return openWithController(clip, durationMs).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can take the activity through
     * pause, stop and destroy itself.
     */
    private static ActivityController<VideoChooserActivity> openWithController(File clip, int durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ActivityController<VideoChooserActivity> controller = Robolectric.buildActivity(VideoChooserActivity.class,
                videoIntent(VideoChooserActivity.class, clip.getAbsolutePath())).setup();
        shadowOf((VideoView) controller.get().findViewById(R.id.av_videoView)).setDuration(durationMs);
        return controller;
    }

    private static void click(VideoChooserActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the test checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dragRightHandleTo(VideoChooserActivity activity, float fraction) {
        VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
        int padding = DisplayUtils.dp2px(activity, 16);
        // The track is the width minus 16dp padding on each side. The right handle starts at its
        // end, padding + track, and is dragged to padding + track * fraction. For example, 0.5 on
        // a 4-second clip keeps 0 to 2 seconds.
        int track = timeline.getMeasuredWidth() - 2 * padding;
        float y = timeline.getMeasuredHeight() / 2f;
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, padding + track, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, padding + track * fraction, y, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, padding + track * fraction, y, 0));
        // Checks that the drag landed within 0.01 of the wanted fraction, so later time checks
        // rest on a known range.
        assertEquals(fraction, timeline.getRightProgress(), 0.01);
    }

    /**
     * Waits for the reverse screen to be opened, and gives the path it is handed.
     */
    private static String reversePath(VideoChooserActivity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReverseVideoActivity.class.getName(), next.getComponent().getClassName());
        // The path travels inside a "VideoInfo" bundle under "VideoPath", not as a plain extra.
        return next.getBundleExtra("VideoInfo").getString("VideoPath");
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoReverser")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the resource id the drawable was built from, so the icon can be compared with R.mipmap
     * ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheClipAndTheIconFollowsPauseResumeAndReplay() throws Exception {
        VideoChooserActivity activity = open(TestSupport.makeClip(folder.newFile("clip.mp4"), 2), 2000);
        VideoView video = activity.findViewById(R.id.av_videoView);
        ImageView controller = activity.findViewById(R.id.iv_media_controller);
        // Playback starts as soon as the screen opens, with the pause icon showing.
        assertTrue(video.isPlaying());
        assertEquals(R.mipmap.pause, icon(controller));

        // The first tap leaves playback running, and only the second tap pauses it and shows the
        // play icon.
        click(activity, R.id.iv_media_controller);
        assertTrue(video.isPlaying());
        click(activity, R.id.iv_media_controller);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertEquals(R.mipmap.play, icon(controller));

        click(activity, R.id.iv_media_controller);
        assertTrue(video.isPlaying());

        // The shadow player never reaches the end by itself, so the completion callback is called
        // directly to bring up the replay icon.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(R.mipmap.replay, icon(controller));
    }

    @Test
    public void leavingWhilePlayingStopsThePolling() throws Exception {
        ActivityController<VideoChooserActivity> controller =
                openWithController(TestSupport.makeClip(folder.newFile("clip.mp4"), 2), 2000);
        VideoChooserActivity activity = controller.get();
        // Three taps (keep, pause, resume) leave the clip playing, with the progress poll
        // scheduled on the activity's private handler, which is read by reflection.
        click(activity, R.id.iv_media_controller);
        click(activity, R.id.iv_media_controller);
        click(activity, R.id.iv_media_controller);
        Field field = VideoChooserActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        assertTrue(handler.hasCallbacks(activity.progressRunnable));

        click(activity, R.id.iv_cancel);
        controller.pause().stop().destroy();
        // Cancelling and the full teardown must remove the pending poll, or it would keep running
        // after the screen is gone.
        assertFalse(handler.hasCallbacks(activity.progressRunnable));
    }

    @Test
    public void withoutAVideoItSaysSoAndCloses() {
        VideoChooserActivity activity = Robolectric.buildActivity(VideoChooserActivity.class).setup().get();

        assertEquals(activity.getString(R.string.video_is_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timelineTakesItsThumbnailsAcrossTheWholeClip() throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), 1);
        // The file lasts 1 second but is reported as 4000 ms, so thumbnails must follow the
        // reported duration.
        VideoChooserActivity activity = open(clip, 4000);
        VideoTimelineView timeline = activity.findViewById(R.id.video_timeline);
        // Slot count is (width - 16dp) / frame height. Slots run from 0 to count, giving count + 1
        // frames. Each slot's time is 4000 / count * slot ms, times 1000 for microseconds. With
        // count 10, slot 3 is at 1,200,000 µs.
        int count = (timeline.getMeasuredWidth() - DisplayUtils.dp2px(activity, 16))
                / activity.getResources().getDimensionPixelOffset(R.dimen.frame_height_timeline);
        // The retriever gives a frame only at the microsecond times of the count + 1 slots.
        for (int slot = 0; slot <= count; slot++) {
            ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 4000L / count * slot * 1000,
                    Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        }
        Field field = VideoTimelineView.class.getDeclaredField("frames");
        field.setAccessible(true);
        List<Bitmap> frames = (List<Bitmap>) field.get(timeline);

        // Drawing starts the thumbnail load. The list is then filled off the test thread, hence
        // the wait.
        timeline.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        waitUntil(() -> frames.size() == count + 1);

        // No null frame means every slot asked for one of the registered times.
        assertFalse(frames.contains(null));
    }

    @Test
    public void okOnAShorterRangeCutsARealFileAndOpensTheReverseScreen() throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), 4);
        VideoChooserActivity activity = open(clip, 4000);
        // Half of a 4-second clip keeps 0 to 2 seconds, which the logged cut shows as "-ss 0.0 -t
        // 2.0".
        dragRightHandleTo(activity, 0.5f);

        click(activity, R.id.iv_ok);

        File cut = new File(reversePath(activity));
        assertNotEquals(clip, cut);
        assertTrue(cut.length() > 0 && cut.length() < clip.length());
        assertTrue(logged("Command：-y -i " + clip.getAbsolutePath() + " -ss 0.0 -t 2.0"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okOnTheFullRangeHandsOnTheOriginal() throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), 2);
        VideoChooserActivity activity = open(clip, 2000);

        click(activity, R.id.iv_ok);

        // When the whole range is kept, no cut runs and the original path is passed on as it is.
        assertEquals(clip.getAbsolutePath(), reversePath(activity));
    }

    @Test
    public void okRefusesOneSecondOrLessAndAMissingFileAndCancelCloses() throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), 4);
        VideoChooserActivity activity = open(clip, 4000);
        // A quarter of 4 seconds is 1 second, which OK refuses as too short, leaving the button
        // enabled.
        dragRightHandleTo(activity, 0.25f);

        click(activity, R.id.iv_ok);
        assertEquals(activity.getString(R.string.intercept_time_short), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.iv_ok).isEnabled());

        // With the file gone, OK reports a file error instead of cutting, and nothing is started.
        assertTrue(clip.delete());
        click(activity, R.id.iv_ok);
        assertEquals(activity.getString(R.string.file_exception), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.iv_ok).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.iv_cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedCutSaysSoAndLetsTheUserTryAgain() throws Exception {
        // Not a video: the seek-first cut, the conversion and the keyframe pass all fail.
        String[][] cases = {{"broken.mp4", "4000"}, {"broken.mkv", "4000"}, {"long.mp4", "60000"}};
        for (String[] each : cases) {
            File file = folder.newFile(each[0]);
            // 1024 zero bytes are not a video. The .mkv case goes through conversion, and the
            // 60-second case through the long-video path.
            Files.write(file.toPath(), new byte[1024]);
            VideoChooserActivity activity = open(file, Integer.parseInt(each[1]));
            dragRightHandleTo(activity, 0.5f);
            View ok = activity.findViewById(R.id.iv_ok);

            click(activity, R.id.iv_ok);
            // OK is enabled again once the failed job has ended, which is when the toast and the
            // dialogs can be checked.
            waitUntil(ok::isEnabled);

            assertEquals(each[0], activity.getString(R.string.file_exception), ShadowToast.getTextOfLatestToast());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(each[0], dialog.isShowing());
            }
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void notMp4IsConvertedWhileCuttingWithProgressInTheDialog() throws Exception {
        // Large enough that converting outlasts FFmpegRunner's 1500 ms between progress reports.
        File clip = TestSupport.makeClip(folder.newFile("clip.mkv"), 10, "1920x1080", "-c:v", "mpeg4", "-q:v", "10", "-c:a", "aac");
        VideoChooserActivity activity = open(clip, 10000);
        // 0.9 of 10 seconds keeps 9 seconds, so a long conversion runs and reports progress.
        dragRightHandleTo(activity, 0.9f);

        click(activity, R.id.iv_ok);

        String cut = reversePath(activity);
        assertTrue(cut.endsWith(".mp4") && new File(cut).length() > 0);
        assertTrue(logged("executeClipAndConvertVideo"));
        // The progress bar is the first child of the dialog's content layout. A value above 0
        // shows that a progress report reached it.
        ViewGroup dialog = (ViewGroup) ((ViewGroup) activity.progressDialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((ProgressBar) dialog.getChildAt(0)).getProgress() > 0);
    }

    @Test
    public void longVideoIsCutFromAddedKeyframesOrSeekedFirstOnALowMemoryDevice() throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), 2);
        // The file lasts 2 seconds but is reported as 60 seconds, which selects the long-video
        // path. Half of it is "-t 30.0".
        VideoChooserActivity activity = open(clip, 60_000);
        dragRightHandleTo(activity, 0.5f);

        click(activity, R.id.iv_ok);
        reversePath(activity);
        assertTrue(logged("executeAddKeyFrameAndFastCutVideo"));
        // At 4096 MB the keyframe pass writes a copy into the cache directory, and the fast cut
        // reads from that copy.
        assertTrue(logged("Command：-y -ss 0.0 -t 30.0 -i " + activity.getCacheDir()));

        setDeviceMemoryMb(2048);
        activity = open(clip, 60_000);
        dragRightHandleTo(activity, 0.5f);
        click(activity, R.id.iv_ok);
        reversePath(activity);
        // At 2048 MB the cut seeks first on the original file, with no keyframe copy.
        assertTrue(logged("Command：-y -ss 0.0 -t 30.0 -i " + clip.getAbsolutePath()));
    }
}
