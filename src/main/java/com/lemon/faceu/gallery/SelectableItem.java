/*
 * Wraps one gallery group's picture URL with a selection flag for the group list; the flag starts
 * unselected, and one item is built per group.
 */
package com.lemon.faceu.gallery;

import com.lemon.faceu.emoji.GalleryLoader;

public class SelectableItem {

    String path;
    boolean selected = false;

    public SelectableItem(GalleryLoader.GalleryItemInfo item) {
        this.path = item.picUrl;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isSelected() {
        return selected;
    }

    String getPath() {
        return path;
    }
}
