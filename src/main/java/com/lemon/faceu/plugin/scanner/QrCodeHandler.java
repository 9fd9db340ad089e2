/*
 * Handles two event types on the event pool and writes each result back into the event object:
 * ScanBitmapEvent frames are decoded as QR codes with ZXing, and GenerateQrCodeEvent content is
 * drawn into a bitmap. Encoding adds a UTF-8 hint only when needed, encodes to a BitMatrix, trims
 * the blank margin and paints set modules in an opaque color on a transparent background. Decoding
 * wraps the raw frame bytes in a full-frame luminance source, binarizes them and reads only the QR
 * format, and a frame with no code yields a null scanResult.
 */
package com.lemon.faceu.plugin.scanner;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.lemon.faceu.common.events.GenerateQrCodeEvent;
import com.lemon.faceu.common.events.ScanBitmapEvent;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class QrCodeHandler extends EventListener {

    @Override
    public boolean onEvent(BaseEvent e) {
        // Any other event type is ignored, and false is returned for every event.
        if (e instanceof ScanBitmapEvent) {
            decodeQrCode((ScanBitmapEvent) e);
        } else if (e instanceof GenerateQrCodeEvent) {
            generateQrCode((GenerateQrCodeEvent) e);
        }
        return false;
    }

    void generateQrCode(GenerateQrCodeEvent event) {
        try {
            event.qrBitmap = encodeBitmap(event.qrContent, BarcodeFormat.QR_CODE, event.width, event.height);
        } catch (WriterException e) {
            // A failed encode leaves a null bitmap, which is how the sender sees the failure.
            event.qrBitmap = null;
        }
    }

    static Bitmap encodeBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        Map<EncodeHintType, Object> hints = null;
        // A null result means every char is at most 255, and then no charset hint is passed to the
        // writer.
        String encoding = detectCharset(contents);
        if (encoding != null) {
            hints = new HashMap<>(2);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix originBits = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        // Because the margin is cut off, the bitmap can end up smaller than the requested width
        // and height.
        BitMatrix bitMatrix = clearQuietZone(originBits);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules get alpha 0xFF and unset ones alpha 0x00, so the background is fully
                // transparent.
                pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF32DAC3 : 0x00FFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 清掉四周的空白
     */
    static BitMatrix clearQuietZone(BitMatrix originBits) {
        // rec holds the left, top, width and height of the area that contains set bits, and the
        // copy is offset by left and top so it starts at that corner.
        int[] rec = originBits.getEnclosingRectangle();
        int w = rec[2] + 1;
        int h = rec[3] + 1;
        BitMatrix newBits = new BitMatrix(w, h);
        newBits.clear();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (originBits.get(rec[0] + x, rec[1] + y)) {
                    newBits.set(x, y);
                }
            }
        }
        return newBits;
    }

    // 检测是否有UTF-8字符。
    static String detectCharset(CharSequence contents) {
        boolean needUTF8 = false;
        int length = contents.length();
        for (int i = 0; i < length; i++) {
            char c = contents.charAt(i);
            // For "abc" no char exceeds 255 and null is returned; for "a中" the second char is
            // above 255, the loop stops there and "UTF-8" is returned.
            if (c > 255) {
                needUTF8 = true;
                break;
            }
        }
        if (needUTF8) {
            return "UTF-8";
        } else {
            return null;
        }
    }

    void decodeQrCode(ScanBitmapEvent event) {
        @SuppressWarnings("unchecked")
        Result rawResult = null;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats = new ArrayList<>();
        // Limiting the formats to QR_CODE keeps the reader from trying other barcode types.
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        // The buffer is read as a planar YUV frame whose first width*height bytes are luminance;
        // for a 640x480 frame that is 307200 bytes.
        PlanarYUVLuminanceSource source = buildLuminanceSource(event.data, event.width, event.height);
        if (source != null) {
            BinaryBitmap b = new BinaryBitmap(
                    new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decode(b);
            } catch (NotFoundException re) {
            } finally {
                // reset runs whether or not decoding succeeded.
                multiFormatReader.reset();
            }
        }
        event.scanResult = (rawResult != null) ? rawResult.getText() : null;
    }

    /**
     * 用YUV数据流生成LuminanceSource 目的是可以在[0， 255]中获取灰度值。
     *
     * @return A PlanarYUVLuminanceSource instance.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Nothing is cropped: the whole frame from (0,0) at full width and height is used, and
        // false leaves it unmirrored.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
    }
}
