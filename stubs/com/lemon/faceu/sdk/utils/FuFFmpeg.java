package com.lemon.faceu.sdk.utils;

import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's native FFmpeg library (libfuffmpeg), which is not served anywhere. It
 * hands the work to the ffmpeg program (Debian's ffmpeg package): runCommand runs the command line
 * the app builds and answers its exit code; a decoder handle reads what `ffmpeg -i` tells of the
 * file (tracks, size, rotation, length) and reads the first video track's frames as NV21 through
 * an ffmpeg process from the last seek on. Audio frames are not decoded. The recorder and scaler
 * give the null handle 0, which callers check, and the picture copy answers failure so callers use
 * their Java copy. Results pack the logic error in the high 32 bits (1: end of stream, 2: the file
 * can't be read, 3: no such track) and the FFmpeg error in the low 32 bits.
 */
public class FuFFmpeg {

    /** Logic error: the file can't be read. */
    public static final int NO_DECODER = 2;

    static final String TAG = "FuFFmpeg";
    static final AtomicLong nextHandle = new AtomicLong(1);
    static final Map<Long, Decoder> decoders = new ConcurrentHashMap<>();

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
     * The ffmpeg command line (what FFmpegCommandService runs), its words split at spaces: the
     * exit code of the ffmpeg program.
     */
    public static int runCommand(String command) {
        List<String> args = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        args.addAll(1, Arrays.asList("-nostdin", "-hide_banner", "-loglevel", "error"));
        try {
            Process process = start(args);
            String output = readAll(process.getInputStream());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Logger.e(TAG, "ffmpeg exit %d: %s", exitCode, output);
            }
            return exitCode;
        } catch (IOException e) {
            Logger.e(TAG, "can't run ffmpeg: " + e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    static Process start(List<String> args) throws IOException {
        args.set(0, "ffmpeg");
        return new ProcessBuilder(args).redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** One file: what ffmpeg tells of it, the output size asked for, and the frames read since the last seek. */
    static class Decoder {
        final String path;
        String info;
        int outputWidth, outputHeight;
        long seekUs;
        long frames;
        Process frameProcess;

        Decoder(String path) {
            this.path = path;
        }

        /** The lines of `ffmpeg -i`; empty when the file can't be read. */
        synchronized String info() {
            if (info == null) {
                try {
                    Process process = start(new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-i", path)));
                    info = readAll(process.getInputStream());
                    process.waitFor();
                } catch (IOException e) {
                    info = "";
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    info = "";
                }
                if (!info.contains("Stream #")) {
                    info = "";
                }
            }
            return info;
        }

        /** The line of the track, or null. */
        String stream(int trackIndex) {
            Matcher m = Pattern.compile("Stream #\\d+:" + trackIndex + "\\D.*").matcher(info());
            return m.find() ? m.group() : null;
        }

        List<Integer> tracks() {
            List<Integer> tracks = new ArrayList<>();
            Matcher m = Pattern.compile("Stream #\\d+:(\\d+)\\D.*: (Video|Audio):").matcher(info());
            while (m.find()) {
                tracks.add(Integer.parseInt(m.group(1)));
            }
            return tracks;
        }

        int videoTrack() {
            for (int track : tracks()) {
                if (stream(track).contains(": Video:")) {
                    return track;
                }
            }
            return -1;
        }

        int size(int part) {
            int track = videoTrack();
            Matcher m = Pattern.compile(", (\\d+)x(\\d+)").matcher(track < 0 ? "" : stream(track));
            return m.find() ? Integer.parseInt(m.group(part)) : -1;
        }

        float frameRate() {
            Matcher m = Pattern.compile("([\\d.]+) fps").matcher(stream(videoTrack()));
            return m.find() ? Float.parseFloat(m.group(1)) : 25f;
        }

        int rotation() {
            Matcher m = Pattern.compile("rotate\\s*: (-?\\d+)|rotation of (-?[\\d.]+) degrees").matcher(info());
            if (!m.find()) {
                return 0;
            }
            int degrees = m.group(1) != null ? Integer.parseInt(m.group(1)) : Math.round(Float.parseFloat(m.group(2)));
            return (degrees % 360 + 360) % 360;
        }

        long duration() {
            Matcher m = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)").matcher(info());
            if (!m.find()) {
                return -1;
            }
            long seconds = Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
            return seconds * 1000000L + Long.parseLong(m.group(4)) * 10000L;
        }

        /** The output size: the one asked for, a missing side kept to the picture's ratio. */
        int[] outputSize() {
            int w = outputWidth > 0 ? outputWidth : size(1);
            int h = outputHeight > 0 ? outputHeight : size(2);
            if (outputWidth > 0 && outputHeight <= 0) {
                h = Math.round((float) size(2) * w / size(1));
            } else if (outputHeight > 0 && outputWidth <= 0) {
                w = Math.round((float) size(1) * h / size(2));
            }
            return new int[]{w, h};
        }

        synchronized long nextFrame(FrameInfo frame) throws IOException {
            int track = videoTrack();
            if (track < 0) {
                return error(NO_DECODER, 0);
            }
            int[] size = outputSize();
            if (frameProcess == null) {
                frameProcess = start(new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error",
                        "-noautorotate", "-ss", String.format(Locale.US, "%.6f", seekUs / 1e6), "-i", path,
                        "-map", "0:" + track, "-s", size[0] + "x" + size[1], "-pix_fmt", "nv21", "-f", "rawvideo",
                        "pipe:1")));
                frames = 0;
            }
            int len = size[0] * size[1] + (size[0] + 1) / 2 * ((size[1] + 1) / 2) * 2;  // NV21
            if (frame.data == null || frame.data.length < len) {
                frame.data = new byte[len];
            }
            InputStream in = frameProcess.getInputStream();
            for (int n = 0, read; n < len; n += read) {
                read = in.read(frame.data, n, len - n);
                if (read < 0) {
                    return error(1, 0);
                }
            }
            frame.trackIndex = track;
            frame.len = len;
            frame.width = size[0];
            frame.height = size[1];
            frame.pts = seekUs + (long) (frames++ * 1000000L / frameRate());
            return 0;
        }

        synchronized void seek(long timeUs) {
            release();
            seekUs = Math.max(0, timeUs);
        }

        synchronized void release() {
            if (frameProcess != null) {
                frameProcess.destroy();
                frameProcess = null;
            }
        }
    }

    static Decoder decoder(long handle) {
        Decoder decoder = decoders.get(handle);
        return decoder != null ? decoder : new Decoder("");
    }

    public static long dcreate(String path, int threadCount) {
        long handle = nextHandle.getAndIncrement();
        decoders.put(handle, new Decoder(path));
        return handle;
    }

    public static void drelease(long handle) {
        Decoder decoder = decoders.remove(handle);
        if (decoder != null) {
            decoder.release();
        }
    }

    public static void dsetOutputWidth(long handle, int width) {
        decoder(handle).outputWidth = width;
    }

    public static void dsetOutputHeight(long handle, int height) {
        decoder(handle).outputHeight = height;
    }

    /** indexes[0] the number of tracks, the track indexes after it, as many as fit in size. */
    public static long dgetTracks(long handle, int[] indexes, int size) {
        List<Integer> tracks = decoder(handle).tracks();
        if (tracks.isEmpty()) {
            return error(NO_DECODER, 0);
        }
        indexes[0] = tracks.size();
        for (int i = 0; i < tracks.size() && i + 1 < size; i++) {
            indexes[i + 1] = tracks.get(i);
        }
        return 0;
    }

    public static long dgetTrackInfo(long handle, int trackIndex, TrackInfo trackInfo) {
        Decoder decoder = decoder(handle);
        String stream = decoder.stream(trackIndex);
        if (stream == null) {
            return error(3, 0);
        }
        trackInfo.trackIndex = trackIndex;
        trackInfo.isVideoType = stream.contains(": Video:");
        if (trackInfo.isVideoType) {
            trackInfo.videoWidth = decoder.size(1);
            trackInfo.videoHeight = decoder.size(2);
            trackInfo.videoRotaion = decoder.rotation();
            trackInfo.videoFrameRate = decoder.frameRate();
        } else {
            Matcher m = Pattern.compile("(\\d+) Hz, (mono|stereo|(\\d+) channels)").matcher(stream);
            if (m.find()) {
                trackInfo.audioSamplesPerS = Integer.parseInt(m.group(1));
                trackInfo.audioChannels = "mono".equals(m.group(2)) ? 1 : "stereo".equals(m.group(2)) ? 2
                        : Integer.parseInt(m.group(3));
            }
            trackInfo.audioBytesPerSample = 2;
            trackInfo.audioBytesPerS = trackInfo.audioSamplesPerS * trackInfo.audioChannels * 2;
        }
        return 0;
    }

    public static long dseek(long handle, long timeUs) {
        decoder(handle).seek(timeUs);
        return 0;
    }

    public static long dgetNextFrame(long handle, FrameInfo frameInfo) {
        try {
            return decoder(handle).nextFrame(frameInfo);
        } catch (IOException e) {
            Logger.e(TAG, "can't read frames: " + e.getMessage());
            return error(NO_DECODER, 0);
        }
    }

    public static long dgetDuration(long handle) {
        return decoder(handle).duration();
    }

    public static int dgetRotation(long handle) {
        return decoder(handle).info().isEmpty() ? -1 : decoder(handle).rotation();
    }

    public static int dgetOriginalWidth(long handle) {
        return decoder(handle).size(1);
    }

    public static int dgetOriginalHeight(long handle) {
        return decoder(handle).size(2);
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
