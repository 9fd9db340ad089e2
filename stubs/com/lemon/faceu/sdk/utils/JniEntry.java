package com.lemon.faceu.sdk.utils;

/**
 * Stand-in for the app's native image library (libjnientry), which is not served anywhere; it
 * does the same work in Java: NV21 camera frames to RGBA, and RGBA frames scaled, rotated and
 * mirrored.
 */
public class JniEntry {

    /**
     * Converts an NV21 frame (width x height luma, then interleaved V/U at half size) to RGBA.
     */
    public static void YUVtoRBGA(byte[] yuv, int width, int height, byte[] rgba) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = (yuv[j * width + i] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                int uvIndex = uvRow + (i & ~1);
                int v = (yuv[uvIndex] & 0xff) - 128;
                int u = (yuv[uvIndex + 1] & 0xff) - 128;
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                int out = (j * width + i) * 4;
                rgba[out] = (byte) r;
                rgba[out + 1] = (byte) g;
                rgba[out + 2] = (byte) b;
                rgba[out + 3] = (byte) 0xff;
            }
        }
    }

    static int clamp(int value) {
        value >>= 10;
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Writes into dst (dstWidth x dstHeight RGBA) the RGBA frame src turned clockwise by degrees
     * (0, 90, 180, 270), mirrored left to right when flipH, and scaled to fit (nearest pixel).
     */
    public static void RGBAScaleAndRotate(byte[] src, int width, int height, int degrees, boolean flipH,
                                          byte[] dst, int dstWidth, int dstHeight) {
        degrees = ((degrees % 360) + 360) % 360;
        boolean swap = degrees == 90 || degrees == 270;
        int rotWidth = swap ? height : width;
        int rotHeight = swap ? width : height;
        for (int dy = 0; dy < dstHeight; dy++) {
            int ry = dy * rotHeight / dstHeight;
            for (int dx = 0; dx < dstWidth; dx++) {
                int rx = dx * rotWidth / dstWidth;
                if (flipH) {
                    rx = rotWidth - 1 - rx;
                }
                int sx;
                int sy;
                switch (degrees) {
                    case 90:
                        sx = ry;
                        sy = height - 1 - rx;
                        break;
                    case 180:
                        sx = width - 1 - rx;
                        sy = height - 1 - ry;
                        break;
                    case 270:
                        sx = width - 1 - ry;
                        sy = rx;
                        break;
                    default:
                        sx = rx;
                        sy = ry;
                        break;
                }
                System.arraycopy(src, (sy * width + sx) * 4, dst, (dy * dstWidth + dx) * 4, 4);
            }
        }
    }
}
