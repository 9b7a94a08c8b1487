/*
 * Formats millisecond durations as minutes:seconds text and sorts the device and a video file by
 * size, reading total RAM from the activity service and file size from FileUtils. Every method is
 * static and keeps no state; the memory and file checks log the measured megabytes before
 * comparing them with a fixed threshold.
 */
package gdut.bsx.videoreverser.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import gdut.bsx.videoreverser.CoreApp;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 系统工具
 */
public class SystemUtils {
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long duration) {
        // Seconds are the total seconds minus the whole minutes: 125000 ms gives 2 minutes and 125
        // - 120 = 5, so "02:05"; minutes never wrap into hours, so 3700000 ms gives "61:40".
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    /**
     * 获取设备总内存（MB）
     */
    public static long getTotalMemoryMb(Context mContext){
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager mActivityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            mActivityManager.getMemoryInfo(memoryInfo);
            // Integer division truncates to whole MB, and -1 is returned when the activity service
            // is unavailable.
            return memoryInfo.totalMem / (1024 * 1024);
        } else {
            return -1;
        }
    }

    private static final long LOW_MEM_THRESHOLD_MB = 2468;

    /**
     * 判断设备是否是低内存设备
     */
    public static boolean isLowMemoryDevice(Context context) {
        // The application instance is queried, not the passed context, and a -1 result from
        // getTotalMemoryMb also counts as low memory.
        long memory = SystemUtils.getTotalMemoryMb(CoreApp.getInstance());
        Logger.d("DeviceMemory " + memory + " MB");
        if (memory < LOW_MEM_THRESHOLD_MB) {
            return true;
        } else {
            return false;
        }
    }

    private static final long LARGE_VIDEO_FILE_THRESHOLD_MB = 200;

    /**
     * 是否是大视频文件
     */
    public static boolean isLargeVideoFile(File videoFile) {
        if (videoFile == null || !videoFile.exists()) {
            return false;
        } else {
            // The size is integer-divided by 1024*1024 before comparing, so only a quotient of 201
            // or more counts as large.
            long fileSizeMb = FileUtils.getFileSize(videoFile) / (1024 * 1024);
            Logger.d("VideoFile " + fileSizeMb + " MB");
            if (fileSizeMb > LARGE_VIDEO_FILE_THRESHOLD_MB) {
                return true;
            } else {
                return false;
            }
        }
    }
}
