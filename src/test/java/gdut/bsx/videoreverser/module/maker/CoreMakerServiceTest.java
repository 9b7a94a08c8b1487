/*
 * Drives CoreMakerService with real FFmpeg command lines and reads the sticky FFmpegEvent it posts
 * on the default EventBus. Codes of 100 or more mark the end of a job: the path is set on success
 * and null on failure. Each test clears sticky events first, loads the binary, and then calls
 * processCommands directly on a service that Robolectric created. The tests also inspect the
 * shadow NotificationManager and the service's self-stop flag to see how a job ended.
 */
package gdut.bsx.videoreverser.module.maker;

import static gdut.bsx.videoreverser.utils.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import gdut.bsx.videoreverser.bean.FFmpegEvent;
import gdut.bsx.videoreverser.bean.OutputFileInfo;
import gdut.bsx.videoreverser.utils.FFmpegRunner;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreMakerServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CoreMakerService service;

    @Before
    public void setUp() {
        // Sticky events outlive a test on the default bus, so an end event from an earlier job
        // would make waitForEvent return at once.
        EventBus.getDefault().removeAllStickyEvents();
        // Loads the FFmpeg binary before any command is queued, so the jobs below have a binary to
        // run.
        FFmpegRunner.loadBinary();
        service = Robolectric.setupService(CoreMakerService.class);
    }

    /**
     * Polls until the sticky event matches the predicate, then reads it again. Progress events
     * replace one another, so only a matching event ends the wait.
     */
    private static FFmpegEvent waitForEvent(Predicate<FFmpegEvent> wanted) {
        waitUntil(() -> {
            FFmpegEvent event = EventBus.getDefault().getStickyEvent(FFmpegEvent.class);
            return event != null && wanted.test(event);
        });
        return EventBus.getDefault().getStickyEvent(FFmpegEvent.class);
    }

    @Test
    public void runsTheQueuedCommandsInTurnThenEndsWithTheResult() throws InterruptedException {
        File first = new File(folder.getRoot(), "first.mp4");
        File second = new File(folder.getRoot(), "second.mp4");

        // The second command reads the file that the first one writes, a 1-second 64x48 test
        // pattern. It can only succeed if the commands run in the order given, each after the
        // previous one has finished.
        service.processCommands(new String[]{
                "-y -f lavfi -i testsrc=duration=1:size=64x48 " + first,
                "-y -i " + first + " -vf reverse " + second},
                new OutputFileInfo(second.getPath(), 1000, "video"));
        FFmpegEvent end = waitForEvent(event -> event.getCode() >= 100);

        // The end event carries the path from OutputFileInfo, not the path from the last command
        // line.
        assertEquals(second.getPath(), end.getPath());
        assertTrue(first.length() > 0 && second.length() > 0);

        // A job started a second later keeps its own notification, and each one opens the file
        // that its title names.
        Thread.sleep(1000);
        File third = new File(folder.getRoot(), "third.mp4");
        // Without this the wait below would see the first job's end event and return before the
        // third job runs.
        EventBus.getDefault().removeAllStickyEvents();
        service.processCommands(new String[]{"-y -i " + second + " -vf reverse " + third},
                new OutputFileInfo(third.getPath(), 1000, "video"));
        waitForEvent(event -> event.getCode() >= 100);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        // One notification for each finished job. If the second job had reused the first one's id,
        // only one would remain.
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            // The saved intent's filePath extra must match the path that follows the fixed prefix
            // in the title.
            Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("处理完成 " + opened.getStringExtra("filePath"),
                    notification.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void noCommandsOrAnEmptyFirstOneEndAsAnError() {
        OutputFileInfo info = new OutputFileInfo(folder.getRoot() + "/out.mp4", 1000, "video");

        // An empty command array ends on the calling thread: the end event, code 100 with no path,
        // is already there without waiting.
        service.processCommands(new String[0], info);
        FFmpegEvent end = EventBus.getDefault().getStickyEvent(FFmpegEvent.class);
        assertEquals(100, end.getCode());
        assertNull(end.getPath());

        EventBus.getDefault().removeAllStickyEvents();
        // An empty first command ends the same way, with a null path.
        service.processCommands(new String[]{""}, info);
        assertNull(EventBus.getDefault().getStickyEvent(FFmpegEvent.class).getPath());
    }

    @Test
    public void failingCommandEndsTheJobAsAnErrorAndStopsTheService() {
        // The input file does not exist, so FFmpeg fails. The job must end with no path, post no
        // completion notification and stop the service.
        service.processCommands(new String[]{"-i " + folder.getRoot() + "/missing.mp4 " + folder.getRoot() + "/out.mp4"},
                new OutputFileInfo(folder.getRoot() + "/out.mp4", 1000, "video"));
        FFmpegEvent end = waitForEvent(event -> event.getCode() >= 100);

        assertNull(end.getPath());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
