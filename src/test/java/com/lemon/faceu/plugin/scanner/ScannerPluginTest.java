/*
 * Pushes QR generation and scanning through the scanner plugin's event handlers. A generated code
 * is drawn into a synthetic camera frame, with its luminance plane on a white margin, and must
 * scan back to its exact text. A flat gray frame must scan to null.
 */
package com.lemon.faceu.plugin.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lemon.faceu.common.events.GenerateQrCodeEvent;
import com.lemon.faceu.common.events.ScanBitmapEvent;
import com.lemon.faceu.sdk.d.EventPool;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerPluginTest {
    /**
     * The white border around the code in the frame is 10 pixels wide on each side.
     */
    private static final int MARGIN = 10;

    @Before
    public void loadScannerPlugin() {
        // init runs before every test so the plugin handles the events published below.
        new Plugin().init();
    }

    @Test
    public void generatedCodeSeenInAFrameScansBackToItsContent() {
        GenerateQrCodeEvent generate = new GenerateQrCodeEvent();
        // The content mixes query parameters with non-ASCII characters, so the round trip also
        // checks that text encoding is preserved.
        generate.qrContent = "faceu://addfriend?uid=42&name=\u5c0f\u660e";
        generate.width = 240;
        generate.height = 240;
        // The plugin fills qrBitmap in the same event object, so it can be read right after
        // publish.
        EventPool.getInstance().publish(generate);

        ScanBitmapEvent scan = frameOf(generate.qrBitmap);
        EventPool.getInstance().publish(scan);
        assertEquals(generate.qrContent, scan.scanResult);
    }

    @Test
    public void frameWithoutCodeScansToNull() {
        ScanBitmapEvent scan = new ScanBitmapEvent();
        scan.width = 120;
        scan.height = 120;
        // Width times height times 3/2 is the frame size with its chroma data; 120 by 120 gives
        // 21600 bytes, all set to 200 so no pattern appears.
        scan.data = new byte[scan.width * scan.height * 3 / 2];
        Arrays.fill(scan.data, (byte) 200);
        EventPool.getInstance().publish(scan);
        assertNull(scan.scanResult);
    }

    /** A camera frame (luminance plane first) showing the bitmap on white, with a white margin. */
    private static ScanBitmapEvent frameOf(Bitmap bitmap) {
        ScanBitmapEvent scan = new ScanBitmapEvent();
        scan.width = bitmap.getWidth() + 2 * MARGIN;
        scan.height = bitmap.getHeight() + 2 * MARGIN;
        // For a 240 by 240 bitmap the frame is 260 by 260, 101400 bytes; only the first 67600, the
        // luminance plane, are drawn, and the rest stays 255.
        scan.data = new byte[scan.width * scan.height * 3 / 2];
        Arrays.fill(scan.data, (byte) 255);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                // Weighted gray, for example pure red gives 255 times 299 over 1000, which is 76.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Blends onto white by alpha: an opaque pixel keeps its gray and a fully
                // transparent one becomes 255, so transparent areas read as margin.
                int onWhite = (gray * alpha + 255 * (255 - alpha)) / 255;
                scan.data[(y + MARGIN) * scan.width + x + MARGIN] = (byte) onWhite;
            }
        }
        return scan;
    }
}
