package com.lemon.faceu.common.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Without an assist provider the requests go to the default host and statistics to the stat host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiUrlsTest {

    @Test
    public void defaultHostsWithoutAnAssistProvider() {
        // Only the core is set up, so the hosts keep their defaults.
        AppContext.initialize(RuntimeEnvironment.getApplication());  // the app core alone: no provider, nothing sent
        assertEquals(ApiUrls.defaultApiHost, ApiUrls.apiHost);
        assertEquals(ApiUrls.statHost, ApiUrls.currentStatHost);
        // No separator is added between host and path.
        assertEquals("https://" + ApiUrls.defaultApiHost + "login.php", ApiUrls.loginUrl);
    }
}
