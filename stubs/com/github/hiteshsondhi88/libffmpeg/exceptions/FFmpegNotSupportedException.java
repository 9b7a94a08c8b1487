/*
 * Stand-in for the FFmpegAndroid library (com.github.hiteshsondhi88.libffmpeg).
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
