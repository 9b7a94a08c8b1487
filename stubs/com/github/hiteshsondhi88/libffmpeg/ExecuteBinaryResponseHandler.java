/*
 * Stand-in for the FFmpegAndroid library (com.github.hiteshsondhi88.libffmpeg): told what a
 * running ffmpeg command does, on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
