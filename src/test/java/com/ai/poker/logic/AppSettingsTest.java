/*
 * Checks AppSettings, a process-wide singleton. Reads throw AppSettingsException until load()
 * succeeds, an unknown key throws too, and a colour setting reads back as a packed ARGB int.
 */
package com.ai.poker.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppSettingsTest {

    private final AppSettings settings = AppSettings.getInstance();

    @Before
    public void unload() throws Exception {
        // The settings are process-wide: another test may have loaded them already.
        Field json = AppSettings.class.getDeclaredField("_appSettingsJson");
        json.setAccessible(true);
        // With the parsed JSON cleared, each test starts unloaded, whatever ran earlier in this
        // JVM.
        json.set(settings, null);
    }

    @Test
    public void readsThrowUntilLoaded() throws Exception {
        assertThrows(AppSettingsException.class, () -> settings.getString(AppSettings.GENERAL_SETTINGS_SECTION, AppSettings.ROOT_URL));
        // load() returns true on success; the boolean then reads false from the bundled settings.
        assertTrue(settings.load(RuntimeEnvironment.getApplication()));
        assertFalse(settings.getBoolean(AppSettings.GENERAL_SETTINGS_SECTION, AppSettings.SHOW_ENVIRONMENT_SELECTION_SCREEN));
    }

    @Test
    public void missingKeyThrows() {
        settings.load(RuntimeEnvironment.getApplication());
        // A key absent from a loaded section throws rather than returning null or a default.
        assertThrows(AppSettingsException.class, () -> settings.getString(AppSettings.GENERAL_SETTINGS_SECTION, "noSuchKey"));
    }

    @Test
    public void colourIsArgb() throws Exception {
        settings.load(RuntimeEnvironment.getApplication());
        // Alpha FF in the top byte, then red 0B, green 5D, blue 2A.
        assertEquals(0xFF0B5D2A, settings.getColorId(AppSettings.AIRSHIP_SETTINGS_SECTION, AppSettings.NOTIFICATION_ACCENT_COLOR));
    }
}
