package com.lemon.faceu.sdk.utils;

import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's native FFmpeg library (libfuffmpeg), which is not served anywhere. It
 * decodes and records nothing: a decoder handle can be made and released, and every read answers
 * the logic error NO_DECODER, which callers treat as a media that cannot be read; the recorder and
 * scaler give the null handle 0, which callers check; the picture copy answers failure so callers
 * use their Java copy; a command line exits with NO_DECODER. Results pack the logic error in the high 32 bits and the FFmpeg error in the
 * low 32 bits.
 */
public class FuFFmpeg {

    /** Logic error: no native decoder in this build. */
    public static final int NO_DECODER = 2;

    static final AtomicLong nextHandle = new AtomicLong(1);

    static long error(int logicError, int ffmpegError) {
        return ((long) logicError << 32) | (ffmpegError & 0xffffffffL);
    }

    public static int getLogicError(long result) {
        return (int) (result >> 32);
    }

    public static int getFFmpegError(long result) {
        return (int) result;
    }

    /**
     * The ffmpeg command line (what FFmpegCommandService runs): the exit code, nonzero as no
     * FFmpeg is built in.
     */
    public static int runCommand(String command) {
        return NO_DECODER;
    }

    public static long dcreate(String path, int threadCount) {
        return nextHandle.getAndIncrement();
    }

    public static void drelease(long handle) {
    }

    public static void dsetOutputWidth(long handle, int width) {
    }

    public static void dsetOutputHeight(long handle, int height) {
    }

    public static long dgetTracks(long handle, int[] indexes, int size) {
        return error(NO_DECODER, 0);
    }

    public static long dgetTrackInfo(long handle, int trackIndex, TrackInfo trackInfo) {
        return error(NO_DECODER, 0);
    }

    public static long dseek(long handle, long timeUs) {
        return error(NO_DECODER, 0);
    }

    public static long dgetNextFrame(long handle, FrameInfo frameInfo) {
        return error(NO_DECODER, 0);
    }

    public static long dgetDuration(long handle) {
        return -1;
    }

    public static int dgetRotation(long handle) {
        return -1;
    }

    public static int dgetOriginalWidth(long handle) {
        return -1;
    }

    public static int dgetOriginalHeight(long handle) {
        return -1;
    }

    public static int codecPicture2NV21(byte[] out, int size, int top, int left, int width, int height,
                                        ByteBuffer planeY, int rowStrideY, int pixelStrideY,
                                        ByteBuffer planeU, int rowStrideU, int pixelStrideU,
                                        ByteBuffer planeV, int rowStrideV, int pixelStrideV) {
        return -1;
    }

    public static long createSwsContext(int inWidth, int inHeight, int inFormat, int outWidth, int outHeight, int outFormat) {
        return 0;
    }

    public static void swsScale(long swsContext, ByteBuffer in, int inStride, int sliceY, int sliceHeight,
                                ByteBuffer out, int outWidth, int outHeight, int outStride) {
    }

    public static void releaseSwsContext(long swsContext) {
    }

    public static long createRecorder(String outputPath, int frameRate, int bitRate, int width, int height,
                                      int sampleRate, int channels, int flags) {
        return 0;
    }

    public static void recordVideo(long recorder, ByteBuffer data, int offset, long timeStampUs) {
    }

    public static void recordAudio(long recorder, ByteBuffer data, int length) {
    }

    public static void releaseRecorder(long recorder) {
    }
}
