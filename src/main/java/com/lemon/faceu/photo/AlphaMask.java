/*
 * Builds a per-pixel alpha mask for a face from normalized landmarks, 255 outside the face, 0 deep
 * inside it and a graded band between. The constructor turns landmarks into clamped pixel
 * coordinates for a 43-point outer contour and an 8-point inner contour, and sets both band widths
 * from the face size. buildFeatherMask then draws the outer contour with getLinePoints and
 * flood-fills it. It grows a layered band inward from that line, then grows a narrower band from
 * the inner contour, and merges the bands into the returned height-by-width array.
 */
package com.lemon.faceu.photo;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 该类主要是为了实现在脸部轮廓处的淡入淡出过渡带
 * 思路是这样的：
 *  第一、关键点连成的轮廓线，内部要进行美颜，外部是不需要美颜的
 *  第二、从轮廓线逐层向内部渗透，alpha值按层数从255逐渐过渡到0
 *  第三、另一组关键点连成的内部轮廓线，同样逐层生成一圈过渡带
 */

public class AlphaMask {

    /**
     * 图样的尺寸，关键点坐标乘以这个尺寸得到像素位置
     */
    int width;
    int height;

    /**
     * 归一化的关键点坐标，关键点坐标乘以尺寸即可得到实际的像素
     */
    PointF[] landmarks;

    /**
     * 闭合轮廓的43个点：0-32号关键点按顺序取，33-42号关键点倒序取
     */
    float[] contourX = new float[43];
    float[] contourY = new float[43];


    /**
     * 内部轮廓的关键点序号，按顺序连成一个闭合轮廓
     */
    final int landmarkCount;
    int[] landmarkIndices = {
             84, 97, 98, 99, 90, 101, 102, 103
    };
    float[] innerX;
    float[] innerY;


    /**
     * 两层过渡带的层数，由关键点3和关键点29之间的距离决定
     */
    int outerFeatherRadius;
    int innerFeatherRadius;


    /**
     * The landmarks array must hold at least 104 entries, because the contour reads indices 0-42
     * and landmarkIndices reaches 103.
     */
    public AlphaMask(int width, int height, PointF[] landmarks) {
        // Field initializers run before this body, so landmarkIndices is already set here and
        // landmarkCount is 8.
        landmarkCount = landmarkIndices.length;
        innerX = new float[landmarkCount];
        innerY = new float[landmarkCount];
        this.width = width;
        this.height = height;
        this.landmarks = landmarks;



        /**
         * 0-32号关键点按顺序换算成像素坐标，并限制在图样范围内
         */

        for (int i = 0; i <= 32; i++) {
            contourX[i] = landmarks[i].x * this.width;
            contourY[i] = landmarks[i].y * this.height;
            if (contourX[i] < 0) contourX[i] = 0;
            // Clamping keeps every coordinate inside [0, size-1] after the later int cast, since
            // the values are used as array indices; e.g. width 640 and x 1.2 give 768, stored as
            // 639.
            if (contourX[i] >= this.width) contourX[i] = this.width -1;
            if (contourY[i] < 0) contourY[i] = 0;
            if (contourY[i] >= this.height) contourY[i] = this.height -1;
        }

        PointF p3 = new PointF(contourX[3], contourY[3]);
        PointF p29 = new PointF(contourX[29], contourY[29]);

        float dx = Math.abs(p3.x - p29.x);
        float dy = Math.abs(p3.y - p29.y);
        double faceWidth = Math.sqrt(dx * dx + dy * dy);
        // Example: a distance of 200 px between points 3 and 29 gives an outer band of 32 layers
        // and an inner band of 8; below 25 px the inner radius truncates to 0 and no inner band is
        // drawn.
        outerFeatherRadius = (int)(faceWidth * 0.16f);
        innerFeatherRadius = (int)(faceWidth * 0.04f);

        // 42-33号关键点倒序接在后面，使轮廓闭合
        for (int i = 33, j = 42; i <= 42;i++,j--) {
            contourX[i] = landmarks[j].x * this.width;
            contourY[i] = landmarks[j].y * this.height;
            if (contourX[i] < 0) contourX[i] = 0;
            if (contourX[i] >= this.width) contourX[i] = this.width -1;
            if (contourY[i] < 0) contourY[i] = 0;
            if (contourY[i] >= this.height) contourY[i] = this.height -1;
        }


        for (int i = 0; i < landmarkIndices.length; i++) {
            innerX[i] = landmarks[landmarkIndices[i]].x * this.width;
            innerY[i] = landmarks[landmarkIndices[i]].y * this.height;
            if (innerX[i] < 0) innerX[i] = 0;
            if (innerX[i] >= this.width) innerX[i] = this.width -1;
            if (innerY[i] < 0) innerY[i] = 0;
            if (innerY[i] >= this.height) innerY[i] = this.height -1;
        }

    }

