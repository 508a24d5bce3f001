/*
 * Wraps FFmpeg's demuxer, decoder and scaler behind open, readInfo, frame reads and close. open
 * sets up the format context, finds the video stream and opens its decoder; a file without video
 * still opens. Frame reads all go through decodeNext, which pulls packets into the decoder until a
 * frame comes out, and convert scales that frame into a FrameBuffer. The native contexts, the
 * packet, the frame and the pending flag are shared state, and close frees all of them.
 */
package com.torvino.ffmpeg;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVPacketSideData;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.io.File;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;
import static org.bytedeco.ffmpeg.global.swscale.sws_freeContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_getCachedContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_scale;

/**
 * Opens a media file (an audio file too), reads its VideoInfo and decodes the frames of its video stream into
 * RGB565 FrameBuffers. Not thread safe: one caller at a time.
 */
public class FFmpegDecoder {

    private String path;
    private AVFormatContext format;
    private AVCodecContext codec;
    /**
     * Stays -1 when the file has no video stream. codec then stays null, so the frame methods
     * return null or false.
     */
    private int videoStream = -1;
    private AVPacket packet;
    private AVFrame decoded;
    private SwsContext sws;
    /**
     * Marks that decoded already holds a frame that decodeNext must hand out next without decoding
     * anything new; readFrameAt sets it when it reads one frame past the target.
     */
    private boolean pending;

