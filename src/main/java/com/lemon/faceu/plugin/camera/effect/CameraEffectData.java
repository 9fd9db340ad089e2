package com.lemon.faceu.plugin.camera.effect;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * The effect (sticker) catalogue as the server sends it and as it is kept in the msgpack file:
 * a list of groups, each holding its effect items.
 */
public class CameraEffectData {

    @Message
    public static class EffectItem {
        @Index(0)
        public int effectId;
        @Index(1)
        public String name;
        @Index(2)
        public String zipUrl;
        @Index(3)
        public int version;
        /** Icon file, relative to the list's effects prefix. */
        @Index(4)
        public String path;
        @Index(5)
        public int type;
        @Index(6)
        public String selectedIcon;
        @Index(7)
        public int active;
        @Index(8)
        public int remind;
        @Index(9)
        public String cnName;
        @Index(10)
        public int mutual;
        @Index(11)
        public int displayLength;
        @Index(12)
        public int hasText;
    }

    /**
     * The same index rule applies here; items is packed as a nested array of EffectItem.
     */
    @Message
    public static class EffectGroup {
        @Index(0)
        public int groupId;
        @Index(1)
        public String name;
        /** Icon shown when the group is not selected. */
        @Index(2)
        public String firstImagePath;
        /** Icon shown when the group is selected. */
        @Index(3)
        public String secondImagePath;
        @Index(4)
        public int category;
        @Index(5)
        public int remind;
        @Index(6)
        public int version;
        @Index(7)
        public int type;
        @Index(8)
        public EffectItem[] items;
        /** Place of the group in the type bar. */
        @Index(9)
        public int position;
    }

    /**
     * The top of the saved file. Its indices are as fixed as those of the classes it holds.
     */
    @Message
    public static class EffectList {
        @Index(0)
        public int version;
        /** The url prefix ("urlpre") that item and group paths are relative to. */
        @Index(1)
        public String effects;
        @Index(2)
        public int check;
        @Index(3)
        public EffectGroup[] groups;
        @Index(4)
        public int selectedGroupId;
    }

    /** Keys of the account settings under which one effect type keeps its update state. */
    public static class PrefKeys {
        public int lastUpdateTimeKey;
        public int versionKey;
        public int forceUpdateKey;
        public int codeVersionKey;
        public int updateLaterKey;
        public int localVersionKey;
    }

    /**
     * The effect type kept in the effect storage for a server item type "t". Both use the same
     * codes (5 needs the head models, 12 is kept unzipped), so the type passes through.
     */
    public static int toEffectType(int serverType) {
        return serverType;
    }
}
