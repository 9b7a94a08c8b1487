/*
 * Stand-in for the FFmpegAndroid library (com.github.hiteshsondhi88.libffmpeg), which no registry
 * here serves: it runs the machine's own ffmpeg program, found on the PATH, as a child process.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one ffmpeg command at a time. Each line the program writes goes to onProgress; exit code 0
 * gives onSuccess with the whole output, any other onFailure; onStart comes before and onFinish
 * after. All callbacks arrive on the main thread.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String binary = "ffmpeg";
    private volatile boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Finds the ffmpeg program on the PATH; where there is none, the handler's onFailure is called.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File program = new File(dir, "ffmpeg");
                if (program.canExecute()) {
                    binary = program.getAbsolutePath();
                    return;
                }
            }
        }
        handler.onFailure();
    }

    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException(
                    "FFmpeg command is already running, only one command runs at a time");
        }
        running = true;
        mainHandler.post(handler::onStart);
        List<String> command = new ArrayList<>();
        command.add(binary);
        command.addAll(Arrays.asList(cmd));
        new Thread(() -> run(command, handler), "ffmpeg").start();
    }

    private void run(List<String> command, ExecuteBinaryResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        int exitCode = -1;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // ffmpeg reads keys from its input: an ended input asks nothing of it.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            output.append(e).append('\n');
        }
        final boolean success = exitCode == 0;
        final String result = output.toString();
        mainHandler.post(() -> {
            running = false;
            if (success) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            handler.onFinish();
        });
    }

    public boolean isFFmpegCommandRunning() {
        return running;
    }
}
