/*
 * Wraps one shared FFmpeg library instance. It turns its text progress output into elapsed
 * milliseconds and passes each stage to an ExecuteCallback. loadBinary creates the instance and
 * must run before execute, which uses the static field directly. Progress lines are throttled to
 * one report every 1.5 seconds, and each report is the elapsed time parsed from the
 * "time=hh:mm:ss.frac" token. A second command while one is running becomes an onFailure call
 * instead of an exception.
 */
package gdut.bsx.videoreverser.utils;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import gdut.bsx.videoreverser.CoreApp;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 使用单例，在有需要时才创建，并且保证对象的唯一性；
 * 使用 synchronized 保证创建FFmpeg对象的同步。
 **/

public class FFmpegRunner {

    private static FFmpeg ffmpegInstance = null;
    /**
     * Groups one to three are two-digit hours, minutes and seconds, and group four is the
     * fractional digits. The dot is unescaped, so any one character is accepted there.
     */
    static Pattern timePattern = Pattern.compile("time=(\\d{2}):(\\d{2}):(\\d{2}).(\\d+)",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    /**
     * load the FFmpeg binary
     */
    public static void loadBinary() {
        // Only the lazy creation is locked; the loadBinary call below runs outside the lock and
        // happens on every call. A failed load is only logged.
        synchronized (FFmpegRunner.class) {
            if (ffmpegInstance == null) {
                ffmpegInstance = FFmpeg.getInstance(CoreApp.getContext());
            }
        }
        try {
            ffmpegInstance.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Logger.e("loadFFMpegBinary onFailure");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
            Logger.e("loadFFMpegBinary FFmpegNotSupportedException");
        }
    }

    /**
     * execute an ffmpeg command
     */
    public static void execute(final String[] cmd, final ExecuteCallback callback) {
        try {
            ffmpegInstance.execute(cmd, new ExecuteBinaryResponseHandler() {
                long startTime;
                long lastProgressTime;

                @Override
                public void onFailure(String s) {
                    callback.onFailure(s);
                }

                @Override
                public void onSuccess(String s) {
                    callback.onSuccess();
                }

                @Override
                public void onProgress(String s) {
                    Logger.d("ffmpeg onProgress "+ s);
                    // lastProgressTime starts at 0, so the first line always passes. It is updated
                    // even when the line has no time token, so any handled line starts a new
                    // 1.5-second quiet period.
                    if(System.currentTimeMillis() - lastProgressTime < 1500){
                        return;
                    }
                    Matcher matcher = timePattern.matcher(s);
                    if (matcher.find()){
                        Logger.d("正则匹配: " + matcher.group());
                        // Hours, minutes and seconds become ms, and the fourth group's digits are
                        // a fraction of a second. For example, "time=01:02:03.45" gives 3600000 +
                        // 120000 + 3000 + 450 = 3723450.
                        int time = Integer.parseInt(matcher.group(1)) * 1000 * 60 * 60 +
                                Integer.parseInt(matcher.group(2)) * 1000 * 60 +
                                Integer.parseInt(matcher.group(3)) * 1000 +
                                Math.round(Float.parseFloat("0." + matcher.group(4)) * 1000);
                        Logger.d("time= " + time);
                        // Progress is the elapsed encoded position in milliseconds, passed as a
                        // decimal string.
                        callback.onProgress(String.valueOf(time));
                    }
                    lastProgressTime = System.currentTimeMillis();
                }

                @Override
                public void onStart() {
                    // startTime is kept only to log the run's duration in onFinish.
                    startTime = System.currentTimeMillis();
                    callback.onStart();
                }

                @Override
                public void onFinish() {
                    long endTime = System.currentTimeMillis();
                    Logger.d("Finished command : ffmpeg " + Arrays.asList(cmd).toString());
                    Logger.d("execute耗时: " + (endTime - startTime));
                    callback.onFinish();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The running command is untouched; only this caller is told to fail, with a fixed
            // message.
            callback.onFailure("FFmpeg command already running.");
        }
    }

    public static boolean isRunning() {
        // Reports false before loadBinary has ever created the instance.
        if (ffmpegInstance != null) {
            return ffmpegInstance.isFFmpegCommandRunning();
        }
        else return false;
    }

    /**
     * Receives the callbacks from execute; onProgress carries the millisecond string built from
     * the time token.
     */
    public interface ExecuteCallback {

        void onStart();

        void onProgress(String progress);

        void onSuccess();

        void onFailure(String message);

        void onFinish();
    }

}
