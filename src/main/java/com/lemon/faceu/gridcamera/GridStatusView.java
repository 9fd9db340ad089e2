/*
 * Draws a small status thumbnail of a multi-shot grid layout in the center of the view. On top of
 * the camera preview it also draws a full-view dimming layer with one shape cleared. update reads
 * the layout type, rows, columns, ratio and bordered flag, plus the progress counters, from the
 * GridCameraManager singleton. It sizes the preview area for the album ratio and pre-renders
 * bitmaps through one of three setup paths: rectangles or circles, a box with a circle, or four
 * triangles. onDraw only draws those cached bitmaps, and draws nothing until update has run once.
 */
package com.lemon.faceu.gridcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

/**
 * All drawing state lives in package-private fields; update writes them and onDraw reads them. The
 * bitmaps are rebuilt from scratch on each update.
 */
public class GridStatusView extends View {

    // layout variables
    Bitmap regularBitmap;
    /**
     * Status layer for a non-bordered regular grid: the fill of each cell plus its outline, laid
     * over regularBitmap.
     */
    Bitmap cellFillBitmap;
    /**
     * Opaque cell rectangles, used with DST_OUT to punch the cells out of the rounded background.
     */
    Bitmap cellMaskBitmap;
    /**
     * Full-view dimming layer with a centered rectangle cleared; it is only built when the current
     * cell is not a regular cell.
     */
    Bitmap regularMask;
    RectF regularRect;
    /**
     * Cell rectangles in grid-bitmap coordinates, row-major, so index = row * columns + col.
     */
    RectF[] cellRects;
    float cellWidth;
    float cellHeight;
    float gridWidth;
    float gridHeight;
    /**
     * Preview area in pixels, chosen by albumRatioType in update; the masks are built at this
     * size.
     */
    int viewWidth;
    int viewHeight;
    int rows;
    int columns;
    /**
     * Top-left corner of the thumbnail, centered in the preview area; endPoint is the opposite
     * corner.
     */
    PointF startPoint;
    PointF endPoint;
    /**
     * Spacing between cells, and also the stroke width of the outer ring in the circle layout.
     */
    float gapWidth = CommonUtils.dpToPx(2.5f);
    /**
     * Clamped to at least one pixel: if dpToPx(0.6f) returns 0.45, the width becomes 1.
     */
    float strokeWidth = CommonUtils.dpToPx(0.6f) < 1 ? 1: CommonUtils.dpToPx(0.6f);
    float cornerRadius = CommonUtils.dpToPx(3);
    /**
     * Thumbnail width; its height is derived from the template ratio in update.
     */
    float defaultGridSize = CommonUtils.dpToPx(40);
    int gridType;
    /**
     * Cells whose index is below this count are painted with donePaint.
     */
    int completedCount;
    /**
     * Index of the highlighted cell. It also selects cellState and the triangle cleared by the
     * triangle mask.
     */
    int currentIndex;
    /**
     * Total count from the manager. It sets the number of triangle paths, and a value of 2 changes
     * the inner-circle color in the circle layout.
     */
    int stateIndex;
    /**
     * Stays false until the first update, so onDraw never touches gridInfo or cellState before
     * they are set.
     */
    boolean hasLayout = false;
    /**
     * When true, onDraw skips the thumbnail bitmaps but still draws the masks.
     */
    boolean composing = false;

    // color variables
    int transparentColor;
    int whiteColor;
    /**
     * Dimming color shared by all three full-view masks.
     */
    int maskColor;
    int semiTransparentColor;
    int sixtyFivePercentColor;
    int seventyPercentColor;
    int hintColor;
    int shadowColor;

