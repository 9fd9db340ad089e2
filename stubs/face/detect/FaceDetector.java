// Stand-in for the native SenseTime face tracker (libst_mobile behind face.detect.FaceDetector),
// which cannot be had. It initializes and answers every frame, finding nothing: no face, no hand,
// no action, and an empty (all background) mask of the frame's size.
package face.detect;

import com.sensetime.stmobile.STHumanAction;
import com.sensetime.stmobile.model.STImage;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STRect;

public class FaceDetector {
    boolean initialized;

    public boolean initialize(int config) {
        initialized = true;
        return true;
    }

    /**
     * Detects in an image of width x height pixels; null when not initialized or the image is
     * smaller than its size says.
     */
    public STHumanAction detect(byte[] image, int format, int detectFlags, int rotateMode, int width, int height) {
        if (!initialized || image == null || width <= 0 || height <= 0 || image.length < width * height) {
            return null;
        }
        return new STHumanAction(new STMobile106[0], 0, new STRect[0], 0,
                new STImage(new byte[width * height], width, height));
    }

    /**
     * Detects the faces of an ARGB_8888 picture (as the SDK's still-image call does); null when
     * not initialized or the picture cannot be read.
     */
    public STMobile106[] detect(android.graphics.Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        STHumanAction action = detect(pixels.array(), 6, 1, 0, width, height);
        return action == null ? null : action.getMobileFaces();
    }

    public void release() {
        initialized = false;
    }
}
