/*
 * Builds ffmpeg command lines as single strings and passes them to FfmpegHelper. Each method
 * returns an FfmpegTask holding the output path, the callback and the id FfmpegHelper assigned.
 * composeGrid and composeFourCells scale each input into an equal cell and tile the cells with
 * xstack. composeOverlay places a bordered square of one video over another. Every cell and square
 * size goes through even, and every command starts with -y, so an existing output file is
 * overwritten.
 */
package com.lemon.faceu.common.ffmpeg;

import java.util.List;
import java.util.Locale;

/**
 * FFmpeg command lines that put several videos into one frame, run through FfmpegHelper.
 */
public class FfmpegUtils {

    /**
     * The videos in a grid of columns x rows, row by row, in a frame of outputWidth x
     * outputHeight. A stretched cell is scaled to the cell; otherwise it is scaled to cover it and
     * cropped. The sound is the first video's, or none when removeAudio.
     */
    public static FfmpegTask composeGrid(int columns, int rows, List<String> inputPaths, int outputWidth,
                                         int outputHeight, boolean stretch, boolean removeAudio,
                                         String outputPath, FfmpegTask.Callback callback) {
        // Cell sizes are rounded down to even numbers. For example, a 720 x 1280 frame with 3
        // columns and 2 rows gives 240 x 640 cells, while a width of 1081 with 2 columns gives
        // 540.
        int cellW = even(outputWidth / columns);
        int cellH = even(outputHeight / rows);
        // Inputs beyond columns * rows are ignored, so every placed video has a cell inside the
        // grid.
        int count = Math.min(inputPaths.size(), columns * rows);
        StringBuilder cmd = new StringBuilder("ffmpeg -y");
        for (int i = 0; i < count; i++) {
            cmd.append(" -i ").append(inputPaths.get(i));
        }
        StringBuilder filter = new StringBuilder();
        StringBuilder layout = new StringBuilder();
        // Each input i is scaled into a stream labelled [vi] of exactly one cell size, so all
        // tiles match and the layout offsets line up.
        for (int i = 0; i < count; i++) {
            filter.append('[').append(i).append(":v]");
            if (stretch) {
                filter.append(String.format(Locale.US, "scale=%d:%d,setsar=1", cellW, cellH));
            } else {
                filter.append(String.format(Locale.US,
                        "scale=%d:%d:force_original_aspect_ratio=increase,crop=%d:%d,setsar=1",
                        cellW, cellH, cellW, cellH));
            }
            filter.append("[v").append(i).append("];");
            if (i > 0) {
                layout.append('|');
            }
            // Cell i sits at column i % columns and row i / columns. With 3 columns of 240 x 640
            // cells, i = 4 gives "240_640".
            layout.append((i % columns) * cellW).append('_').append((i / columns) * cellH);
        }
        for (int i = 0; i < count; i++) {
            filter.append("[v").append(i).append(']');
        }
        // xstack takes at least two inputs, so a single video passes through the null filter to
        // keep the [out] label the map refers to.
        if (count == 1) {
            filter.append("null[out]");
        } else {
            // shortest=1 makes the output end when its shortest input ends.
            filter.append("xstack=inputs=").append(count).append(":layout=").append(layout)
                    .append(":shortest=1[out]");
        }
        cmd.append(" -filter_complex ").append(filter).append(" -map [out]");
        // The question mark in 0:a? maps the first input's audio only if it has any, so a silent
        // first video does not make ffmpeg fail.
        cmd.append(removeAudio ? " -an" : " -map 0:a?");
        cmd.append(' ').append(outputPath);
        return run(cmd.toString(), outputPath, callback);
    }

    /**
     * overlayPath as a square of side 2 * overlaySize (the caller passes half the side) over
     * basePath, its right edge marginRight and its top marginTop from the frame's, moved by
     * offsetX/offsetY, in a border of borderWidth.
     * maxDuration in seconds cuts the output; -1 keeps the base video's length.
     */
    public static FfmpegTask composeOverlay(String basePath, String overlayPath, int marginRight, int marginTop,
                                            int overlaySize, int offsetX, int offsetY, int borderWidth,
                                            int maxDuration, String outputPath, FfmpegTask.Callback callback) {
        // The side is twice overlaySize, rounded down to even; for example, 121 gives 242. The pad
        // then adds borderWidth on every side, so a border of 4 makes a 250 square with the video
        // at 4,4 on white.
        int side = even(overlaySize * 2);
        StringBuilder cmd = new StringBuilder("ffmpeg -y -i ").append(basePath).append(" -i ").append(overlayPath);
        // x = W - w - marginRight + offsetX measures from the base frame's right edge to the
        // padded square's right edge, and y = marginTop + offsetY measures from the top.
        cmd.append(" -filter_complex ").append(String.format(Locale.US,
                "[1:v]scale=%d:%d:force_original_aspect_ratio=increase,crop=%d:%d,pad=%d:%d:%d:%d:white[ov];"
                        + "[0:v][ov]overlay=W-w-%d+%d:%d+%d[out]",
                side, side, side, side, side + 2 * borderWidth, side + 2 * borderWidth, borderWidth, borderWidth,
                marginRight, offsetX, marginTop, offsetY));
        cmd.append(" -map [out] -map 0:a?");
        // -t is added only for a positive maxDuration, so 0 also keeps the full length.
        if (maxDuration > 0) {
            cmd.append(" -t ").append(maxDuration);
        }
        cmd.append(' ').append(outputPath);
        return run(cmd.toString(), outputPath, callback);
    }

    /**
     * Four videos in a square frame of side outputWidth: top right, bottom right, top left,
     * bottom left. The sound is the top right video's.
     */
    public static FfmpegTask composeFourCells(String topRightPath, String bottomRightPath, String topLeftPath,
                                              String bottomLeftPath, String outputPath, int outputWidth,
                                              FfmpegTask.Callback callback) {
        // Each cell is half the side, rounded down to even; for example, 721 gives 360.
        int cell = even(outputWidth / 2);
        StringBuilder cmd = new StringBuilder("ffmpeg -y")
                .append(" -i ").append(topRightPath).append(" -i ").append(bottomRightPath)
                .append(" -i ").append(topLeftPath).append(" -i ").append(bottomLeftPath);
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            filter.append(String.format(Locale.US,
                    "[%d:v]scale=%d:%d:force_original_aspect_ratio=increase,crop=%d:%d,setsar=1[v%d];",
                    i, cell, cell, cell, cell, i));
        }
        // The layout entries follow the input order v0 to v3. With a cell of 360 they read
        // 360_0|360_360|0_0|0_360: top right, bottom right, top left, bottom left.
        filter.append(String.format(Locale.US,
                "[v0][v1][v2][v3]xstack=inputs=4:layout=%d_0|%d_%d|0_0|0_%d:shortest=1[out]", cell, cell, cell, cell));
        cmd.append(" -filter_complex ").append(filter).append(" -map [out] -map 0:a? ").append(outputPath);
        return run(cmd.toString(), outputPath, callback);
    }

    static int even(int size) {
        // Clearing the lowest bit rounds a non-negative size down to even, for example 641 to 640.
        // The 4:2:0 pixel formats common in video need even width and height.
        return size & ~1;
    }

    static FfmpegTask run(String command, String outputPath, FfmpegTask.Callback callback) {
        FfmpegTask task = new FfmpegTask(outputPath, callback);
        // FfmpegHelper gets the task as its listener; the id it returns is kept in taskId.
        task.taskId = FfmpegHelper.getInstance().run(command, task);
        return task;
    }
}
