/*
 * Builds circular avatars, ringed badges, four-wedge composites and dot masks on new ARGB_8888
 * bitmaps using Canvas and Porter-Duff modes. Alignment turns an offset and flag bits into the
 * top-left corner of a smaller box inside a larger one. It places the crop windows in circleAvatar
 * and cornerBadge and the ringed square in overlayWithBorder. The recurring trick is to MULTIPLY
 * an opaque white shape over an image, which keeps the pixels under the shape and clears the rest,
 * then use DST_OUT or XOR to punch holes. Each public method returns a new bitmap and recycles the
 * temporary bitmaps it created.
 */
package com.lemon.faceu.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapComposer {

    /**
     * Alignment flags: 1 left, 2 right, 4 top, 8 bottom, 0x10 center,
     * 0x20 center horizontal, 0x40 center vertical.
     */
    public static class Alignment {
        /**
         * The default of 5 means left plus top, though the only constructor overwrites it.
         */
        private int flags = 5;
        private int offsetX = 0;
        private int offsetY = 0;

        public Alignment(int offsetX, int offsetY, int flags) {
            this.flags = flags;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * Left (1) needs no test because offsetX measured from the left edge is the starting
         * value. The right flag is checked last, so it wins over centring. Example: bgWidth 100,
         * bmpWidth 40 and offsetX 5 give 35 when centred (50 + 5 - 20) and 55 with flag 2 (100 - 5
         * - 40).
         */
        public int computeX(int bgWidth, int bmpWidth) {
            int x = offsetX;
            if ( (flags & 0x10) == 0x10 || (flags & 0x20) == 0x20) {
                x = (bgWidth / 2 + offsetX) - bmpWidth / 2;
            }

            if ( (flags & 2) == 2 ) {
                x = bgWidth - offsetX - bmpWidth;
            }

            return x;
        }

        /**
         * Same rules vertically: top is the default and bottom (8) overrides centring. When
         * centred, the offset shifts the box downward, but with the bottom flag it is measured
         * upward from the bottom edge.
         */
        public int computeY(int bgHeight, int bmpHeight) {
            int y = offsetY;
            if ( (flags & 0x10) == 0x10 || (flags & 0x40) == 0x40) {
                y = (bgHeight / 2 + offsetY) - bmpHeight / 2;
            }

            if ( (flags & 8) == 8) {
                y = bgHeight - offsetY - bmpHeight;
            }

            return y;
        }

    }

    /**
     * Draws bg unchanged, then a circular crop of fg scaled into a square of side 2*bgThick with
     * an inner and an outer ring around it. bgAlignment positions the whole ringed disc, of
     * diameter 2*(bgThick+innerThick+outterThick), inside bg, and the result keeps bg's size.
     */
    public static Bitmap overlayWithBorder(Bitmap bg, Alignment bgAlignment, Bitmap fg, int bgThick, int fgRadius,
                                           Alignment fgAlignment, int innerThick, int innerColor, int outterThick, int outterColor) {
        final int width = bg.getWidth();
        final int height = bg.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // fg is cut to a circle of diameter 2*fgRadius, with the area outside filled with colour
        // 0, before it is scaled down to fit inside the rings.
        Bitmap bgBmp = circleAvatar(fg, fgAlignment, fgRadius, 0, false);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bg, 0, 0, paint);

        int totalThick = outterThick + innerThick + bgThick;
        final int cirDia = totalThick * 2;
        // 计算矩形框的位置
        int bgX = bgAlignment.computeX(width, cirDia);
        int bgY = bgAlignment.computeY(height, cirDia);
        int bmpDia = 2 * bgThick;
        // The avatar square is inset by both ring thicknesses so the rings can surround it.
        // Example: outterThick 4, innerThick 2 and bgThick 20 give cirDia 52, the avatar at bgX+6
        // with side 40, and the circle centre at bgX+26.
        int bmpX = bgX + outterThick + innerThick;
        int bmpY = bgY + outterThick + innerThick;

        int circleX = bmpX + bgThick;
        int circleY = bmpY + bgThick;

        // 置入充满背景色的头像
        canvas.drawBitmap(bgBmp, new Rect(0, 0,  bgBmp.getWidth(), bgBmp.getHeight()), new Rect(bmpX, bmpY, bmpX + bmpDia, bmpY + bmpDia), paint);

        // 先外圈
        if ( outterThick > 0 ) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(outterColor);
            paint.setStrokeWidth(outterThick);
            // The stroke is centred on the radius, so half the thickness past the inner ring fills
            // the outer band.
            float radius = (float) (bgThick + innerThick + outterThick / 2);
            canvas.drawCircle(circleX, circleY, radius, paint);
        }

        // 再画内圈
        if ( innerThick > 0 ) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(innerColor);
            paint.setStrokeWidth(innerThick);
            // With the numbers above, the inner stroke is centred at 21 and spans 20 to 22, just
            // outside the avatar edge, while the outer stroke is centred at 24 and spans 22 to 26.
            // Thicknesses are halved with integer division, so an odd thickness rounds the centre
            // radius down.
            float radius = (float) (bgThick + innerThick / 2);
            canvas.drawCircle(circleX, circleY, radius, paint);
        }

        // Only the temporary circle is recycled; bg and fg stay with the caller.
        bgBmp.recycle();
        return result;
    }

    /**
     * Splits a size by size square into four triangles that meet at the centre, each filled from
     * its own source bitmap through cornerBadge. The per-corner Alignment chooses which window of
     * that source is shown. With an odd size, size / 2 truncates and the halves do not meet
     * exactly.
     */
    public static Bitmap composeFourCorners(Bitmap top, Alignment topAlign, Bitmap bottom, Alignment bottomAlign,
                                            Bitmap left, Alignment leftAlign, Bitmap right, Alignment rightAlign, int size) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Recording the save count lets the single restoreToCount below pop all four saveLayer
        // calls at once, compositing the layers back onto result.
        int count = canvas.getSaveCount();

        canvas.saveLayer(0, 0, size, size, null,
                Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // The top wedge fills the upper half and is drawn at the origin. The right and bottom
        // halves are shifted by size / 2, and the left half starts at the origin again.
        Bitmap green = cornerBadge(top, 4, topAlign, size);
        canvas.drawBitmap(green, 0, 0, paint);
        green.recycle();


        canvas.saveLayer(0, 0, size, size, null,
                Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        Bitmap yellow = cornerBadge(right, 2, rightAlign, size);
        canvas.drawBitmap(yellow, size / 2, 0, paint);
        yellow.recycle();

        canvas.saveLayer(0, 0, size, size, null,
                Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        Bitmap red = cornerBadge(bottom, 8, bottomAlign, size);
        canvas.drawBitmap(red, 0, size / 2, paint);
        red.recycle();

        canvas.saveLayer(0, 0, size, size, null,
                Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        Bitmap blue = cornerBadge(left, 1, leftAlign, size);
        canvas.drawBitmap(blue, 0, 0, paint);
        blue.recycle();

        canvas.restoreToCount(count);
        paint.setXfermode(null);
        return result;
    }

    /**
     * Fills a disc whose bounding square starts at (offsetX, offsetY) and leaves everything else
     * transparent, which makes the bitmap usable as a MULTIPLY mask.
     */
    private static Bitmap createCircle(int width, int height, int radius, int offsetX, int offsetY, int color) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(offsetX + radius, offsetY + radius, radius, paint);
        return bitmap;
    }

    /**
     * Returns a size by size/2 bitmap holding an opaque triangle with its base along the top edge
     * and its apex at the middle of the bottom edge, which is the top wedge of a size by size
     * square.
     */
    private static Bitmap createTriangle(int size, int color) {
        final Bitmap bitmap = Bitmap.createBitmap(size, size / 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(size, 0);
        path.lineTo(size / 2, size / 2);
        path.close();
        canvas.drawPath(path, paint);

        return bitmap;
    }

    /**
     * Crops a bmpWidth by bmpHeight window of bmp, positioned by offset, onto a green base. It
     * then multiplies by the triangle rotated into the requested quarter, so only that wedge
     * survives. Gravity bits are tested in the order left, right, top, bottom, and the first match
     * wins; with none set it throws IllegalStateException.
     */
    private static Bitmap cornerBadge(Bitmap bmp, int gravity, Alignment offset, int size) {
        int bmpWidth = 0;
        int bmpHeight = 0;
        int tranX = 0;
        int tranY = 0;
        int degrees = 0;

        // gravity: 1 left, 2 right, 4 top, 8 bottom
        if (  (gravity & 1) == 1 ) {
            bmpWidth = size / 2;
            bmpHeight = size;
            degrees = 270;
        } else if ( (gravity & 2) == 2 ) {
            bmpWidth = size / 2;
            bmpHeight = size;
            // Rotating the top wedge 90 degrees about the square's centre lands it in the right
            // half, with x from size/2 to size, so shifting it left by size/2 brings it into this
            // half-width bitmap. Bottom does the same on y after a 180-degree turn, while left
            // (270) and top (0) already sit at the origin.
            tranX = - size / 2;
            degrees = 90;
        } else if ( (gravity & 4) == 4 ) {
            bmpWidth = size;
            bmpHeight = size / 2;
            degrees = 0;
        } else if ( (gravity & 8) == 8 ) {
            bmpWidth = size;
            bmpHeight = size / 2;
            tranY = - size / 2;
            degrees = 180;
        } else {
            throw new IllegalStateException("没有提供方位信息!");
        }

        // The green base stays visible wherever the drawn window leaves pixels transparent.
        Bitmap result = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int color = 0xff00ff00;
        canvas.drawColor(color);
        int srcX = offset.computeX(bmp.getWidth(), bmpWidth);
        int srcY = offset.computeY(bmp.getHeight(), bmpHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bmp, new Rect(srcX, srcY, srcX + bmpWidth, srcY + bmpHeight),
                new Rect(0, 0, bmpWidth, bmpHeight), paint);


        Bitmap triangle = createTriangle(size, 0xffffffff);
        Matrix m = new Matrix();
        m.postRotate(degrees, size / 2, size / 2);
        m.postTranslate(tranX, tranY);
        // MULTIPLY takes the product of the alphas, so pixels outside the white triangle, where
        // the triangle bitmap is transparent, are cleared, and pixels inside keep their colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(triangle, m, paint);
        paint.setXfermode(null);

        triangle.recycle();

        return result;
    }

    /**
     * 将正方形的头像变成圆形头像
     * @param bmp 需要转换的原图
     * @param offset 当抠图时，抠图的起点坐标位置
     * @param radius 圆形头像的半径
     * @param cutBkg 抠图时用的填充色，即镂空的背景色
     * @param auto 为true的话头像不缩放
     */
    public static Bitmap circleAvatar(Bitmap bmp, Alignment offset, int radius, int cutBkg, boolean auto) {
        final int dia = 2 * radius;

        // The crop window of side dia is placed inside bmp by offset. Example: a 200x200 bmp with
        // radius 50, the centre flag and zero offsets gives srcX = srcY = 100 - 50 = 50, so the
        // window spans 50 to 150.
        int srcX = offset.computeX(bmp.getWidth(), dia);
        int srcY = offset.computeY(bmp.getHeight(), dia);

        // 如果是auto状态的话需要生成与原图一样大小的图
        Bitmap bgBmp = Bitmap.createBitmap(auto ? bmp.getWidth() : dia, auto ? bmp.getHeight() : dia, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(bgBmp);
        final Rect rect = new Rect(srcX, srcY, srcX + dia, srcY + dia);
        // In auto mode the whole image is copied unscaled, and the circle is later drawn at (srcX,
        // srcY) in a full-size mask. Otherwise only the window is copied, into a dia by dia
        // square.
        if ( auto ) {
            canvas.drawBitmap(bmp, 0, 0, paint);
        } else {
            canvas.drawBitmap(bmp, rect, new Rect(0, 0, dia, dia), paint);
        }

        final int color = 0xffffffff;

        // 产生圆形头像图
        Bitmap circleBmp = createCircle(auto ? bmp.getWidth() : dia, auto ? bmp.getHeight() : dia, radius, auto ? srcX : 0, auto ? srcY : 0, color);
        // Multiplying by the white disc clears every pixel of bgBmp outside the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(circleBmp, 0, 0, paint);
        paint.setXfermode(null);

        Bitmap result = Bitmap.createBitmap(bgBmp.getWidth(), bgBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCan = new Canvas(result);
        // The cut-out supplies cutBkg everywhere except the circle. bgBmp is then drawn over it
        // with no xfermode, so the circle shows the image and the rest shows cutBkg.
        Bitmap cutOutCircleBmp = cutOutWithColor(circleBmp, cutBkg);
        resultCan.drawBitmap(cutOutCircleBmp, 0, 0, paint);
        resultCan.drawBitmap(bgBmp, 0, 0, paint);

        circleBmp.recycle();
        cutOutCircleBmp.recycle();
        bgBmp.recycle();
        return result;
    }



    /**
     * 根据一个圆形的图片（中间是透明的）将背景区域（被抠掉的区域）填充为指定的颜色
     */
    public static Bitmap cutOutWithColor(Bitmap bmp, int color) {
        Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(color);
        // DST_OUT scales the fill by one minus the source alpha. The fill stays where bmp is
        // transparent and is removed where bmp is opaque, leaving a hole in the shape of bmp.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return result;
    }

    /**
     * 生成一个简单的图形
     * @param bgRadius 主图的半径
     * @param bgColor 整个图的背景色
     * @param bmpColor 主图的颜色
     * @param offset 主图与背景图之间的间隙，即背景图比主图大的宽度
     * @param colorOutterBarThick 外框颜色条的宽度
     * @param colorOutterBarColor 外框颜色条的颜色
     * @param colorInnerBarThick 内框颜色条的宽度
     * @param colorInnerBarColor 内框颜色条的颜色
     * @return 复合好的Bitmap
     */
    public static Bitmap createRingBitmap(int bgRadius, int bgColor, int bmpColor, int offset,
                                           int colorOutterBarThick, int colorOutterBarColor,
                                           int colorInnerBarThick, int colorInnerBarColor) {
        // The bitmap is sized so both rings and the offset gap fit inside it. Example: bgRadius
        // 30, inner 4, outer 6 and offset 2 give radius 42 and an 84x84 bitmap. The inner stroke
        // is centred at 32 and covers 30 to 34, the outer one is centred at 37 and covers 34 to
        // 40, and 40 to 42 keeps bgColor.
        final int radius = bgRadius + colorInnerBarThick + colorOutterBarThick + offset;
        Bitmap bg = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas c = new Canvas(bg);
        c.drawColor(bgColor);

        // Paint still has its default fill style here, so this draws a solid disc; the ring steps
        // below switch it to STROKE.
        p.setColor(bmpColor);
        c.drawCircle(radius, radius, bgRadius, p);

        // 再画内圈
        if ( colorInnerBarThick > 0 ) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(colorInnerBarColor);
            p.setStrokeWidth(colorInnerBarThick);
            float innerRingRadius = (float) (bgRadius + colorInnerBarThick/ 2) ;
            c.drawCircle(radius, radius, innerRingRadius, p);
        }

        // 先外圈
        if ( colorOutterBarThick > 0 ) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(colorOutterBarColor);
            p.setStrokeWidth(colorOutterBarThick);
            float outerRingRadius = (float) (bgRadius + colorInnerBarThick + colorOutterBarThick / 2);
            c.drawCircle(radius, radius, outerRingRadius, p);
        }

        return bg;
    }

    public static Bitmap createSolidColor(int width, int height, int color) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas c = new Canvas(bmp);
        paint.setColor(color);
        c.drawRect(0, 0, width, height, paint);
        return bmp;
    }

    /**
     * 生成一图一个N * M的0，1网阵图，0在底图上不显示，1显示为指定的颜色，主要用来处理一下位图合成
     * @param width 宽
     * @param height 高
     * @param numX 水平方向点的数目
     * @param numY 垂直方向点的数目
     * @param colorOne 点显示的颜色
     */
    public static Bitmap createDotGrid(int numX, int numY, int width, int height, int colorOne) {
        // Each cell is width/numX by height/numY, the dots sit at cell centres, and the radius is
        // half the smaller cell side. Example: 100x60 with numX 5 and numY 3 gives 20x20 cells,
        // radius 10, centres at x 10 to 90 in steps of 20 and at y 10, 30 and 50. A numX or numY
        // of zero throws ArithmeticException from the integer division.
        final int dotRadius = Math.min(width / numX, height / numY) / 2;
        final int startX = width / (2 * numX);
        final int startY = height / (2 * numY);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Canvas c = new Canvas(bmp);
        paint.setColor(colorOne);

        for ( int y = 0, row = 0; row < numY; ++row, y += height / numY) {
            for ( int col = 0; col < numX; ++col ) {
                c.drawCircle(startX + width / numX * col, startY + y, dotRadius, paint);
            }
        }

        return bmp;
    }


    /**
     * 创建xor的图片
     * @param numX 水平方向点的数目
     * @param numY 垂直方向点的数目
     * @param width 宽度
     * @param height 高度
     * @param totalColor 完全填充的颜色
     */
    public static Bitmap createXorOverlay(int numX, int numY, int width, int height, int totalColor) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Canvas c = new Canvas(bmp);

        Bitmap bigSquare = createSolidColor(width, height, totalColor);
        c.drawBitmap(bigSquare, 0, 0, paint);
        bigSquare.recycle();

        // XOR leaves alpha Sa + Da - 2*Sa*Da, so where an opaque dot lands on the opaque fill,
        // both vanish and a transparent hole is punched. Between the dots the fill is unchanged.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        Bitmap smallDots = createDotGrid(numX, numY, width, height, 0xffffffff);
        c.drawBitmap(smallDots, 0, 0, paint);
        smallDots.recycle();

        return bmp;
    }
}