    // paint
    Paint fillPaint; // for background
    Paint maskPaint; // for mask, camera view
    /**
     * Outline paint with a transparent color and a shadow layer of radius strokeWidth and zero
     * offset.
     */
    Paint strokePaint; // for stroke
    Paint shapePaint; // for creating shapes
    Paint highlightPaint; // for mark current photo position
    Paint donePaint; // for marker that camera has taken
    /**
     * Fill for cells not yet taken; its color is transparent, so drawing with it leaves the pixels
     * beneath unchanged.
     */
    Paint emptyStrokePaint; // for stroke but not show the finished bg
    /**
     * setUpCircleInfo assigns the colors of the circle paints on each update, based on
     * currentIndex.
     */
    Paint circlePaint;
    Paint circleInnerPaint;
    Paint ringPaint;
    Paint ringStrokePaint;

    // bitmap
    Bitmap circleMask;
    Bitmap triangleMask;

    // resource
    RectF innerRect;
    RectF viewRect;
    /**
     * Current template; cellState is its page at currentIndex.
     */
    GridTemplate gridInfo;
    GridCell cellState;
    Bitmap circleBitmap;
    Bitmap circleCutBitmap;
    float ringWidth = CommonUtils.dpToPx(2);
    /**
     * Destination of circleBitmap in view coordinates; it has the same bounds as innerRect.
     */
    RectF circleRect;
    Bitmap triangleBitmap;
    Bitmap triangleCutBitmap;

    /**
     * Every constructor calls init, so the paints exist before any update or onDraw.
     */
    public GridStatusView(Context context){
        super(context);
        init(context);
    }

    public GridStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GridStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setComposing(boolean isComposing) {
        composing = isComposing;
        // Redraws so the thumbnail is hidden or shown on the next frame.
        invalidate();
    }

    /**
     * Builds every paint once from resource colors. Only the circle paint colors change later, in
     * setUpCircleInfo.
     */
    void init(Context ctx) {
        // A software layer lets the shadow layers on non-text shapes render; older
        // hardware-accelerated canvases ignore them.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        whiteColor = ContextCompat.getColor(ctx, R.color.white);
        maskColor = ContextCompat.getColor(ctx, R.color.white_ninety_percent);
		semiTransparentColor = ContextCompat.getColor(ctx, R.color.white_fifty_percent);
		transparentColor = ContextCompat.getColor(ctx, R.color.transparent);
        hintColor = ContextCompat.getColor(ctx, R.color.app_color_hint);
        sixtyFivePercentColor = ContextCompat.getColor(ctx, R.color.white_sixty_five_percent);
        shadowColor = ContextCompat.getColor(ctx, R.color.black_twenty_percent);
        seventyPercentColor = ContextCompat.getColor(ctx, R.color.white_seventy_percent);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(semiTransparentColor);
        fillPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(maskColor);
        maskPaint.setAntiAlias(true);

        strokePaint = new Paint();
		strokePaint.setColor(transparentColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setShadowLayer(strokeWidth, 0, 0, shadowColor);

        shapePaint = new Paint();
        shapePaint.setColor(whiteColor);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setAntiAlias(true);

        emptyStrokePaint = new Paint();
		emptyStrokePaint.setColor(transparentColor);
        emptyStrokePaint.setStyle(Paint.Style.STROKE);
        emptyStrokePaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(hintColor);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);

        donePaint = new Paint();
        donePaint.setColor(sixtyFivePercentColor);
        donePaint.setStyle(Paint.Style.FILL);
        donePaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        circleInnerPaint = new Paint();
        circleInnerPaint.setStyle(Paint.Style.FILL);
        circleInnerPaint.setAntiAlias(true);

        // The stroke is gapWidth wide and is drawn on a rectangle inset by half a gap, so the
        // whole ring stays inside the bitmap.
        ringStrokePaint = new Paint();
        ringStrokePaint.setStyle(Paint.Style.STROKE);
        ringStrokePaint.setStrokeWidth(gapWidth);
        ringStrokePaint.setColor(semiTransparentColor);
        ringStrokePaint.setAntiAlias(true);

        ringPaint = new Paint();
		ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setAntiAlias(true);
		ringPaint.setColor(seventyPercentColor);
    }

