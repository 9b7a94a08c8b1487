/*
 * Runs real ffmpeg commands through FFmpegRunner and records every callback in a Recorder. A clip
 * made by the machine's ffmpeg is played with -re, so a command lasts about as long as the clip.
 * waitUntil pumps the main looper until onFinish has arrived, and then the recorded start,
 * progress, success and failure are checked. loadBinary runs before every test, and the last test
 * shows that a second command is refused while one is running.
 */
package gdut.bsx.videoreverser.utils;

import static gdut.bsx.videoreverser.utils.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegRunnerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static class Recorder implements FFmpegRunner.ExecuteCallback {
        final List<Integer> progress = new ArrayList<>();
        boolean started;
        boolean succeeded;
        boolean finished;
        String failure;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onProgress(String value) {
            // Each progress value is parsed as an integer, so a progress string that is not a
            // number fails the test inside the callback.
            progress.add(Integer.parseInt(value));
        }

        @Override
        public void onSuccess() {
            succeeded = true;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    private String[] playInRealTime(File clip) {
        // -re reads the input at its own frame rate and "-f null -" throws the output away, so a
        // 3-second clip keeps the runner busy for about 3 seconds.
        return new String[]{"-re", "-i", clip.getAbsolutePath(), "-f", "null", "-"};
    }

    @Before
    public void setUp() {
        FFmpegRunner.loadBinary();
    }

    @Test
    public void runsCommandReportingProgressInMillisecondsAndSuccess() throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), 3);
        Recorder recorder = new Recorder();

        FFmpegRunner.execute(playInRealTime(clip), recorder);
        waitUntil(() -> recorder.finished);

        assertTrue(recorder.started);
        assertTrue(recorder.succeeded);
        assertNull(recorder.failure);
        assertFalse(recorder.progress.isEmpty());
        int last = recorder.progress.get(recorder.progress.size() - 1);
        // Progress is in milliseconds: for the 3-second clip the last report must fall between
        // 1000 and 3100, which leaves room for timing and the final frame.
        assertTrue("progress " + last, last >= 1000 && last <= 3100);
    }

    @Test
    public void failingCommandReportsFailure() {
        Recorder recorder = new Recorder();

        FFmpegRunner.execute(new String[]{"-i", folder.getRoot() + "/missing.mp4", "-f", "null", "-"}, recorder);
        waitUntil(() -> recorder.finished);

        assertFalse(recorder.succeeded);
        // The failure message carries ffmpeg's own error output, and that output names the missing
        // input file.
        assertTrue(recorder.failure, recorder.failure.contains("missing.mp4"));
    }

    @Test
    public void secondCommandWhileOneRunsIsRefused() throws Exception {
        File clip = TestSupport.makeClip(folder.newFile("clip.mp4"), 2);
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        FFmpegRunner.execute(playInRealTime(clip), first);
        assertTrue(FFmpegRunner.isRunning());
        // Sent while the first command is still playing, this command gets onFailure at once,
        // before execute returns, and never gets onStart.
        FFmpegRunner.execute(playInRealTime(clip), second);

        assertEquals("FFmpeg command already running.", second.failure);
        assertFalse(second.started);
        waitUntil(() -> first.finished);
        assertTrue(first.succeeded);
        // Once the first command's onFinish has been recorded, the runner no longer reports a
        // command as running.
        assertFalse(FFmpegRunner.isRunning());
        assertNotNull(first.progress);
    }
}
