package gdut.bsx.videoreverser.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Clips made by the machine's ffmpeg, and waiting on the main looper for work on other threads.
 */
public class TestSupport {

    /**
     * A clip whose picture fades in from black and whose tone rises, so that its ends differ.
     */
    public static File makeClip(File file, int seconds, String size, String... codecs) {
        List<String> args = new ArrayList<>(Arrays.asList("-y",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=30,fade=in:st=0:d=" + seconds,
                "-f", "lavfi", "-i", "aevalsrc=sin(2*PI*(200+100*t)*t):d=" + seconds,
                "-shortest", "-pix_fmt", "yuv420p", "-g", "10"));
        args.addAll(Arrays.asList(codecs));
        args.add(file.getAbsolutePath());
        ffmpeg(args.toArray(new String[0]));
        return file;
    }

    public static File makeClip(File file, int seconds) {
        return makeClip(file, seconds, "160x120");
    }

    /**
     * The mean brightness of the first frame, or with fromEnd of the last.
     */
    public static double frameBrightness(File clip, boolean fromEnd) {
        byte[] pixels = ffmpeg("-i", clip.getAbsolutePath(), "-vf", fromEnd ? "reverse" : "null",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
        long sum = 0;
        for (byte pixel : pixels) {
            sum += pixel & 0xff;
        }
        return (double) sum / pixels.length;
    }

    public static byte[] ffmpeg(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (process.waitFor() != 0) {
                throw new AssertionError("ffmpeg failed: " + command);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until done holds, for two minutes at most.
     */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * An intent for a screen that reads the "VideoInfo" Bundle's "VideoPath".
     */
    public static Intent videoIntent(Class<?> screen, String path) {
        Bundle info = new Bundle();
        info.putString("VideoPath", path);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("VideoInfo", info);
    }

    /**
     * FileProvider keeps the folders it found in a static cache, while each test has folders of
     * its own.
     */
    public static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void clearBitmapCache() {
        BitmapCache.getInstance().cache.evictAll();
    }
}