    //根据起始点和终点的坐标，求出直线上的点（不含起点）
    ArrayList<Point> getLinePoints(int startX, int endX, int startY, int endY) {
        ArrayList<Point> points = new ArrayList<Point>();

        /**
         * 画线不是为了显示的，只是为了把直线的标记填进去
         * 沿变化较大的方向逐点前进，另一个方向按误差项前进
         */
        Integer deltaX = Math.abs(endX - startX);
        Integer deltaY = Math.abs(endY - startY);
        Integer step = 0;
        Integer majorDelta;
        Integer minorDelta;
        int major;
        int majorEnd;
        int minor;
        int minorEnd;
        // step records that y is the major axis, so the points must be rebuilt with x and y
        // swapped.
        if (deltaX < deltaY) {
            step = 1;
            majorDelta = deltaY;
            minorDelta = deltaX;
            major = startY;
            majorEnd = endY;
            minor = startX;
            minorEnd = endX;
        }
        else {
            majorDelta = deltaX;
            minorDelta = deltaY;
            major = startX;
            majorEnd = endX;
            minor = startY;
            minorEnd = endY;
        }

        int majorStep;
        if ((majorEnd - major) > 0)
            majorStep = 1;
        else
            majorStep = -1;

        int minorStep;
        if ((minorEnd - minor) > 0)
            minorStep = 1;
        else
            minorStep = -1;

        Integer delta = 2 * minorDelta;
        Integer deltaJian = 2 * (minorDelta - majorDelta);
        // mid starts at 2*minor-major and gains 2*minor per step, or 2*(minor-major) when the
        // minor coordinate advances.
        int mid = minorDelta * 2 - majorDelta;
        if (step > 0) {
            while (major != majorEnd) {
                if (mid < 0) {
                    mid += delta;
                } else {
                    minor += minorStep;
                    mid += deltaJian;
                }
                // major holds y on this branch, so the Point is built as (minor, major) to stay in
                // (x, y) order.
                points.add(new Point(minor, major));
                major += majorStep;
            }
        }
        else {
            while(major != majorEnd) {
                if (mid < 0) {
                    mid += delta;
                } else {
                    minor += minorStep;
                    mid += deltaJian;
                }

                points.add(new Point(major, minor));
                major += majorStep;
            }
        }
        return points;
    }

