/*
 * Runs the reverse flow end to end: a clip made by TestSupport is opened, Reverse is tapped, and
 * the bound CoreMakerService runs FFmpeg. The tests then check the sticky end event, the logged
 * command, the notification and the home screen. setUp binds the activity to a real service
 * instance, so the job runs on after the activity finishes and hands over to HomeActivity. Export
 * quality comes from the "settings" preferences, and the command the activity logs shows which
 * encoder options it chose.
 */
package gdut.bsx.videoreverser.module.maker;

import static gdut.bsx.videoreverser.utils.TestSupport.frameBrightness;
import static gdut.bsx.videoreverser.utils.TestSupport.videoIntent;
import static gdut.bsx.videoreverser.utils.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import android.widget.VideoView;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.bean.FFmpegEvent;
import gdut.bsx.videoreverser.module.home.HomeActivity;
import gdut.bsx.videoreverser.module.share.ShareAchievementActivity;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.TestSupport;
import gdut.bsx.videoreverser.view.FFmpegProgressView;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ReverseVideoActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears any end event left by an earlier test, so reverse() waits for this job's own end.
        EventBus.getDefault().removeAllStickyEvents();
        // Binding is the host's part: it hands over the binder of a service that Robolectric made.
        CoreMakerService service = Robolectric.setupService(CoreMakerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoreMakerService.class), service.onBind(null));
    }

    /**
     * Robolectric's retriever does not read the file, so the clip's duration is registered by hand
     * in milliseconds, for example 2 seconds as "2000".
     */
    private File clip(int seconds) throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), seconds);
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return clip;
    }

    /**
     * Taps Reverse and waits for the job's last event.
     */
    private static FFmpegEvent reverse(ReverseVideoActivity activity) {
        activity.findViewById(R.id.bt_reverse).performClick();
        // Tapping Reverse opens home and finishes this screen at once. The job keeps running in
        // the service, so the end event is awaited only after that hand-over.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        waitUntil(() -> {
            FFmpegEvent event = EventBus.getDefault().getStickyEvent(FFmpegEvent.class);
            return event != null && event.getCode() >= 100;
        });
        return EventBus.getDefault().getStickyEvent(FFmpegEvent.class);
    }

    /**
     * Returns the first matching log line under the app tag, or "" if there is none, so a
     * contains() check fails instead of throwing.
     */
    private static String loggedCommand() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoReverser")) {
            if (item.msg.startsWith("ReverseVideoActivity command")) {
                return item.msg;
            }
        }
        return "";
    }

    @Test
    public void trimmedClipIsReversedInTheServiceAndHomeShowsTheResult() throws Exception {
        File clip = clip(2);
        // Enters through the trim screen with the full range, so the chooser hands on the original
        // file. The reverse screen is then built from the exact intent that the chooser started.
        VideoChooserActivity chooser = Robolectric.buildActivity(VideoChooserActivity.class,
                videoIntent(VideoChooserActivity.class, clip.getAbsolutePath())).setup().get();
        // The shadow VideoView does not decode, so its duration is set to match the metadata.
        shadowOf((VideoView) chooser.findViewById(R.id.av_videoView)).setDuration(2000);
        chooser.findViewById(R.id.iv_ok).performClick();
        waitUntil(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        ReverseVideoActivity activity = Robolectric.buildActivity(ReverseVideoActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();

        FFmpegEvent end = reverse(activity);

        File output = new File(end.getPath());
        assertEquals("video", end.getType());
        // The output goes into the app's output directory, not next to the source clip.
        assertEquals(FileUtils.getOutputDir(), output.getParent());
        // With high quality off, as it is by default here, the command uses the superfast preset.
        assertTrue(loggedCommand().contains("-preset superfast"));
        // The picture fades in, so the reversed clip starts bright where the source ends.
        assertEquals(frameBrightness(clip, true), frameBrightness(output, false), 3);
        // A margin of 40 over the source's first frame rules out an output that was simply copied
        // without being reversed.
        assertTrue(frameBrightness(output, false) > frameBrightness(clip, false) + 40);

        List<Notification> notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last notification is the completed one. A progress maximum of 0 means it no longer
        // shows a progress bar.
        Notification done = notifications.get(notifications.size() - 1);
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The content intent can hold a stack of intents. The last one is on top, and it must open
        // the share screen on the output file.
        Intent[] opened = shadowOf(done.contentIntent).getSavedIntents();
        Intent share = opened[opened.length - 1];
        assertEquals(ShareAchievementActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(output.getAbsolutePath(), share.getStringExtra("filePath"));

        // A freshly built home screen shows the output file's name in the second child of its
        // progress view.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FFmpegProgressView progress = home.findViewById(R.id.ffmpegProgressView);
        assertEquals(output.getName(), ((TextView) progress.getChildAt(1)).getText().toString());
    }

    @Test
    public void highQualityExportKeepsMoreQuality() throws Exception {
        // commit() writes at once, so the setting is stored before the activity reads it during
        // setup.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("switchExportHighQuality", true).commit();
        ReverseVideoActivity activity = Robolectric.buildActivity(ReverseVideoActivity.class,
                videoIntent(ReverseVideoActivity.class, clip(1).getAbsolutePath())).setup().get();

        FFmpegEvent end = reverse(activity);

        assertTrue(new File(end.getPath()).length() > 0);
        // With high quality on, the command carries -crf 18. The logged command is passed as the
        // failure message, so a failure shows it.
        assertTrue(loggedCommand(), loggedCommand().contains("-crf 18"));
    }

    @Test
    public void noVideoSaysSoAndCloses() {
        // Started with no video extra, the screen shows a toast and finishes without building the
        // job.
        ReverseVideoActivity activity = Robolectric.buildActivity(ReverseVideoActivity.class).setup().get();

        assertEquals(activity.getString(R.string.video_is_empty),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