    /**
     * Drops every cached bitmap. setUpCircleMask rebuilds only when circleMask is null, and onDraw
     * skips any layer left null, for example those of an inactive layout type.
     */
    void clearBitmaps() {
        cellMaskBitmap = null;
        regularBitmap = null;
        cellFillBitmap = null;
        circleBitmap = null;
        circleCutBitmap = null;
        triangleBitmap = null;
        triangleCutBitmap = null;
        regularMask = null;
        circleMask = null;
        triangleMask = null;
    }

    /**
     * Must run before anything is drawn, and again whenever the layout or progress changes. While
     * the view is GONE it still clears the bitmaps and returns, so onDraw then skips those layers.
     */
    public void update(int albumRatioType) {
        clearBitmaps();

        if (getVisibility() == View.GONE) {
            return;
        }

        // 2: square, 1: 4:3, otherwise full screen
        if (albumRatioType == 2) {
            // With a screen width of 1080, type 2 gives 1080x1080, and type 1 gives 1080x1440,
            // since 4320 / 3f = 1440.
            viewWidth = CommonUtils.getScreenWidth();
            viewHeight = CommonUtils.getScreenWidth();
        } else if (albumRatioType == 1) {
            viewWidth = CommonUtils.getScreenWidth();
            viewHeight = (int)(viewWidth * 4 / (float)3);
        } else {
            viewWidth = CommonUtils.getScreenWidth();
            viewHeight = CommonUtils.getScreenHeight();
        }
        viewRect = new RectF(0, 0, viewWidth, viewHeight);

        // The counters below are read fresh on each call; nothing is cached between updates.
        gridInfo = GridCameraManager.getInstance().getGridStruct();
        gridType = gridInfo.getLayoutType();
        rows = gridInfo.getRows();
        columns = gridInfo.getCols();
        float ratio = gridInfo.getRatio();
        // ratios below 0.75 are drawn with a fixed ratio of 0.72
        if (ratio < 0.75f) {
            ratio = 0.72f;
        }
        // With a width of 120px and a ratio of 0.5, the clamped ratio of 0.72 gives a height of
        // about 166.7px instead of 240px.
        gridWidth = defaultGridSize;
        gridHeight = gridWidth / ratio;
        // Centers the thumbnail: with a view width of 1080 and a grid width of 120, x = 480.
        startPoint = new PointF((viewWidth - gridWidth) / 2, (viewHeight - gridHeight) / 2);
        endPoint = new PointF(startPoint.x + gridWidth, startPoint.y + gridHeight);
        innerRect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        completedCount = GridCameraManager.getInstance().getSaveCount();
        stateIndex = GridCameraManager.getInstance().getTotalCount();
        currentIndex = GridCameraManager.getInstance().getCurrentIndex();
        // currentIndex must be a valid index into the pages list, or get throws
        // IndexOutOfBoundsException.
        cellState = gridInfo.getPages().get(currentIndex);

        // layout types: 1 regular grid, 2 circle, 3 triangle
        if (gridType == 1) {
            // The type checks are independent; an unknown type builds no bitmaps, and onDraw then
            // draws nothing for it.
            setUpRegularRectInfo(gridInfo.isBordered());
        }
        if (gridType == 2) {
            setUpCircleInfo();
        }
        if (gridType == 3) {
            setUpTriangleInfo();
        }

        hasLayout = true;
        invalidate();
    }