    /**
     * 相邻性定义，四邻域：右、左、下、上
     */
    int[][] neighborOffsets = {
            {1, 0},
            {-1, 0},
            {0, 1},
            {0, -1},
    };
    /**
     * Returns 255 for pixels outside the outer contour and on the inner contour line, a layered
     * alpha in each band, and 0 for the remaining interior.
     */
    int[][] buildFeatherMask() {

        /**
         * shangixnfdian：画出轮廓线并用flood fill填充内部，1为轮廓线及内部，0为外部
         * alphaMask：记录羽化得到的alpha值
         * shangYiciFangwen：标记像素是否已经被访问过
         */

        byte[][] shangixnfdian = new byte[height][width];
        int[][] alphaMask = new int[height][width];
        boolean[][] shangYiciFangwen = new boolean[height][width];
        Queue<Point> queue = new LinkedList<>();
        Queue<Point> fillQueue = new LinkedList<>();




        /**
         * 第一步 外羽化
         * 画线，灌水，然后从轮廓线逐层向内收缩，直到耗尽层数
         */

        for (int i = 0; i < 43; i++) {
            int x = (int)contourX[i];
            int y = (int)contourY[i];
            // Each vertex is marked directly; the line points are marked and also queued as the
            // first layer of the outer band.
            shangixnfdian[y][x] = 1;
            int next = i+1;
            if (next == 43) {
                next = 0;
            }

            int nextX = (int)contourX[next];
            int nextY = (int)contourY[next];
            ArrayList<Point> line = getLinePoints(x, nextX, y, nextY);
            for (Point linePoint : line) {
                shangixnfdian[linePoint.y][linePoint.x] = 1;
                queue.add(linePoint);
            }
        }


        //bfs，从图样中心开始灌水，直到轮廓线为止
        Point p = new Point(width >> 1, height >> 1);
        fillQueue.add(p);
        shangixnfdian[p.y][p.x] = 1;
        while (!fillQueue.isEmpty()) {
            p = fillQueue.poll();
            for (int j = 0; j < neighborOffsets.length; j++) {
                int nx = p.x + neighborOffsets[j][0];
                int ny = p.y + neighborOffsets[j][1];
                if (nx >= width || ny >= height || nx < 0 || ny < 0) {
                    continue;
                }
                if (shangixnfdian[ny][nx] == 1) {
                    continue;
                }
                shangixnfdian[ny][nx] = 1;
                fillQueue.add(new Point(nx , ny));
            }
        }

        /**
         * 首先计算外羽化
         * 轮廓线上的点已经在队列中，(-1,-1)作为每一层的分隔标记
         * 每向内扩展一层，alpha值按层数线性降低
         */

        queue.add(new Point(-1,-1));
        int waiDeep = outerFeatherRadius;
        while (!queue.isEmpty() && waiDeep > 0) {
            Point poll = queue.poll();
            if (poll.x == -1) {
                waiDeep -= 1;
                if (waiDeep == 0) {
                    break;
                }
                queue.add(new Point(-1, -1));
            }
            else {
                // Layer k of a radius-R band gets (R-k+1)/R*255; with R=10 the contour gets 255,
                // the next layer 229 and the tenth 25. The larger value is kept where layers
                // overlap.
                int weaterial = (int) ((waiDeep / (float) outerFeatherRadius) * 255);
                if (alphaMask[poll.y][poll.x] < weaterial) {
                    alphaMask[poll.y][poll.x] = weaterial;
                }
                // The last layer is written but not expanded, so the band never grows past R
                // layers.
                if (waiDeep == 1) {
                    continue;
                }
                for (int i = 0; i < neighborOffsets.length; i++) {
                    int x = poll.x + neighborOffsets[i][0];
                    int y = poll.y + neighborOffsets[i][1];
                    if (x >= width || y >= height || x < 0 || y < 0) {
                        continue;
                    }
                    if (shangYiciFangwen[y][x]) {
                        continue;
                    }
                    // Neighbors are marked visited before the inside test, so each outside pixel
                    // is rejected only once and only pixels marked 1 join the next layer.
                    shangYiciFangwen[y][x] = true;
                    if (shangixnfdian[y][x] != 1)
                        continue;
                    queue.add(new Point(x, y));
                }
            }
        }

        /**
         * 然后计算内部轮廓的羽化
         * 内部轮廓线标记为0并入队列，然后同样逐层扩展
         */
        queue.clear();
        for (int i = 0; i < landmarkCount; i++) {
            int x = (int)innerX[i];
            int y = (int)innerY[i];
            // Setting the inner line to 0 gives it 255 in the result and stops the band from
            // growing back across the line.
            shangixnfdian[y][x] = 0;
            int next = i+1;
            if (next == landmarkCount) {
                next = 0;
            }

            int nextX = (int)innerX[next];
            int nextY = (int)innerY[next];
            ArrayList<Point> line = getLinePoints(x, nextX, y, nextY);
            for (Point linePoint : line) {
                shangixnfdian[linePoint.y][linePoint.x] = 0;
                queue.add(linePoint);
            }
        }

        queue.add(new Point(-1,-1));
        int neiDeep = innerFeatherRadius;
        // A fresh visited array lets the inner band re-enter pixels that the outer band has
        // already reached.
        shangYiciFangwen = new boolean[height][width];
        while (!queue.isEmpty() && neiDeep > 0) {
            Point poll = queue.poll();
            if (poll.x == -1) {
                neiDeep -= 1;
                if (neiDeep == 0) {
                    break;
                }
                queue.add(new Point(-1, -1));
            }
            else {
                int materail = (int) (( neiDeep /(float) innerFeatherRadius) * 255);
                if (alphaMask[poll.y][poll.x] < materail) {
                    alphaMask[poll.y][poll.x] = materail;
                }
                if (neiDeep == 1) {
                    continue;
                }
                for (int i = 0; i < neighborOffsets.length; i++) {
                    int x = poll.x + neighborOffsets[i][0];
                    int y = poll.y + neighborOffsets[i][1];
                    if (x >= width || y >= height || x < 0 || y < 0) {
                        continue;
                    }
                    if (shangYiciFangwen[y][x]) {
                        continue;
                    }
                    shangYiciFangwen[y][x] = true;
                    // The inner band spreads into pixels marked 1 on both sides of the inner line,
                    // and its alpha is merged with the outer band by the same maximum.
                    if (shangixnfdian[y][x] != 1) {
                        continue;
                    }
                    queue.add(new Point(x, y));
                }
            }
        }

        int[][] result = new int[height][width];

        for (int i = 0;i < height;++i) {
            for (int j = 0; j < width; ++j) {
                //外部及内部轮廓线
                if (shangixnfdian[i][j] == 0) {
                    result[i][j] = 255;
                }
                else if (alphaMask[i][j] == 0) {  //内部
                    continue;
                }
                else {//羽化
                    result[i][j] = alphaMask[i][j];
                }
            }
        }

        return result;
    }

}
