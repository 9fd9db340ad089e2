/*
 * Holds one tag's text, selection flag and the colors TagView uses to paint it when normal,
 * pressed and selected. The public constructor takes every color from TagColors and sets id to 0.
 * After that, setSelected is the only method that changes its state.
 */
package com.lemon.faceu.editor.tag;

public class TagItem {
    public int id;
    public String text;
    public int textColor;
    public int selectedTextColor;
    public int normalBackground;
    public int pressedBackground;
    public int selectedBackground;
    public boolean selected;

    public TagItem(String text, boolean selected) {
        // Arguments map to bind by position: DARK_TEXT becomes the text color, LIGHT_GRAY the
        // normal background, PRESSED_TEAL the selected background, WHITE the selected text color
        // and TRANSLUCENT_DARK the pressed background.
        bind(0, text, selected, TagColors.DARK_TEXT, TagColors.LIGHT_GRAY, TagColors.PRESSED_TEAL, TagColors.WHITE, TagColors.TRANSLUCENT_DARK);
    }

    private void bind(int id, String text, boolean selected, int textColor, int normalBackground, int selectedBackground, int selectedTextColor, int pressedBackground) {
        this.id = id;
        this.text = text;
        this.selected = selected;
        this.textColor = textColor;
        this.selectedTextColor = selectedTextColor;
        this.normalBackground = normalBackground;
        this.pressedBackground = pressedBackground;
        this.selectedBackground = selectedBackground;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
