/*
 * Holds the fields that FFmpegDecoder.readInfo fills in, and exposes them through getters; the two
 * bitrates are returned as display strings in kb/s.
 */
package com.torvino.ffmpeg;

import java.util.Locale;

/**
 * What FFmpegDecoder.readInfo reads of a media file.
 */
public class VideoInfo {

    String path;
    /**
     * In milliseconds, and 0 when the container gives no duration.
     */
    long duration;
    int width;
    int height;
    long fileSize;
    int rotation;
    /**
     * Frames per second, and 0 when the stream's average rate is unknown.
     */
    double frameRate;
    String videoCodec;
    String audioCodec;
    long videoBitrate;
    long audioBitrate;

    public String getPath() {
        return path;
    }

    /** Duration in milliseconds. */
    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPictureSize() {
        return width + "x" + height;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** Clockwise degrees, 0..359, from the video stream's display matrix. */
    public int getRotation() {
        return rotation;
    }

    public double getFrameRate() {
        return frameRate;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    /** null when the file has no audio stream. */
    public String getAudioCodec() {
        return audioCodec;
    }

    public String getVideoBitrate() {
        return formatBitrate(videoBitrate);
    }

    public String getAudioBitrate() {
        return formatBitrate(audioBitrate);
    }

    private static String formatBitrate(long bitsPerSecond) {
        // Integer division in kb/s, so 128000 gives "128 kb/s" and 999 gives "0 kb/s".
        return String.format(Locale.US, "%d kb/s", bitsPerSecond / 1000);
    }
}