    void setUpRegularRectInfo(boolean isBordered) {
        // The width is truncated and the height rounded up, so a height of 166.7 becomes 167 and
        // the bitmap covers the fractional row.
        int realGridWidth = (int)gridWidth;
        int realGridHeight;

        if ((int)gridHeight < gridHeight) {
            realGridHeight = (int)gridHeight + 1;
        } else {
            realGridHeight = (int)gridHeight;
        }

        // ARGB_4444 keeps alpha, which the DST_OUT cutouts below need.
        regularBitmap = Bitmap.createBitmap(realGridWidth, realGridHeight, Bitmap.Config.ARGB_4444);

        // In the bordered variant each cell is a circle on a square pitch: 120px over 3 columns
        // gives each = 40, centers at 20, 60 and 100 on both axes, and a radius of 20 - ringWidth.
        if (isBordered) {
            // onDraw overlays this circle mask for bordered grids instead of regularMask.
            setUpCircleMask();
            Bitmap bmp = regularBitmap;
            Canvas canvas = new Canvas(bmp);

            float each = gridWidth / columns;
            float radius = each / 2 - ringWidth;

            for (int i = 0; i < rows * columns; i++) {
                int row = i / columns;
                int col = i % columns;
                if (i == currentIndex) {
                    canvas.drawCircle(each / 2 + col * each, each / 2 + row * each, radius, highlightPaint);
                } else {
                    canvas.drawCircle(col * each + each / 2, row * each + each / 2, radius, i < completedCount ? donePaint : emptyStrokePaint);
                }

                // The ring is centered at radius + ringWidth / 2, so its ringWidth-wide stroke
                // spans exactly from radius to radius + ringWidth. The two outlines trace its
                // inner and outer edges.
                canvas.drawCircle(each / 2 + col * each, each / 2 + row * each, ringWidth / 2 + radius, ringPaint);
                canvas.drawCircle(each / 2 + col * each, each / 2 + row * each, radius, strokePaint);
                canvas.drawCircle(each / 2 + col * each, row * each + each / 2, ringWidth + radius, strokePaint);
            }
        } else {
            if (!cellState.isRegularCell()) {
                setUpRegularMask();
            }

            // With a width of 120px, 3 columns and a gap of 7.5px: (120 - 4 * 7.5) / 3 = 30.
            cellWidth = (gridWidth - (columns + 1) * gapWidth) / columns;
            cellHeight = (gridHeight - (rows + 1) * gapWidth) / rows;

            cellRects = new RectF[rows * columns];
            for (int i = 0; i < cellRects.length; i++) {
                int row = i / columns;
                int col = i % columns;
                // Each cell is offset by the gaps before it: col 1 runs from 7.5 * 2 + 30 = 45 to
                // 75.
                cellRects[i] = new RectF(gapWidth * (col + 1) + cellWidth * col,
                                         gapWidth * (row + 1) + cellHeight * row,
                                         gapWidth * (col + 1) + (col + 1) * cellWidth,
                                         gapWidth * (row + 1) + (row + 1) * cellHeight);
            }

            // There are two layers: solid cell shapes for cutting, and the status colors with
            // outlines for filling.
            cellMaskBitmap = Bitmap.createBitmap(realGridWidth, realGridHeight, Bitmap.Config.ARGB_4444);
            cellFillBitmap = Bitmap.createBitmap(realGridWidth, realGridHeight, Bitmap.Config.ARGB_4444);
            Bitmap fillBmp = cellFillBitmap;
            Canvas fillCanvas = new Canvas(fillBmp);
            Bitmap maskBmp = cellMaskBitmap;
            Canvas maskCanvas = new Canvas(maskBmp);

            for (int i = 0; i < cellRects.length; i++) {
                maskCanvas.drawRect(cellRects[i], shapePaint);

                if (i == currentIndex) {
                    fillCanvas.drawRect(cellRects[i], highlightPaint);
                } else {
                    fillCanvas.drawRect(cellRects[i], i < completedCount ? donePaint : emptyStrokePaint);
                }
                fillCanvas.drawRect(cellRects[i], strokePaint);
            }

            Bitmap bmp = regularBitmap;
            Canvas canvas = new Canvas(bmp);

            canvas.drawRoundRect(new RectF(0, 0, gridWidth, gridHeight), cornerRadius, cornerRadius, fillPaint);

            Paint dstOutPaint = new Paint();
            dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            dstOutPaint.setAntiAlias(true);
            // DST_OUT clears the background wherever the mask is opaque, so the cells become holes
            // while the gaps keep the fill.
            canvas.drawBitmap(cellMaskBitmap, 0, 0, dstOutPaint);

            // The same paint, switched to SRC_OVER, lays the status layer into those holes.
            dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawBitmap(cellFillBitmap, 0, 0, dstOutPaint);

            // The outline is inset by half its width so the stroke is not clipped by the bitmap
            // edge.
            float inset = strokeWidth / 2;
            canvas.drawRoundRect(new RectF(inset, inset,
                                           gridWidth - inset, gridHeight - inset),
                                 cornerRadius, cornerRadius, strokePaint);
        }
    }

