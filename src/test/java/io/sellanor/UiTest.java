/*
 * Robolectric tests of the translation tables, template filling and the sleep-timer preference
 * pair. The @After hook sets English back, so a language chosen in one test cannot leak into the
 * next.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    @After
    public void english() {
        Ui.applyLanguage("en");
    }

    @Test
    public void theEnglishTextIsTheKeyOfEveryTable() {
        Ui.applyLanguage("de");
        assertEquals("Einstellungen", Ui.tr("Settings"));
        Ui.applyLanguage("ru");
        assertEquals("Настройки", Ui.tr("Settings"));
        Ui.applyLanguage("es");
        assertEquals("Ajustes", Ui.tr("Settings"));
        // No Portuguese table: English stays.
        Ui.applyLanguage("pt");
        assertEquals("Settings", Ui.tr("Settings"));
    }

    @Test
    public void templatesGetTheirValues() {
        Ui.applyLanguage("en");
        // trf takes alternating names and values: h=1 and m=30 fill {h} and {m}, giving "1 h 30
        // min".
        assertEquals("1 h 30 min", Ui.trf("{h} h {m} min", "h", 1, "m", 30));
        // A template missing from the tables keeps its English text in another language too.
        Ui.applyLanguage("de");
        assertEquals("S2 E7", Ui.trf("S{season} E{episode}", "season", "2", "episode", "7"));
    }

    @Test
    public void sleepTimerValuesAreKeptTogether() {
        Prefs.setSleepAt(1_700_000_000_000L, 4242L);
        assertEquals(1_700_000_000_000L, Prefs.sleepAt());
        assertEquals(4242L, Prefs.sleepFrom());
    }
}
