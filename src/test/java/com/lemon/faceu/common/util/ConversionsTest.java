/*
 * Checks the string and number conversions in CommonUtils and FileUtil by known inputs and
 * outputs, including their answers for empty, null and boundary values.
 */
package com.lemon.faceu.common.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversions of CommonUtils: hashes, phone numbers, account kinds, duration buckets, colours. */
@RunWith(RobolectricTestRunner.class)
public class ConversionsTest {

    @Test
    public void hashesAreLowerHexOfThirtyTwoDigits() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.md5(""));
        // a leading zero byte keeps its two digits
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CommonUtils.md5("a"));
        // hashFileName gives the same hash of the whole URL.
        assertEquals(CommonUtils.md5("http://x/y.png"), FileUtil.hashFileName("http://x/y.png"));
    }

    @Test
    public void phoneNumbersAndAccounts() {
        // The leading +86 is removed along with the spaces and dashes, leaving 11 digits.
        assertEquals("13800138000", CommonUtils.normalizePhoneNumber("+86 138-0013 8000"));
        // Without that prefix, only the non-digits are removed.
        assertEquals("5551234", CommonUtils.normalizePhoneNumber("(555) 1234"));
        assertEquals(0, CommonUtils.getAccountType("abc@user"));
        // An extra @ before the @mass suffix does not change the answer.
        assertEquals(1, CommonUtils.getAccountType("a@b@mass"));
        assertEquals(-1, CommonUtils.getAccountType("abc"));
        assertEquals(-1, CommonUtils.getAccountType(""));
        assertEquals(3, CommonUtils.countNonSpaceChars(" a b c "));
        assertEquals(0, CommonUtils.countNonSpaceChars(null));
    }

    @Test(expected = NullPointerException.class)
    public void nullPhoneNumberThrows() {
        CommonUtils.normalizePhoneNumber(null);
    }

    @Test
    public void durationsFallIntoBuckets() {
        // Edges as tested: 119999 ms is still 0~1min, 179999 ms is 1~3min, exactly 60 minutes is
        // 30~60min, and 61 minutes is past the last range.
        assertEquals("0~1min", CommonUtils.formatDurationRange(119999));
        assertEquals("1~3min", CommonUtils.formatDurationRange(179999));
        assertEquals("30~60min", CommonUtils.formatDurationRange(60 * 60000));
        assertEquals("1h以上", CommonUtils.formatDurationRange(61 * 60000));
        // For videos, 5999 ms is below the first edge, and 60000 ms already starts the 1min~3min
        // range.
        assertEquals("5s以下", CommonUtils.formatVideoDurationRange(5999));
        assertEquals("20s~1min", CommonUtils.formatVideoDurationRange(59999));
        assertEquals("1min~3min", CommonUtils.formatVideoDurationRange(60000));
        assertEquals("10min以上", CommonUtils.formatVideoDurationRange(11 * 60000));
    }

    @Test
    public void coloursBlendPerChannel() {
        int black = Color.argb(255, 0, 0, 0);
        int white = Color.argb(255, 255, 255, 255);
        assertEquals(black, CommonUtils.blendColors(black, white, 0f));
        // Halfway between 0 and 255 is 127.5, which comes out as 128 in each colour channel.
        assertEquals(Color.argb(255, 128, 128, 128), CommonUtils.blendColors(black, white, 0.5f));
        // Alpha is blended like the colour channels: 0 and 255 at 0.5 give 128.
        assertEquals(Color.argb(128, 0, 0, 255),
                CommonUtils.blendColors(Color.argb(0, 0, 0, 255), Color.argb(255, 0, 0, 255), 0.5f));
    }
}
