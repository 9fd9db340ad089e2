package com.lemon.faceu.common.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without an assist provider the requests go to the default host and statistics to the stat host. */
@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {

    @Test
    public void defaultHostsWithoutAnAssistProvider() {
        assertEquals(ApiUrls.defaultApiHost, ApiUrls.apiHost);
        assertEquals(ApiUrls.statHost, ApiUrls.currentStatHost);
        assertEquals("https://" + ApiUrls.defaultApiHost + "login.php", ApiUrls.loginUrl);
    }
}
