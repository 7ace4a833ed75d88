package com.quarolin.buyer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.quarolin.buyer.host.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class AppStartTest {

    @Test
    public void appIsCreatedWithItsServices() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(app.getUserSession());
        assertNotNull(app.getPreferences());
        assertEquals(3, app.getPreferences().getPreferencesVersion());
    }
}
