/*
 * Builds one composite bitmap from the image files of a grid template and hands it to a
 * ComposeCallback. start() runs composeByType on an io thread and delivers the outcome on the main
 * thread. Layout type 1 tiles the cell images onto a canvas made by getCanvas, type 2 lays the
 * second image over the first with a white border, and type 3 passes four images to
 * composeFourCorners. Each branch stores its output in the shared result field, which the success
 * callback reads. getCanvas also sets scale, which composeGrid reads afterwards, so the canvas
 * must be made before any cell is drawn.
 */
package com.lemon.faceu.gridcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.BitmapComposer.Alignment;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

@NBSInstrumented
public class BitmapComposer {

    /**
     * Both methods run on the main thread; onSuccess receives the result field as composing left
     * it.
     */
    interface ComposeCallback {
        void onSuccess(Bitmap bitmap);
        void onFailed();
    }

    /**
     * Paths are in cell order: entry i is drawn into cell i of pages, so composeGrid needs at
     * least as many paths as pages, and composeQuad needs four.
     */
    List<String> paths;
    GridTemplate gridStruct; //模板布局。是否有边框
    List<GridCell> pages;
    ComposeCallback callback;
    Bitmap result; // 结果
    long startTime;

    final float largeSize = 1440;
    final float smallSize = 1280;
    /**
     * Divisor for cell images in square regular grids. getCanvas writes it and composeGrid reads
     * it, and the value 1 means the images are drawn at full size.
     */
    float scale = 1;

    public BitmapComposer(GridTemplate gridStruct, List<String> paths, ComposeCallback callback) {
        this.gridStruct = gridStruct;
        this.paths = paths;
        pages = this.gridStruct.getPages();
        this.callback = callback;
    }

