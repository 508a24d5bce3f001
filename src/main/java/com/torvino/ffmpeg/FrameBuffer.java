package com.torvino.ffmpeg;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGB565LE;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_image_fill_arrays;

/**
 * One decoded picture as RGB565 pixels (2 bytes each, little endian), the layout
 * Bitmap.Config.RGB_565 reads with copyPixelsFromBuffer.
 */
public class FrameBuffer {

    final int width;
    final int height;
    final AVFrame frame;
    final BytePointer pixels;

    FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new BytePointer(getSize());
        frame = av_frame_alloc();
        av_image_fill_arrays(frame.data(), frame.linesize(), pixels, AV_PIX_FMT_RGB565LE, width, height, 1);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Size of the pixels in bytes. */
    public int getSize() {
        return width * height * 2;
    }

    /** Copies the pixels to the start of the buffer, byte for byte. */
    public void copyTo(ShortBuffer buffer) {
        ByteBuffer source = pixels.capacity(getSize()).asByteBuffer().order(buffer.order());
        buffer.rewind();
        buffer.put(source.asShortBuffer());
    }

    public void release() {
        av_frame_free(frame);
        pixels.deallocate();
    }
}
