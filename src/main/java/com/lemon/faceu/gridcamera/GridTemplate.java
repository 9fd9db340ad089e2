/*
 * Describes one grid layout. layoutType picks the composition branch in BitmapComposer, rows and
 * cols give the grid shape, and pages holds one GridCell per capture. The bordered flag makes
 * composers draw a white border around cells.
 */
package com.lemon.faceu.gridcamera;

import java.util.ArrayList;
import java.util.List;

public class GridTemplate {
    int layoutType; //布局类型
    int id; //ｉｄ号
    String typeName; //名字

    int ratioType; //分辨率类型 2为1440标准分辨率，其他为1280
    float ratio; //分辨率比例
    int rows; // 行数
    int cols; // 列数
    List<GridCell> pages;  //多宫格中每个格的样式
    String extraText;
    private int styleFlag; //style的分类
    boolean bordered = false; // 是否需要绘制白色边框
    boolean keepAudio = false;

    public GridTemplate(int layoutType, int id, String typeName, int ratioType, float ratio, int rows,
                        int cols, int styleFlag) {
        this.layoutType = layoutType;
        this.id = id;
        this.typeName = typeName;
        this.ratioType = ratioType;
        this.ratio = ratio;
        this.rows = rows;
        this.cols = cols;
        this.styleFlag = styleFlag;
        pages = new ArrayList<>();
    }

    /**
     * There is no way to clear the flag once it is set.
     */
    public void setBordered() {
        bordered = true;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void addPage(GridCell gridShape) {
        pages.add(gridShape);
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getId() {
        return id;
    }

    public int getRatioType() {
        return ratioType;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Counts pages, not rows times cols, so it is the number of captures needed; GridCameraManager
     * sizes its sessions from it.
     */
    public int getCount() {
        return pages.size();
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    public List<GridCell> getPages() {
        return pages;
    }

    /**
     * Uses rows and cols, not pages, so it can differ from getCount() > 1.
     */
    public boolean isMultiCell() {
        return rows * cols > 1;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setExtraText(String text) {
        extraText = text;
    }

    /**
     * Whether the cells' own sound stays in the composed video; no preset keeps it.
     */
    public boolean keepsAudio() {
        return keepAudio;
    }

    public String getExtraText() {
        return extraText;
    }

    public int getStyleFlag() {
        return styleFlag;
    }
}