    void start() {
        startTime = System.currentTimeMillis();
        Observable
            .just(1)
            .map(new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer integer) throws Exception {
                    // Decoding and drawing happen here, off the main thread.
                    return composeByType(gridStruct.getLayoutType());
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean ok) throws Exception {
                    if (ok) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailed();
                    }
                }
            }, new Consumer<Throwable>() {
                // An exception thrown while composing ends here as onFailed, for example a null
                // bitmap or a path index past the end of the list.
                @Override
                public void accept(Throwable throwable) throws Exception {
                    callback.onFailed();
                }
            });

    }

    /**
     * Returns true on every path, even for an unknown type where nothing is drawn, so failure
     * reaches the callback only through a thrown exception.
     */
    boolean composeByType(int layoutType) {
        switch (layoutType) {
            case 1:
                composeGrid();
                break;
            case 2:
                composeOverlay();
                break;
            case 3:
                composeQuad();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The canvas size comes from the first image alone, so every cell image is expected to have
     * its size; the new bitmap becomes result, and its canvas draws with bitmap filtering and
     * antialiasing.
     */
    Canvas getCanvas() {
        GridCell first = pages.get(0);
        Bitmap sample = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(0));
        int w = sample.getWidth();
        int h = sample.getHeight();
        int rows = gridStruct.getRows();
        int cols = gridStruct.getCols();

        int newWidth;
        int newHeight;

        if (first.isRegularCell()) {
            //行列相等时统一缩放到标准分辨率
            if (rows == cols) {
                // The longer side of the whole grid becomes standardSize: with a 1080x1440 image,
                // a 2x2 grid and 1280, scale = 2880/1280 = 2.25, giving a 960x1280 canvas.
                float standardSize = gridStruct.getRatioType() == 2 ?
                        largeSize : smallSize;
                if (w >= h) {
                    scale = (w * cols) / standardSize;
                } else {
                    scale = (h * rows) / standardSize;
                }
                newWidth = (int) ((w * cols) / scale);
                newHeight = (int) ((h * rows) / scale);
            } else {
                // Regular grids that are not square keep full resolution, so the canvas is exactly
                // cols images wide and rows images high.
                scale = 1;
                newWidth = w * cols;
                newHeight = h * rows;
            }
        } else {
            // Irregular cells give a square canvas whose side is the image width when rows >= cols
            // and its height otherwise; composeGrid crops strips that fill that square.
            newWidth = rows >= cols ? w : h;
            newHeight = rows >= cols ? w : h;
        }
        result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return canvas;
    }

    void composeGrid() {
        Canvas canvas = getCanvas();
        int rows = gridStruct.getRows();
        int cols = gridStruct.getCols();

        for (int i = 0; i < pages.size(); i++) {
            GridCell cell = pages.get(i);
            Bitmap bmp = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(i));
            Bitmap bitmap = bmp;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (!cell.isRegularCell()) {
                // Takes a centred horizontal band of height w / rows. For a 1080x1920 image with 3
                // rows the band is 360 high and starts at y 780, and three such bands stack to
                // 1080, which matches the canvas side.
                if (rows > cols) {
                    bitmap = Bitmap.createBitmap(bmp, 0, (h - w / rows) / 2, w, w / rows, null, false);
                } else {
                    bitmap = Bitmap.createBitmap(bmp, (w - h / cols) / 2, 0, h / cols, h, null, false);
                }
                w = bitmap.getWidth();
                h = bitmap.getHeight();
            } else if (rows == cols) {
                // Each image is shrunk by the same divisor as the canvas, so the tiles fill it
                // exactly.
                if (scale != 1) {
                    bitmap = BitmapUtil.scaleBitmap(bitmap, w / scale, h / scale);
                    w = bitmap.getWidth();
                    h = bitmap.getHeight();
                }
            }
            if (gridStruct.isBordered()) {
                bitmap = com.lemon.faceu.common.util.BitmapComposer.circleAvatar(
                        bitmap, new Alignment(0, 0, 16), bitmap.getWidth() / 2, Color.WHITE, true);
            }
            // The position uses the size measured before the border was added. With cols 2, i = 3
            // lands in row 1, column 1, at (w, h).
            int row = i / cols;
            int left = i % cols * w;
            int top = row * h;
            canvas.drawBitmap(bitmap, left, top, null);
        }
    }

    void composeOverlay() {
        //For overlay, path0 is the base image.
        Bitmap base = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(0));
        Bitmap top = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(1));
        GridCell topCell = pages.get(1);

        // Half a percent of the top image width: a width of 1080 gives round(5.4) = 5.
        int padding = Math.round(top.getWidth() * 0.005f);

        // Reads the second point's x as a fraction of the width: x 0.9 on a 1080-wide image gives
        // a margin of 108 on both axes.
        int margin = Math.round((1 - topCell.getPoints().get(1).x) * top.getWidth());

        Alignment topAlign = new Alignment(margin, margin, 10);

        Point baseSize = GridSizeCalculator.calcSize(gridStruct, 0,
                CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()));
        Point topSize = GridSizeCalculator.calcSize(gridStruct, 1,
                CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()));

        // Integer arithmetic scales the top cell's layout width to image pixels and then halves
        // it: 300 * 1080 / 900 = 360, giving 180, and 175 is passed after removing a padding of 5.
        int cornerRadius = Math.round(topSize.x * top.getWidth() / baseSize.x) / 2;

        result = com.lemon.faceu.common.util.BitmapComposer.overlayWithBorder(base, topAlign, top,
                cornerRadius - padding, top.getWidth() / 2, new Alignment(0, 0, 16), 0, 0, padding, Color.WHITE);
    }

    void composeQuad() {
        Bitmap img1 = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(0));
        Bitmap img2 = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(1));
        Bitmap img3 = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(2));
        Bitmap img4 = NBSBitmapFactoryInstrumentation.decodeFile(paths.get(3));

        // A quarter of the second image's width is used as the offset in the Alignments, and that
        // full width is the final argument.
        int space = img2.getWidth() / 4;
        Alignment margin1 = new Alignment(
                0, space, 4);
        Alignment margin2 = new Alignment(
                space, 0, 2);

        // The images are passed in the order 2, 4, 1, 3, each paired with its own Alignment.
        result = com.lemon.faceu.common.util.BitmapComposer.composeFourCorners(img2, margin1, img4,
                new Alignment(0, space, 8),
                img1, new Alignment(space, 0, 1), img3, margin2, img2.getWidth());
    }
}
