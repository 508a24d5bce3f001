package com.torvino.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Export settings: frame size and quality (spinner positions), the video effect, and the audio
 * track. Turns them into FFmpeg arguments.
 */
public class EffectHelper {

    private static final int[] FRAME_SIZES = {144, 240, 360, 480, 720, 1080};
    // Encoder quality (mpeg4 -q:v) for low, medium and high: lower is better.
    private static final int[] QUALITIES = {12, 6, 2};
    private static final int DEFAULT_INTENSITY = 10;

    public int effectId;
    public boolean keepOriginalAudio = true;
    public String externalAudioPath;

    private final int frameSizeIndex;
    private final int qualityIndex;

    public EffectHelper(int frameSizeIndex, int qualityIndex) {
        this.frameSizeIndex = frameSizeIndex;
        this.qualityIndex = qualityIndex;
    }

    /** Frame heights in spinner order. */
    public static int[] frameSizes() {
        return FRAME_SIZES.clone();
    }

    public static String getName(int effectId) {
        switch (effectId) {
            case 1: return "negate";
            case 2: return "luma";
            case 3: return "gray";
            case 6: return "edge_detect";
            case 7: return "blur";
            case 8: return "swap_uv";
            case 11: return "vignette";
            case 19: return "cross_process";
            case 20: return "vintage";
            case 21: return "sharpen";
            default: return "none";
        }
    }

    /** The FFmpeg filter of the effect at the intensity (0..20), null for none. */
    public static String getFilter(int effectId, int intensity) {
        switch (effectId) {
            case 1: return "negate";
            case 2: return String.format(Locale.US, "lutyuv=y=val*%.2f", 1 + intensity / 20.0);
            case 3: return "hue=s=0";
            case 6: return "edgedetect";
            case 7: return String.format(Locale.US, "unsharp=7:7:%.2f:7:7:%.2f", -intensity / 10.0, -intensity / 10.0);
            case 8: return "swapuv";
            case 11: return "vignette";
            case 19: return "curves=preset=cross_process";
            case 20: return "curves=preset=vintage";
            case 21: return String.format(Locale.US, "unsharp=5:5:%.2f", intensity / 10.0);
            default: return null;
        }
    }

    int getHeight() {
        return FRAME_SIZES[Math.max(0, Math.min(frameSizeIndex, FRAME_SIZES.length - 1))];
    }

    /** Encoder arguments for the chosen quality. */
    List<String> encoderArgs() {
        List<String> args = new ArrayList<String>();
        args.add("-c:v");
        args.add("mpeg4");
        args.add("-q:v");
        args.add(String.valueOf(QUALITIES[Math.max(0, Math.min(qualityIndex, QUALITIES.length - 1))]));
        args.add("-c:a");
        args.add("aac");
        return args;
    }

    /**
     * Arguments after the inputs for one video input (index 0), with or without its own audio, and
     * the optional external audio (index 1).
     */
    List<String> outputArgs(boolean hasAudio) {
        List<String> args = new ArrayList<String>();
        String filter = getFilter(effectId, DEFAULT_INTENSITY);
        args.add("-vf");
        args.add((filter == null ? "" : filter + ",") + "scale=-2:" + getHeight());
        args.add("-map");
        args.add("0:v:0");
        if (externalAudioPath != null) {
            // The external track, mixed with the original audio when that is kept, is padded with
            // silence; -shortest then ends the output with the video (the buffer settings keep it
            // from running on past the video's end).
            args.add("-filter_complex");
            args.add((keepOriginalAudio && hasAudio ? "[0:a:0][1:a:0]amix=inputs=2:duration=longest," : "[1:a:0]") + "apad[a]");
            args.addAll(Arrays.asList("-map", "[a]", "-shortest", "-fflags", "+shortest", "-max_interleave_delta", "100M"));
        } else if (keepOriginalAudio) {
            args.add("-map");
            args.add("0:a?");
        }
        args.addAll(encoderArgs());
        return args;
    }
}
