package com.torvino.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.torvino.ffmpeg.FFmpegDecoder;
import com.torvino.ffmpeg.VideoInfo;
import com.torvino.stubs.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bytedeco.javacpp.Loader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Host-side helpers for tests: media files made with the bundled ffmpeg, the MediaStore stand-in, storage. */
public final class TestMedia {
    private TestMedia() {}

    /** Runs the ffmpeg executable shipped with org.bytedeco:ffmpeg and returns its output. */
    public static String ffmpeg(String... args) throws Exception {
        String exe = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        List<String> cmd = new ArrayList<>(List.of(exe, "-hide_banner", "-nostdin", "-y"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // libraries bundled next to the executable are found only this way
        String libDir = new File(exe).getParent();
        String old = System.getenv("LD_LIBRARY_PATH");
        pb.environment().put("LD_LIBRARY_PATH", old == null || old.isEmpty() ? libDir : libDir + File.pathSeparator + old);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("ffmpeg timed out: " + cmd);
        }
        if (p.exitValue() != 0) {
            throw new IllegalStateException("ffmpeg exit " + p.exitValue() + " for " + cmd + "\n" + out);
        }
        return out.toString();
    }

    /** What the app's decoder reads of the file; fails when it can't open it. */
    public static VideoInfo info(String path) {
        FFmpegDecoder decoder = new FFmpegDecoder();
        if (!decoder.open(path)) {
            throw new AssertionError("can't open " + path);
        }
        VideoInfo info = new VideoInfo();
        decoder.readInfo(info);
        decoder.close();
        return info;
    }

    /** A test pattern video (mpeg4), with a sine tone (aac) when audio is true. */
    public static File makeVideo(File out, int seconds, int width, int height, boolean audio) throws Exception {
        String video = "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=25";
        return encode(out, video, audio ? "sine=duration=" + seconds : null);
    }

    /** A video of one colour (e.g. "red", "0x00ff00"), with a sine tone when audio is true. */
    public static File makeSolidVideo(File out, int seconds, int width, int height, String color, boolean audio) throws Exception {
        String video = "color=c=" + color + ":duration=" + seconds + ":size=" + width + "x" + height + ":rate=25";
        return encode(out, video, audio ? "sine=duration=" + seconds : null);
    }

    public static File makeMp3(File out, int seconds) throws Exception {
        out.getAbsoluteFile().getParentFile().mkdirs();
        ffmpeg("-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:a", "libmp3lame", out.getAbsolutePath());
        return out;
    }

    private static File encode(File out, String video, String audio) throws Exception {
        out.getAbsoluteFile().getParentFile().mkdirs();
        List<String> args = new ArrayList<>(List.of("-f", "lavfi", "-i", video));
        if (audio != null) {
            args.addAll(List.of("-f", "lavfi", "-i", audio, "-c:a", "aac", "-shortest"));
        }
        args.addAll(List.of("-c:v", "mpeg4", "-pix_fmt", "yuv420p", out.getAbsolutePath()));
        ffmpeg(args.toArray(new String[0]));
        return out;
    }

    /**
     * Serves the files of the folders (either may be null) as the device's videos and audio under
     * authority "media". Call in each test (or @Before): a provider lives for one test.
     */
    public static MediaStoreProvider registerMediaStore(File videoFolder, File audioFolder) {
        MediaStoreProvider.setFolders(videoFolder, audioFolder);
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
    }

    /** Storage mounted and WRITE_EXTERNAL_STORAGE (and READ) granted, as the app's gates want. */
    public static void grantStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
