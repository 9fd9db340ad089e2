package com.lemon.faceu.gallery;

import com.lemon.faceu.loader.GalleryLoader;

public class SelectableItem {

    String path;
    boolean selected = false;

    public SelectableItem(GalleryLoader.GalleryItemInfo item) {
        this.path = item.path;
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
