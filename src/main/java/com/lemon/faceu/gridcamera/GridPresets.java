/*
 * Builds a fixed table of twenty grid-camera templates, keyed 0 to 19, once in a static
 * initializer, and hands them out by key through getPreset, while getGridIcons supplies the picker
 * icons grouped for display. Most presets come from buildGrid, which cuts the unit square into
 * equal rectangular cells in row-major order. buildRoundGrid decorates that result, and
 * buildRoundCombo and buildTriangleGrid lay out their cells by hand with overlapping regions. Cell
 * corners are normalized 0 to 1 coordinates, which GridSizeCalculator and GridVideoComposer later
 * scale to pixels.
 */
package com.lemon.faceu.gridcamera;

import android.graphics.PointF;

import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GridPresets {
    /**
     * Shared, mutable table filled once when the class loads; getPreset hands out these same
     * instances, so any change made to a returned template is seen by every later caller.
     */
    static Map<Integer, GridTemplate> presets = new HashMap<>();
    static {
        // gridRatio is the ratio of the whole frame, width over height, so the horizontal
        // two-column presets below double the cell ratio; for key 5, 3/4 × 2 = 1.5 puts two 3:4
        // cells side by side.
        presets.put(0, buildGrid(0, "小脸", 1, 1, 0, 9f / 16, 0, true, R.drawable.btn_multi_1));
        presets.put(1, buildGrid(1, "取景框9:16", 1, 1, 0,9f / 16, 0, true, R.drawable.btn_multi_2));
        presets.put(2, buildGrid(2, "取景框3:4", 1, 1, 1,3f / 4, 0, true, R.drawable.btn_multi_3));
        presets.put(3, buildGrid(3, "取景框1:1", 1, 1, 2,1f, 0, true, R.drawable.btn_multi_4));
        presets.put(4, buildRoundGrid(4, "取景框圆形", 1, 1, 2,1f, 2, true, R.drawable.btn_multi_5));
        presets.put(5, buildGrid(5, "取景框3:4 横向2格", 2, 1, 1,3f / 4 * 2, 0, true, R.drawable.btn_multi_6));
        presets.put(6, buildGrid(6, "取景框3:4 4格", 2, 2, 1,3f / 4, 0, true, R.drawable.btn_multi_7));
        presets.put(7, buildGrid(7, "取景框3:4 9格", 3, 3, 1,3f / 4, 0, true, R.drawable.btn_multi_8));
        presets.put(8, buildGrid(8, "取景框1:1 横向2格", 2, 1, 2,1f * 2, 0, true, R.drawable.btn_multi_9));
        presets.put(9, buildGrid(9, "取景框1:1 4格", 2, 2, 2,1f, 0, true, R.drawable.btn_multi_10));
        presets.put(10, buildGrid(10, "取景框1:1 9格", 3, 3, 2,1f, 0, true, R.drawable.btn_multi_11));
        presets.put(11, buildRoundGrid(11, "取景框圆形 横向2格", 2, 1, 2,1f * 2, 2, true, R.drawable.btn_multi_12));
        presets.put(12, buildRoundGrid(12, "取景框圆形 4格", 2, 2, 2,1f, 2, true, R.drawable.btn_multi_13));
        presets.put(13, buildGrid(13, "取景框9:16 横向2格", 2, 1,0, 9f / 16 * 2, 0, true, R.drawable.btn_multi_14));
        presets.put(14, buildGrid(14, "取景框9:16 4格", 2, 2,0, 9f / 16, 0, true, R.drawable.btn_multi_15));

        // Keys 15 to 17 pass cellRatioLock false with a plain ratio of 1, so buildGrid tags them
        // with the special-frame text instead of a ratio label.
        presets.put(15, buildGrid(15, "取景框2:1 纵向2格", 1, 2, 1,1, 0, false, R.drawable.btn_multi_16));
        presets.put(16, buildGrid(16, "取景框1:3 横向3格", 3, 1, 1,1, 0, false, R.drawable.btn_multi_17));
        presets.put(17, buildGrid(17, "取景框3:1 纵向3格", 1, 3, 1,1, 0, false, R.drawable.btn_multi_18));
        // Keys 18 and 19 carry their own ids, labels and layouts inside their builders; only the
        // icon is passed in here.
        presets.put(18, buildRoundCombo(R.drawable.btn_multi_19));
        presets.put(19, buildTriangleGrid(R.drawable.btn_multi_20));
    }

    /**
     * 根据类型获取预设Grid
     */
    public static GridTemplate getPreset(int i) {
        // Returns null for any key outside 0 to 19, since the table holds no other entries.
        return presets.get(i);
    }

    /**
     * 获取所有预设预览图
     */
    public static TreeMap<Integer, List<GridIcon>> getGridIcons() {
        // Built fresh on every call; the TreeMap keeps the seven groups in ascending key order 0
        // to 6, and across them each preset key 0 to 19 appears exactly once as the first GridIcon
        // argument.
        TreeMap<Integer, List<GridIcon>> groupMap = new TreeMap<>();
        List<GridIcon> group0 = new ArrayList<>();
        group0.add(new GridIcon(0, R.drawable.ic_grid_0_normal, R.drawable.ic_grid_0_selected));
        groupMap.put(0, group0);

        List<GridIcon> group1 = new ArrayList<>();
        group1.add(new GridIcon(1, R.drawable.ic_grid_1_normal, R.drawable.ic_grid_1_selected));
        group1.add(new GridIcon(2, R.drawable.ic_grid_2_normal, R.drawable.ic_grid_2_selected));
        group1.add(new GridIcon(3, R.drawable.ic_grid_3_normal, R.drawable.ic_grid_3_selected));
        group1.add(new GridIcon(4, R.drawable.ic_grid_4_normal, R.drawable.ic_grid_4_selected));
        groupMap.put(1, group1);

        List<GridIcon> group2 = new ArrayList<>();
        group2.add(new GridIcon(5, R.drawable.ic_grid_5_normal, R.drawable.ic_grid_5_selected));
        group2.add(new GridIcon(6, R.drawable.ic_grid_6_normal, R.drawable.ic_grid_6_selected));
        group2.add(new GridIcon(7, R.drawable.ic_grid_7_normal, R.drawable.ic_grid_7_selected));
        groupMap.put(2, group2);

        List<GridIcon> group3 = new ArrayList<>();
        group3.add(new GridIcon(8, R.drawable.ic_grid_8_normal, R.drawable.ic_grid_8_selected));
        group3.add(new GridIcon(9, R.drawable.ic_grid_9_normal, R.drawable.ic_grid_9_selected));
        group3.add(new GridIcon(10, R.drawable.ic_grid_10_normal, R.drawable.ic_grid_10_selected));
        groupMap.put(3, group3);

        List<GridIcon> group4 = new ArrayList<>();
        group4.add(new GridIcon(11, R.drawable.ic_grid_11_normal, R.drawable.ic_grid_11_selected));
        group4.add(new GridIcon(12, R.drawable.ic_grid_12_normal, R.drawable.ic_grid_12_selected));
        groupMap.put(4, group4);

        List<GridIcon> group5 = new ArrayList<>();
        group5.add(new GridIcon(13, R.drawable.ic_grid_13_normal, R.drawable.ic_grid_13_selected));
        group5.add(new GridIcon(14, R.drawable.ic_grid_14_normal, R.drawable.ic_grid_14_selected));
        groupMap.put(5, group5);

        List<GridIcon> group6 = new ArrayList<>();
        group6.add(new GridIcon(15, R.drawable.ic_grid_15_normal, R.drawable.ic_grid_15_selected));
        group6.add(new GridIcon(16, R.drawable.ic_grid_16_normal, R.drawable.ic_grid_16_selected));
        group6.add(new GridIcon(17, R.drawable.ic_grid_17_normal, R.drawable.ic_grid_17_selected));
        group6.add(new GridIcon(18, R.drawable.ic_grid_18_normal, R.drawable.ic_grid_18_selected));
        group6.add(new GridIcon(19, R.drawable.ic_grid_19_normal, R.drawable.ic_grid_19_selected));
        groupMap.put(6, group6);
        return groupMap;
    }

    /**
     * Splits the unit square into columns × rows equal cells, each with the given cellType and
     * cellRatioLock. The constructor takes rows before columns, the reverse of this method's
     * parameter order. The leading 1 is the value handled by case 1 of the layout switches in
     * GridSizeCalculator and GridVideoComposer.
     */
    static GridTemplate buildGrid(int tId, String label, int columns, int rows, int autoScaleType, float gridRatio, int cellType, boolean cellRatioLock, int iconRes) {

        float dw = 1.0f / columns;
        float dh = 1.0f / rows;

        GridTemplate gridTemplate = new GridTemplate(1, tId, label, autoScaleType, gridRatio, rows, columns, iconRes);

        // Cells are added row by row, so a cell's page index is i * columns + j.
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < columns; j++) {
                GridCell gridCell = new GridCell(cellType, cellRatioLock);

                List<PointF> points = new ArrayList<>();
                // Corners go top-left, top-right, bottom-right, bottom-left; for columns 2, rows
                // 2, i 1 and j 0, dw and dh are 0.5, giving (0,0.5), (0.5,0.5), (0.5,1), (0,1).
                points.add(new PointF(0 + j * dw, 0 + i * dh));
                points.add(new PointF(j * dw + dw, 0 + i * dh));
                points.add(new PointF(j * dw + dw, i * dh + dh));
                points.add(new PointF(0 + j * dw, i * dh + dh));
                gridCell.setPoints(points);

                gridTemplate.addPage(gridCell);
            }
        }
        // With the ratio locked, the extra text follows autoScaleType: 2 and 1 get their own
        // labels, and every other value, including 0, falls to the last label.
        if(cellRatioLock) {
            if(autoScaleType == 2) {
                gridTemplate.setExtraText("取景框1:1");
            }
            else if(autoScaleType == 1) {
                gridTemplate.setExtraText("取景框3:4");
            }
            else {
                gridTemplate.setExtraText("取景框9:16");
            }
        }
        else {
            gridTemplate.setExtraText("特殊取景框");
        }
        return gridTemplate;
    }

    static GridTemplate buildRoundGrid(int tId, String label, int columns, int rows, int autoScaleType, float gridRatio, int cellType, boolean cellRatioLock, int iconRes) {
        // Reuses the rectangular layout, then marks the template bordered and replaces the extra
        // text buildGrid just set.
        GridTemplate gridTemplate = buildGrid(tId, label, columns, rows, autoScaleType, gridRatio, cellType, cellRatioLock, iconRes);
        gridTemplate.setBordered();
        gridTemplate.setExtraText("取景框圆形");
        return gridTemplate;
    }

    static GridTemplate buildRoundCombo(int iconRes) {
        // Layout 2 with two pages: page 0 covers the whole frame and page 1 is a smaller square
        // laid over it. GridSizeCalculator sizes page 0 as the full frame, and GridVideoComposer
        // reads page 1's corners for the overlay.
        GridTemplate gridTemplate = new GridTemplate(2, 18, "正方形圆形组合", 2, 1.0f, 2, 1, iconRes);
        {
            GridCell gridCell7 = new GridCell(0, true);
            List<PointF> points = new ArrayList<>();
            points.add(new PointF(0, 0));
            points.add(new PointF(1.0f, 0));
            points.add(new PointF(1.0f, 1.0f));
            points.add(new PointF(0, 1.0f));
            gridCell7.setPoints(points);
            gridTemplate.addPage(gridCell7);
        }

        {
            GridCell gridCell8 = new GridCell(2, true);
            List<PointF> points = new ArrayList<>();
            // The inset square spans 0.48 to 0.96 on both axes, a side of 0.48 of the frame,
            // leaving a 0.04 margin to the right and bottom edges; GridVideoComposer derives its
            // overlay offset from that right edge.
            points.add(new PointF(0.48f, 0.48f));
            points.add(new PointF(0.96f, 0.48f));
            points.add(new PointF(0.96f, 0.96f));
            points.add(new PointF(0.48f, 0.96f));
            gridCell8.setPoints(points);
            gridTemplate.addPage(gridCell8);
        }
        gridTemplate.setExtraText("特殊取景框");


        return gridTemplate;
    }

    static GridTemplate buildTriangleGrid(int iconRes) {
        // Layout 3 with four pages that are halves of the frame, not quarters: top, right, bottom
        // and left in that order, so each page overlaps two others.
        GridTemplate gridTemplate = new GridTemplate(3, 19, "三角形 4格", 2, 1.0f, 2, 2, iconRes);
        {
            GridCell gridCell7 = new GridCell(1, false);
            List<PointF> points = new ArrayList<>();
            points.add(new PointF(0, 0));
            points.add(new PointF(1.0f, 0));
            points.add(new PointF(1.0f, 0.5f));
            points.add(new PointF(0, 0.5f));
            gridCell7.setPoints(points);
            gridTemplate.addPage(gridCell7);
        }

        {
            GridCell gridCell8 = new GridCell(1, false);
            List<PointF> points = new ArrayList<>();
            points.add(new PointF(0.5f, 0));
            points.add(new PointF(1.0f, 0));
            points.add(new PointF(1.0f, 1.0f));
            points.add(new PointF(0.5f, 1.0f));
            gridCell8.setPoints(points);
            gridTemplate.addPage(gridCell8);
        }

        {
            GridCell gridCell9 = new GridCell(1, false);
            List<PointF> points = new ArrayList<>();
            points.add(new PointF(0, 0.5f));
            points.add(new PointF(1.0f, 0.5f));
            points.add(new PointF(1.0f, 1.0f));
            points.add(new PointF(0, 1.0f));
            gridCell9.setPoints(points);
            gridTemplate.addPage(gridCell9);
        }

        {
            GridCell gridCell10 = new GridCell(1, false);
            List<PointF> points = new ArrayList<>();
            points.add(new PointF(0, 0));
            points.add(new PointF(0.5f, 0));
            points.add(new PointF(0.5f, 1.0f));
            points.add(new PointF(0, 1.0f));
            gridCell10.setPoints(points);
            gridTemplate.addPage(gridCell10);
        }
        gridTemplate.setExtraText("特殊取景框");
        return gridTemplate;
    }
}