    /**
     * Builds a two-shot layout: a rounded box with a circle in its lower right at (0.66w, 0.66h).
     * At index 0 the box gets the highlight color; at any other index the circle does and the box
     * shows as done.
     */
    void setUpCircleInfo() {
        setUpCircleMask();
        int w = (int)gridWidth;
        int h = (int)gridHeight;

        circleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        circleCutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

        // For w = 120 this gives 24px, which is passed as the circle radius in the draws below.
        float diameter = 0.2f * w;

        if (currentIndex == 0) {
            circlePaint.setColor(hintColor);

            if (stateIndex == 2) {
                // At index 0 the inner circle is painted as done only when the total count is 2;
                // otherwise it stays transparent.
                circleInnerPaint.setColor(sixtyFivePercentColor);
            } else {
                circleInnerPaint.setColor(transparentColor);
            }
        } else {
            circlePaint.setColor(sixtyFivePercentColor);
            circleInnerPaint.setColor(hintColor);
        }

        Canvas canvas = new Canvas(circleBitmap);
        // ringRect is inset half a gap so the ring stroke fits, boxRect a full gap so the box sits
        // inside the ring, and strokeRect half a stroke for the outline.
        RectF ringRect = new RectF(0 + gapWidth / 2, 0 + gapWidth / 2, w - gapWidth / 2, h - gapWidth / 2);
        RectF boxRect = new RectF(0 + gapWidth, 0 + gapWidth, w - gapWidth, h - gapWidth);
        RectF strokeRect = new RectF(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);

        canvas.drawRoundRect(ringRect, cornerRadius, cornerRadius, ringStrokePaint);
        canvas.drawRoundRect(boxRect, cornerRadius / 2, cornerRadius / 2, circlePaint);
        canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, strokePaint);

        // The circle is drawn on its own bitmap so it can be laid over the hole cut in the box.
        Bitmap circleBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas circleCanvas = new Canvas(circleBmp);

        circleCanvas.drawCircle(w * 0.66f, h * 0.66f, diameter + ringWidth / 2, ringPaint);
        circleCanvas.drawCircle(w * 0.66f, h * 0.66f, diameter + ringWidth, strokePaint);
        circleCanvas.drawCircle(w * 0.66f, h * 0.66f, diameter, circleInnerPaint);
        circleCanvas.drawCircle(w * 0.66f, h * 0.66f, diameter, strokePaint);

        // The cut radius includes ringWidth, so the box is also cleared under the ring.
        new Canvas(circleCutBitmap).drawCircle(w * 0.66f, h * 0.66f, diameter + ringWidth, shapePaint);

        Paint dstOutPaint = new Paint();
        dstOutPaint.setAntiAlias(true);
        dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(circleCutBitmap, 0, 0, dstOutPaint);

        dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(circleBmp, 0, 0, dstOutPaint);

