package com.lemon.faceu.sdk.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Character tests and cutting of names by display width: an ASCII character is one wide, any
 * other (Chinese and the like) two.
 */
public class CharUtils {

    public static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    static int charWidth(char c) {
        // Each UTF-16 char counts on its own: 'a' is 1 wide, '中' is 2.
        return c < 0x80 ? 1 : 2;
    }

    public static int displayLength(String str) {
        if (null == str) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            // For example "ab中" is 4 wide.
            width += charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * The longest start of str whose display width is at most maxWidth.
     */
    public static String truncate(String str, int maxWidth) {
        if (null == str) {
            return "";
        }
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += charWidth(str.charAt(i));
            // For example truncate("ab中文", 4) gives "ab中": the width reaches 6 at index 3. A
            // maxWidth of 0 or less gives "".
            if (width > maxWidth) {
                return str.substring(0, i);
            }
        }
        return str;
    }

    public static String extractDigits(String str) {
        if (null == str) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The digits of str grouped as a phone number is written: 3, 4, 4 ("138 0013 8000").
     */
    public static String formatDigitsWithSpaces(String str) {
        String digits = extractDigits(str);
        StringBuilder sb = new StringBuilder(digits.length() + 2);
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before the 4th and the 8th digit; fewer than 4 digits get no space, and
            // digits past the 11th stay in the last group.
            if (i == 3 || i == 7) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * URL_SAFE writes '-' and '_' instead of '+' and '/'; NO_WRAP leaves out line breaks; '='
     * padding stays.
     */
    static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    /**
     * The UTF-8 bytes of str in url-safe Base64 on one line (usable in file names); null gives "".
     */
    public static String base64Encode(String str) {
        if (null == str) {
            return "";
        }
        return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), BASE64_FLAGS);
    }

    /**
     * The text that base64Encode gave str; throws IllegalArgumentException when str is not such
     * Base64.
     */
    public static String base64DecodeStrict(String str) {
        // Must use the same flags as base64Encode, or "-" and "_" fail to decode.
        return new String(Base64.decode(str, BASE64_FLAGS), Charset.forName("UTF-8"));
    }
}
