/*
 * Measures text in display units, where a character in the ideograph range 一 to 龥 counts as two
 * and any other as one, and uses that count to cap EditText input, pick a prefix cut and size a
 * chat bubble. Two Paint helpers measure rendered text height and width.
 */
package com.lemon.faceu.common.util;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextUtils {
    /**
     * The watcher trims the field whenever its display length exceeds maxLength, keeping the
     * longest prefix that fits: with maxLength 5, 'ab中中' is 6 units and becomes 'ab中'. setText
     * fires the watcher again, but the trimmed text fits, so nothing more changes; the cursor goes
     * to the end.
     */
    public static TextWatcher createLengthLimitWatcher(final EditText editText, final int maxLength) {
        return new TextWatcher() {
            String limitedStr;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int singleLength = 0;
                for (int i = 0; i < text.length(); i++) {
                    if (text.substring(i, i + 1).matches("[一-龥]+")) {
                        singleLength += 2;
                    } else {
                        singleLength++;
                    }
                }
                if (singleLength > maxLength) {
                    int num = 0;
                    this.limitedStr = "";
                    for (int i = 0; i < text.length(); i++) {
                        String temp = text.substring(i, i + 1);
                        if (temp.matches("[一-龥]+")) {
                            num += 2;
                        } else {
                            num++;
                        }
                        if (num <= maxLength) {
                            this.limitedStr += temp;
                        }
                    }
                    editText.setText(this.limitedStr);
                    editText.setSelection(this.limitedStr.length());
                }
            }
        };
    }

    /**
     * Returns the height of the digit 0 plus half the gap between it and the full line height
     * (bottom minus top, plus 1): line height 30 and digit height 20 give 25.
     */
    public static int getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        int height = ((int) (fm.bottom - fm.top)) + 1;
        Rect rect = new Rect();
        paint.getTextBounds("0", 0, 1, rect);
        int textHeight = rect.height();
        return textHeight + ((height - textHeight) / 2);
    }

    /**
     * Rounds each character's width up before summing, so widths 3.2 and 4.0 give 4 + 4 = 8; null
     * or empty text gives 0.
     */
    public static int getTextWidth(Paint paint, String str) {
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet = (int) Math.ceil(widths[j]) + iRet;
            }
        }
        return iRet;
    }

    // Chinese characters count as two units, everything else as one
    public static int getDisplayLength(String text) {
        int singleLength = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.substring(i, i + 1).matches("[一-龥]+")) {
                singleLength += 2;
            } else {
                singleLength++;
            }
        }
        return singleLength;
    }

    /**
     * Tries prefix lengths from 9 upward and returns the first whose display length reaches 18:
     * twelve ideographs give 9, twenty ASCII characters give 18. Otherwise it returns the last
     * length tried, text.length() - 1, or 0 for text of 9 characters or fewer.
     */
    public static int getMaxPrefixLength(String text) {
        int i = 9;
        int lastChecked = 0;
        while (i < text.length()) {
            String subStr = text.substring(0, i);
            if (getDisplayLength(subStr) >= 18) {
                return i;
            }
            lastChecked = i;
            i++;
        }
        return lastChecked;
    }

    /**
     * Starts at 62 dp for up to 10 units and loses 4 dp per extra unit, floored at 36 dp: 14 units
     * give 46 dp, 17 units give 34, raised to 36. Returned in pixels.
     */
    public static int getBubbleHeight(String newContent) {
        int bubbleHeight;
        int textlength = getDisplayLength(newContent);
        if (textlength <= 10) {
            bubbleHeight = CommonUtils.dpToPx(62.0f);
        } else if (textlength > 10) {
            bubbleHeight = 62 - ((textlength - 10) * 4);
            if (bubbleHeight >= 36) {
                bubbleHeight = CommonUtils.dpToPx((float) bubbleHeight);
            } else {
                bubbleHeight = CommonUtils.dpToPx(36.0f);
            }
        } else {
            bubbleHeight = CommonUtils.dpToPx(62.0f);
        }
        return bubbleHeight;
    }
}