        circleRect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    /**
     * Builds four triangles meeting near the center, one based on each edge in the order left,
     * top, right, bottom. Each sits br in from the border.
     */
    void setUpTriangleInfo() {
        setUpTriangleMask();
        int w = (int)gridWidth;
        int h = (int)gridHeight;
        float br = CommonUtils.dpToPx(2);
        // edge = br / sqrt(2); for br = 6px it is about 4.24. Shifting the corners by it keeps
        // neighboring triangles apart along the diagonals.
        float edge = (float)Math.sqrt(br * br / 2);
        float cx = w / 2;
        float cy = h / 2;
        // The four assignments below require stateIndex to be at least 4.
        Path[] paths = new Path[stateIndex];
        Path tri1 = new Path();
        tri1.moveTo(br, h - br - edge);
        tri1.lineTo(br, br + edge);
        tri1.lineTo(cx - edge, cy);
        tri1.lineTo(br, h - br - edge);

        Path tri2 = new Path();
        tri2.moveTo(br + edge, br);
        tri2.lineTo(w - br - edge, br);
        tri2.lineTo(cx, cy - edge);
        tri2.lineTo(br + edge, br);

        Path tri3 = new Path();
        tri3.moveTo(w - br, br + edge);
        tri3.lineTo(w - br, h - br - edge);
        tri3.lineTo(cx + edge, cy);
        tri3.lineTo(w - br, br + edge);

        Path tri4 = new Path();
        tri4.moveTo(w - br - edge, h - br);
        tri4.lineTo(br + edge, h - br);
        tri4.lineTo(cx, cy + edge);
        tri4.lineTo(w - br - edge, h - br);

        paths[0] = tri1;
        paths[1] = tri2;
        paths[2] = tri3;
        paths[3] = tri4;

        triangleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        triangleCutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas cutCanvas = new Canvas(triangleCutBitmap);
        for (Path path : paths) {
            cutCanvas.drawPath(path, shapePaint);
        }

        Bitmap cropBmp = triangleBitmap;
        RectF viewRectF = new RectF(0, 0, w, h);
        RectF strokeRect = new RectF(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
        Canvas canvas = new Canvas(cropBmp);
        // The rounded background and outline are drawn first, the triangles are cleared by
        // DST_OUT, and the status fills are then drawn into them.
        canvas.drawRoundRect(viewRectF, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, strokePaint);
        Paint dstOutPaint = new Paint();
        dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        dstOutPaint.setAntiAlias(true);
        canvas.drawBitmap(triangleCutBitmap, 0, 0, dstOutPaint);

        dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Same coloring rule as the other layouts: the current index is highlighted, lower indices
        // show as done, and the rest stay transparent.
        for (int i = 0; i < stateIndex; i++) {
            if (i == currentIndex) {
                canvas.drawPath(paths[i], highlightPaint);
            } else {
                canvas.drawPath(paths[i], i < completedCount ? donePaint : emptyStrokePaint);
            }
            canvas.drawPath(paths[i], strokePaint);
        }
    }

    /**
     * Clears a centered band. With more columns than rows it is a full-height column of width
     * viewHeight / columns; otherwise it is a full-width row of height viewWidth / rows. For
     * example, 2 rows and 1 column on 1080x1920 give a 1080x540 band starting at y = 690.
     */
    void setUpRegularMask() {
        regularMask = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);

        RectF rect;
        int rectWidth = columns > rows ? viewHeight / columns : viewWidth;
        int rectHeight = columns > rows ? viewHeight : viewWidth / rows;
        rect = new RectF((viewWidth - rectWidth) / 2, (viewHeight - rectHeight) / 2,
                         rectWidth + (viewWidth - rectWidth) / 2, rectHeight + (viewHeight - rectHeight) / 2);
        Bitmap shapeBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
        new Canvas(shapeBitmap).drawRect(rect, shapePaint);
        Canvas canvas = new Canvas(regularMask);
        canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
        // DST_OUT removes the dimming wherever the band is opaque.
        canvas.drawBitmap(shapeBitmap, 0, 0, getDstOutPaint());
    }