    public boolean open(String path) {
        // Frees whatever an earlier open left behind, so one decoder can be reopened on another
        // file.
        close();
        this.path = path;
        format = new AVFormatContext(null);
        if (avformat_open_input(format, path, null, null) < 0) {
            // Cleared so that close will not try to close an input that never opened.
            format = null;
            return false;
        }
        if (avformat_find_stream_info(format, (PointerPointer<?>) null) < 0) {
            close();
            return false;
        }
        // A negative result means there is no video stream. That is accepted here, so audio files
        // still open for readInfo.
        videoStream = av_find_best_stream(format, AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
        if (videoStream >= 0) {
            AVCodecParameters par = format.streams(videoStream).codecpar();
            AVCodec decoder = avcodec_find_decoder(par.codec_id());
            if (decoder != null) {
                codec = avcodec_alloc_context3(decoder);
                // The context is freed if the stream parameters can't be copied or the decoder
                // won't open, and then open fails below.
                if (avcodec_parameters_to_context(codec, par) < 0 || avcodec_open2(codec, decoder, (PointerPointer<?>) null) < 0) {
                    avcodec_free_context(codec);
                    codec = null;
                }
            }
            if (codec == null) {
                close();
                return false;
            }
        }
        // Allocated even without a video stream, so that close always has the same set of objects
        // to free.
        packet = av_packet_alloc();
        decoded = av_frame_alloc();
        return true;
    }

    /**
     * Needs a successful open, because it reads format directly.
     */
    public void readInfo(VideoInfo info) {
        info.path = path;
        info.fileSize = new File(path).length();
        // The container duration is in microseconds (AV_TIME_BASE), so 12,345,678 becomes 12345
        // ms; an unknown or non-positive duration gives 0.
        info.duration = format.duration() > 0 ? format.duration() / 1000 : 0;
        for (int i = 0; i < format.nb_streams(); i++) {
            AVStream stream = format.streams(i);
            AVCodecParameters par = stream.codecpar();
            String name = avcodec_get_name(par.codec_id()).getString();
            if (i == videoStream) {
                info.width = par.width();
                info.height = par.height();
                info.videoCodec = name;
                info.videoBitrate = par.bit_rate();
                // A denominator of 0 means the rate is unknown, which is reported as 0.
                info.frameRate = stream.avg_frame_rate().den() == 0 ? 0 : av_q2d(stream.avg_frame_rate());
                AVPacketSideData matrix = av_packet_side_data_get(par.coded_side_data(), par.nb_coded_side_data(), AV_PKT_DATA_DISPLAYMATRIX);
                if (matrix != null && !matrix.isNull()) {
                    double counterClockwise = av_display_rotation_get(new IntPointer(matrix.data()));
                    // av_display_rotation_get gives counterclockwise degrees, so the value is
                    // negated and folded into 0..359. A result of 90 becomes -90 and then 270
                    // clockwise.
                    info.rotation = (((int) -Math.round(counterClockwise)) % 360 + 360) % 360;
                }
            } else if (par.codec_type() == AVMEDIA_TYPE_AUDIO && info.audioCodec == null) {
                info.audioCodec = name;
                info.audioBitrate = par.bit_rate();
            }
        }
    }

    public int getVideoStream() {
        return videoStream;
    }

    public FrameBuffer getFrameBuffer(int stream) {
        if (codec == null) {
            return null;
        }
        // Uses the decoder's own frame size.
        return getFrameBuffer(stream, codec.width(), codec.height());
    }

    /** A buffer the frames of the stream are scaled into. */
    public FrameBuffer getFrameBuffer(int stream, int width, int height) {
        if (codec == null || stream != videoStream || width <= 0 || height <= 0) {
            return null;
        }
        return new FrameBuffer(width, height);
    }

    public boolean readNextFrame(FrameBuffer buffer) {
        if (!decodeNext()) {
            return false;
        }
        convert(buffer);
        return true;
    }

    /** Reads the frame shown at the given time: the last one that starts at or before it. False once closed. */
    public boolean readFrameAt(FrameBuffer buffer, long ms) {
        if (codec == null) {
            return false;
        }
        AVRational timeBase = format.streams(videoStream).time_base();
        // Turns milliseconds into microseconds and then into stream time-base units. For example,
        // 1500 ms with a 1/90000 time base gives 135000.
        long target = av_rescale_q(ms * 1000, av_make_q(1, AV_TIME_BASE), timeBase);
        long start = format.streams(videoStream).start_time();
        if (start != AV_NOPTS_VALUE) {
            target += start;
        }
        // A backward seek lands on a keyframe at or before the target; if it fails, decoding
        // starts from the beginning.
        if (av_seek_frame(format, videoStream, target, AVSEEK_FLAG_BACKWARD) < 0) {
            av_seek_frame(format, videoStream, 0, AVSEEK_FLAG_BACKWARD);
        }
        // Drops frames still held from before the seek, so the first frame decoded after it comes
        // from the new position.
        avcodec_flush_buffers(codec);
        pending = false;
        boolean found = false;
        while (decodeNext()) {
            long pts = decoded.best_effort_timestamp();
            // When a frame starts after the target and an earlier one is already in the buffer,
            // that earlier one is the frame shown at the target. The later frame is kept pending
            // for the next read. For frames at 0, 40 and 80 ms with a target of 50, the buffer
            // ends up holding the 40 ms frame and the 80 ms frame waits.
            if (pts != AV_NOPTS_VALUE && pts > target && found) {
                pending = true;
                return true;
            }
            convert(buffer);
            found = true;
            // A frame without a timestamp, or one at or past the target, ends the search. If no
            // earlier frame was found, this can be a frame after the target.
            if (pts == AV_NOPTS_VALUE || pts >= target) {
                return true;
            }
        }
        // At the end of the stream, the last converted frame stands, or false if none was decoded.
        return found;
    }

    /**
     * Each release checks for null, so close may run before open or twice in a row.
     */
    public void close() {
        if (sws != null) {
            sws_freeContext(sws);
            sws = null;
        }
        if (decoded != null) {
            av_frame_free(decoded);
            decoded = null;
        }
        if (packet != null) {
            av_packet_free(packet);
            packet = null;
        }
        if (codec != null) {
            avcodec_free_context(codec);
            codec = null;
        }
        if (format != null) {
            avformat_close_input(format);
            format = null;
        }
        videoStream = -1;
        pending = false;
    }

    /**
     * Asks the decoder for a frame first and feeds it packets only when it has none ready. Packets
     * from other streams are dropped. At the end of the file a null packet drains the decoder
     * until it returns EOF, and only then does this return false.
     */
    private boolean decodeNext() {
        if (codec == null) {
            return false;
        }
        if (pending) {
            pending = false;
            return true;
        }
        while (true) {
            int ret = avcodec_receive_frame(codec, decoded);
            if (ret >= 0) {
                return true;
            }
            if (ret == AVERROR_EOF()) {
                return false;
            }
            if (av_read_frame(format, packet) < 0) {
                avcodec_send_packet(codec, null);
            } else {
                if (packet.stream_index() == videoStream) {
                    avcodec_send_packet(codec, packet);
                }
                av_packet_unref(packet);
            }
        }
    }

    private void convert(FrameBuffer buffer) {
        // The cached context is reused while the source and target sizes and formats stay the
        // same. Each frame is scaled bilinearly to the buffer's size in RGB565LE.
        sws = sws_getCachedContext(sws, decoded.width(), decoded.height(), decoded.format(),
                buffer.width, buffer.height, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, null, null, (DoublePointer) null);
        sws_scale(sws, decoded.data(), decoded.linesize(), 0, decoded.height(), buffer.frame.data(), buffer.frame.linesize());
    }
}
