/*
 * Holds one named group of emoji and maps a four-column grid of rows, counted from 1, onto its
 * images. Cells past the last image give a placeholder name or null.
 */
package com.lemon.faceu.gallery;

import com.lemon.faceu.common.storage.EmojiInfo;

public class PasterGroup {
    EmojiInfo[] images;
    String groupName;
    int imageCount;
    int itemCount;

    /**
     * 采用4xN的布局，行从1开始，一行一行往下看
     */
    String getImageName(int rowIndex, int columnIndex, boolean bRealPicture) {
        // Row 2, column 1 gives (2 - 1) * 4 + 1 = 5.
        int position = (rowIndex - 1) * 4 + columnIndex;
        if (position < imageCount) {
            if (!bRealPicture) {
                return images[position].getThumbUrl();
            } else {
                return images[position].getShortUrl();
            }
        } else {
            return "image_white_background.png";
        }
    }

    /**
     * 采用4xN的布局，找到第X行第Y列的图片，超出范围时返回null
     */
    EmojiInfo getImage(int rowIndex, int columnIndex) {
        int position = (rowIndex - 1) * 4 + columnIndex;
        if (position < imageCount) {
            return images[position];
        } else {
            return null;
        }
    }

    int getItemCount() {
        return itemCount;
    }

    public PasterGroup(EmojiInfo[] infos, String groupName) {
        this.groupName = groupName;
        this.images = infos;
        imageCount = images.length;
        // The item count is the number of image rows plus one: 8 images give 8/4 + 1 = 3, 9 give
        // 9/4 + 2 = 4, and 0 give 1.
        if (imageCount % 4 == 0) {
            itemCount = imageCount / 4 + 1;
        } else {
            itemCount = imageCount / 4 + 2;
        }
    }

    String getGroupName() {
        return groupName;
    }
}
