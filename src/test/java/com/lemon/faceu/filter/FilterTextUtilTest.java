package com.lemon.faceu.filter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Built-in filter names from the server are shown in the app's language. */
@RunWith(RobolectricTestRunner.class)
public class FilterTextUtilTest {

    @Test
    public void builtInNamesAreLocalizedOthersKept() {
        Context context = RuntimeEnvironment.getApplication();
        // The expected words are the app's English strings under the runner's default
        // configuration.
        assertEquals("Filter", FilterTextUtil.translateFilterName(context, "滤镜"));
        assertEquals("Skin", FilterTextUtil.translateFilterName(context, "美颜"));
        // an unknown name, or no context, leaves the name as it came
        assertEquals("新滤镜", FilterTextUtil.translateFilterName(context, "新滤镜"));
        assertEquals("滤镜", FilterTextUtil.translateFilterName(null, "滤镜"));
    }
}