    /**
     * Both sides use the screen width, so the mask is square with a circle of radius width / 2.
     * The null check skips rebuilding until clearBitmaps resets it.
     */
    void setUpCircleMask() {
        if (circleMask == null) {
            int width = CommonUtils.getScreenWidth();
            int height = CommonUtils.getScreenWidth();
            circleMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Bitmap shapeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            new Canvas(shapeBitmap).drawCircle(width / 2, height / 2, width / 2, shapePaint);
            Canvas canvas = new Canvas(circleMask);
            canvas.drawRect(0, 0, width, height, maskPaint);
            canvas.drawBitmap(shapeBitmap, 0, 0, getDstOutPaint());
        }
    }

    void setUpTriangleMask() {
        int width = viewWidth;
        int height = viewHeight;
        // Integer division first: a width of 1080 gives an inset of 270.
        float inset = width / 4;
        Path[] paths = new Path[4];
        Path tri1 = new Path();
        tri1.moveTo(inset, 0);
        tri1.lineTo(inset, height);
        // The first triangle stands on the vertical line x = inset and points right to the middle
        // of the opposite side. The others mirror or rotate it.
        tri1.lineTo(width - inset, height / 2);
        tri1.lineTo(inset, 0);

        Path tri2 = new Path();
        tri2.moveTo(0, inset);
        tri2.lineTo(width, inset);
        tri2.lineTo(width / 2, height - inset);
        tri2.lineTo(0, inset);

        Path tri3 = new Path();
        tri3.moveTo(width - inset, 0);
        tri3.lineTo(width - inset, height);
        tri3.lineTo(inset, height / 2);
        tri3.lineTo(width - inset, 0);

        Path tri4 = new Path();
        tri4.moveTo(0, height - inset);
        tri4.lineTo(width, height - inset);
        tri4.lineTo(width / 2, inset);
        tri4.lineTo(0, height - inset);

        paths[0] = tri1;
        paths[1] = tri2;
        paths[2] = tri3;
        paths[3] = tri4;
        triangleMask = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
        Bitmap shapeBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
        // Only the triangle at currentIndex is cleared, so currentIndex must be between 0 and 3.
        new Canvas(shapeBitmap).drawPath(paths[currentIndex], shapePaint);
        Canvas canvas = new Canvas(triangleMask);
        canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
        canvas.drawBitmap(shapeBitmap, 0, 0, getDstOutPaint());
    }

    /**
     * Returns a fresh paint on each call; drawing with it clears the destination wherever the
     * source is opaque.
     */
    Paint getDstOutPaint() {
        Paint dstOutPaint = new Paint();
        dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        dstOutPaint.setAntiAlias(true);
        return dstOutPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasLayout) {
            return;
        }

        if (gridType == 1) {
            // A single-cell regular grid shows no thumbnail. Scaling into innerRect absorbs the
            // height that was rounded up in setUpRegularRectInfo.
            if (rows * columns > 1 && !composing && regularBitmap != null) {
                canvas.drawBitmap(regularBitmap, null, innerRect, null);
            }

            // Bordered grids take the circle mask; otherwise the rectangle mask applies only when
            // the current cell is not regular.
            if (gridInfo.isBordered() && circleMask != null) {
                canvas.drawBitmap(circleMask, null, viewRect, null);
            } else if (!cellState.isRegularCell() && regularMask != null) {
                canvas.drawBitmap(regularMask, null, viewRect, null);
            }
        }
        if (gridType == 2) {
            if (circleBitmap != null && !composing) {
                canvas.drawBitmap(circleBitmap, null, circleRect, null);
            }
            // In the circle layout only the second shot, index 1, gets the circle mask.
            if (currentIndex == 1 && circleMask != null) {
                canvas.drawBitmap(circleMask, null, viewRect, null);
            }
        }
        if (gridType == 3) {
            if (triangleBitmap != null && !composing) {
                canvas.drawBitmap(triangleBitmap, null, innerRect, null);
            }
            // The triangle mask is drawn whenever it exists, even while composing.
            if (triangleMask != null) {
                canvas.drawBitmap(triangleMask, null, viewRect, null);
            }
        }
    }
}
