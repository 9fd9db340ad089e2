/*
 * Moves data between a MediaExtractor, a MediaCodec and Java byte arrays: feedInput and
 * queueEndOfInput fill input buffers, while dequeueOutput and dequeueOutputImage pull decoded
 * output and store the raw output index, negative INFO codes included, in outputType. Every output
 * reader reuses the caller's leftBuffer when it is long enough and otherwise allocates, so callers
 * keep the returned array as their next leftBuffer and use the reported size, not its length.
 * Video images become a Y plane followed by interleaved V and U bytes, natively first with a Java
 * fallback.
 */
package com.lemon.faceu.common.media;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;

import com.lemon.faceu.sdk.utils.FuFFmpeg;
import com.lemon.faceu.sdk.utils.ValueHolders;

import java.nio.ByteBuffer;

public class MediaCodecUtil {

    /**
     * Returns false when no input buffer frees up within timeoutUs, leaving the caller to retry
     * later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean queueEndOfInput(MediaCodec codec, int timeoutUs) {
        boolean done = false;
        int inputIndex = codec.dequeueInputBuffer(timeoutUs);
        if (inputIndex >= 0) {
            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            done = true;
        }
        return done;
    }

    /**
     * Returns the queued input index, or -1 when no buffer was free or the extractor had no
     * sample; the extractor is not advanced here.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int feedInput(MediaCodec codec, MediaExtractor extractor, int timeoutUs) {

        int inputIndex = codec.dequeueInputBuffer(timeoutUs);

        if (inputIndex >= 0) {
            ByteBuffer inputBuf = codec.getInputBuffer(inputIndex);
            int sampleSize = extractor.readSampleData(inputBuf, 0);
            if (sampleSize < 0) {
                inputIndex = -1;
            } else {
                // readSampleData fills from offset 0, so the window is set to [0, sampleSize) to
                // match the offset and size given to queueInputBuffer.
                inputBuf.position(0);
                inputBuf.limit(sampleSize);
                codec.queueInputBuffer(inputIndex, 0, sampleSize,
                        extractor.getSampleTime(), 0);
            }
        }
        return inputIndex;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static byte[] dequeueOutput(MediaCodec codec, byte[] leftBuffer,
                                  ValueHolders.IntValue outputType,
                                  MediaCodec.BufferInfo bufferInfo,
                                  int timeoutUs) {
        codec.getOutputBuffers();
        byte[] outBuffer = null;
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (outputIndex >= 0) {
            outBuffer = readOutputBytes(codec, outputIndex, bufferInfo, leftBuffer);
        }
        // Stored even when negative, so callers can tell a timeout or format change from a
        // delivered buffer.
        outputType.value = outputIndex;
        return outBuffer;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static byte[] readOutputBytes(MediaCodec codec, int outputIndex,
                                   MediaCodec.BufferInfo bufferInfo,
                                   byte[] leftBuffer) {
        ByteBuffer outBuf = codec.getOutputBuffer(outputIndex);
        // Only the [offset, offset + size) range named by bufferInfo is copied, to the start of
        // the returned array.
        outBuf.position(bufferInfo.offset);
        outBuf.limit(bufferInfo.offset + bufferInfo.size);
        byte[] outBuffer = leftBuffer;

        if (outBuffer == null
                || outBuffer.length < bufferInfo.size) {
            outBuffer = new byte[bufferInfo.size];
        }

        outBuf.get(outBuffer, 0, bufferInfo.size);

        codec.releaseOutputBuffer(outputIndex, false);

        return outBuffer;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static byte[] readOutputImage(MediaCodec codec, int outputIndex,
                                   byte[] leftBuffer,
                                   ValueHolders.Size imageSize) {

        byte[] outData = null;
        Image image = codec.getOutputImage(outputIndex);

        // The crop size goes into imageSize and the output buffer is released either way; a null
        // Image yields null and leaves imageSize untouched.
        if(image != null) {
            outData = imageToNv21(image, leftBuffer);
            imageSize.width = image.getCropRect().width();
            imageSize.height = image.getCropRect().height();
            image.close();
        }

        codec.releaseOutputBuffer(outputIndex, false);

        return outData;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static byte[] dequeueOutputImage(MediaCodec codec, byte[] leftBuffer,
                                      ValueHolders.IntValue outputType, ValueHolders.Size imageSize,
                                      MediaCodec.BufferInfo bufferInfo,
                                      int timeoutUs) {
        byte[] outBuffer = null;
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (outputIndex >= 0) {
            outBuffer = readOutputImage(codec, outputIndex, leftBuffer, imageSize);
        }
        outputType.value = outputIndex;
        return outBuffer;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static byte[] imageToNv21(Image image, byte[] leftBuffer) {

        // The native path is tried only for three-plane images; another plane count or any nonzero
        // return from FuFFmpeg.codecPicture2NV21 falls through to imageToYuv420.
        if(image.getPlanes().length == 3) {
            Rect rect = image.getCropRect();
            int picSize = rect.width() * rect.height()
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;

            byte[] outData = leftBuffer;

            if (outData == null || outData.length < picSize) {
                outData = new byte[picSize];
            }

            Image.Plane planey = image.getPlanes()[0];
            Image.Plane planeu = image.getPlanes()[1];
            Image.Plane planev = image.getPlanes()[2];

            int ret = FuFFmpeg.codecPicture2NV21(outData, picSize, rect.top, rect.left, rect.width(), rect.height(),
                    planey.getBuffer(), planey.getRowStride(), planey.getPixelStride(),
                    planeu.getBuffer(), planeu.getRowStride(), planeu.getPixelStride(),
                    planev.getBuffer(), planev.getRowStride(), planev.getPixelStride());

            if (ret == 0) {
                return outData;
            }
        }

        return imageToYuv420(image, leftBuffer);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static byte[] imageToYuv420(Image image, byte[] leftBuffer) {

        Rect rect = image.getCropRect();
        int width = rect.width();
        int height = rect.height();

        final int imageSize = width * height;
        final int picSize = imageSize * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;

        byte[] outData = leftBuffer;

        if (outData == null || outData.length < picSize) {
            outData = new byte[picSize];
        }

        int destOffset = 0;
        final Image.Plane[] planes = image.getPlanes();
        byte[] rowData = null;

        for (int p = 0; p < planes.length; ++p) {
            final int rowStride = planes[p].getRowStride();
            final int pixelStride = planes[p].getPixelStride();
            final ByteBuffer buffer = planes[p].getBuffer();

            if (rowData == null || rowData.length < rowStride) {
                rowData = new byte[rowStride];
            }

            // Chroma planes are halved in both directions: for a 1280x720 crop, Y fills bytes 0 to
            // 921,599, then V takes even and U odd offsets from 921,600, 640 samples per row over
            // 360 rows.
            final int shift = (p == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            int nextOffset = (p == 0) ? 1 : 2;
            if (p == 1) destOffset = imageSize + 1;
            else if (p == 2) destOffset = imageSize;
            buffer.position((rect.top >> shift) * rowStride + (rect.left >> shift) * pixelStride);
            for (int row = 0; row < h; ++row) {
                int length;
                // A tightly packed Y row is copied in one bulk get; otherwise every pixelStride-th
                // byte is picked from a row buffer and written nextOffset apart.
                if (pixelStride == 1 && nextOffset == 1) {
                    length = w;
                    buffer.get(outData, destOffset, length);
                    destOffset += length;
                } else {
                    // (w - 1) * pixelStride + 1 is the shortest span holding w samples, e.g. 1279
                    // bytes for 640 samples at stride 2, so a last row shorter than rowStride is
                    // not over-read.
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; ++col) {
                        outData[destOffset] = rowData[col * pixelStride];
                        destOffset += nextOffset;
                    }
                }
                // The skip is left out after the final row, since the buffer may end right after
                // its last sample and positioning past the limit would throw.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return outData;
    }
}
