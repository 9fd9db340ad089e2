/*
 * Holds a grid option's id and the drawable resource ids for its normal and selected states, which
 * MultiGridView combines into one StateListDrawable.
 */
package com.lemon.faceu.gridcamera;

public class GridIcon {
    private int id;
    private int selectedResId;
    private int normalResId;

    /**
     * The arguments are in the order normal, then selected.
     */
    public GridIcon(int id, int normal, int select) {
        this.id = id;
        this.selectedResId = select;
        this.normalResId = normal;

    }

    public int getId() {
        return id;
    }

    public int getSelectedResId() {
        return selectedResId;
    }

    public int getNormalResId() {
        return normalResId;
    }
}
