/*
 * Stand-in for the FFmpegAndroid library (com.github.hiteshsondhi88.libffmpeg): told when the
 * ffmpeg program can't be found.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onFailure() {
    }
}
