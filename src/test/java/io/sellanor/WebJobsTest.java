/*
 * Drives HomeData, Recs and WatchLinks through real fetches to the Web server and checks what they
 * publish. Each test starts the server and clears the three singletons, then clears them again and
 * stops the server afterwards. Results arrive later on the main looper, so every check goes
 * through await.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.sellanor.stubs.Web;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The home's web jobs (weather, quotes, city search, picks and their watch links) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void web() throws Exception {
        Web.start();
        forget();
    }

    @After
    public void offline() {
        forget();
        // Later tests run without the network.
        Web.stop();
    }

    /** These read their caches once per process; each test starts from its own. */
    private static void forget() {
        ReflectionHelpers.setStaticField(Recs.class, "instance", null);
        ReflectionHelpers.setStaticField(HomeData.class, "instance", null);
        ReflectionHelpers.setStaticField(WatchLinks.class, "instance", null);
    }

    /** The work is on background threads and lands on the main looper: idles it until done, for at most 15 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 750 rounds of 20 ms give the 15 s bound. The final assertTrue fails the test if time ran
        // out.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theWeatherIsForTheCityChosenInSettings() throws Exception {
        HomeData data = HomeData.get(app);
        Prefs.setCity("Moscow", "55.7522", "37.6156");
        data.settingsChanged();
        data.refreshIfStale();
        await(() -> data.weatherAt != 0);
        long moscow = data.weather.sunrise;
        assertEquals(48, data.weather.hours.size());
        Prefs.setCity("Reykjavik", "64.1355", "-21.8954");
        data.settingsChanged();
        data.refreshIfStale();
        await(() -> data.weatherAt != 0);
        // Only sunrise is compared: a different city must give a different value.
        assertNotEquals(moscow, data.weather.sunrise);
    }

    @Test
    public void theQuotesCardGetsCoinPricesAndBankRates() throws Exception {
        HomeData data = HomeData.get(app);
        // A one-element array lets the lambda count calls. At least two notifications are awaited,
        // besides both timestamps being set.
        int[] heard = {0};
        data.addListener(() -> heard[0]++);
        data.refreshIfStale();
        await(() -> data.pricesAt != 0 && data.fiatAt != 0 && heard[0] >= 2);
        // Index 3 is skipped here and checked below as NaN.
        for (int coin : new int[] {0, 1, 2, 4, 5, 6}) {
            assertTrue(HomeData.COINS[coin], data.prices[coin] > 0);
            // change must give a sign, digits, a point, one digit and %, as in +1.2%. The minus is
            // the Unicode minus sign, not a hyphen.
            assertTrue(HomeData.change(data.changes[coin]), HomeData.change(data.changes[coin]).matches("[+−]\\d+\\.\\d%"));
        }
        // Coin 0 is shown in dollars with one comma group, as in $65,432, so its price must format
        // to five digits.
        assertTrue(HomeData.money(0, data.prices[0]), HomeData.money(0, data.prices[0]).matches("\\$\\d\\d,\\d{3}"));
        // Coin 4 is shown in rubles with two decimals, as in 123.45 ₽.
        assertTrue(HomeData.money(4, data.prices[4]), HomeData.money(4, data.prices[4]).matches("\\d+\\.\\d\\d ₽"));
        assertTrue(data.fiatDate.matches("\\d\\d\\.\\d\\d"));
        // USDT is quoted only against BRL: not asked for here.
        assertTrue(Double.isNaN(data.prices[3]));
    }

    @Test
    public void theCitySearchListsMatchesOrNone() throws Exception {
        List<String> labels = new ArrayList<>();
        // The query is padded with spaces, so findCity must trim it. Each result is an array of
        // label, name, latitude and longitude; the last three match what Prefs.setCity takes.
        for (String[] city : HomeData.findCity(" paris ")) labels.add(city[0]);
        assertEquals(Arrays.asList("Paris, Île-de-France, France", "Paris, Texas, United States"), labels);
        // A region that repeats the name is left out of the label.
        assertEquals(Arrays.asList("Moscow, Russia", "Moscow", "55.7522", "37.6156"),
                Arrays.asList(HomeData.findCity("Moscow").get(0)));
        assertTrue(HomeData.findCity("Atlantis").isEmpty());
    }

    @Test
    public void picksComeForTheInstalledAppsAndAKinopoiskCardOpensItsWatchLink() throws Exception {
        TvApps.install();
        Recs recs = Recs.get(app);
        recs.refreshIfStale();
        // Once a refresh is done, the status holds "at". optString gives "" both for an empty
        // error and for a missing one.
        await(() -> Recs.status(app).has("at"));
        assertEquals("", Recs.status(app).optString("error"));
        List<String> installed = Arrays.asList("com.netflix.ninja", "ru.kinopoisk.tv");
        List<Recs.Pick> kinopoisk = new ArrayList<>();
        for (Recs.Pick pick : recs.now()) {
            // Of the five apps that TvApps installs, only these two are expected to have picks.
            assertTrue(pick.title, pick.detailed && installed.contains(pick.pkg));
            if (WatchLinks.supports(pick)) kinopoisk.add(pick);
        }
        assertFalse(recs.now("movie").isEmpty());
        assertFalse(recs.now("tv").isEmpty());
        assertFalse(kinopoisk.isEmpty());

        // The link comes from a JustWatch offer or, without one, through Wikidata and Kinopoisk's redirect.
        Map<String, String> links = new HashMap<>();
        // The map is keyed by title, so two picks with the same title would never reach the
        // expected size, and the wait would fail.
        for (Recs.Pick pick : kinopoisk) WatchLinks.get(app).resolve(pick, uri -> links.put(pick.title, uri));
        await(() -> links.size() == kinopoisk.size());
        // String.valueOf turns a null link into the text "null", which fails the pattern with a
        // message instead of a NullPointerException.
        for (Map.Entry<String, String> link : links.entrySet())
            assertTrue(link.getKey() + " " + link.getValue(), String.valueOf(link.getValue()).matches("https://hd\\.kinopoisk\\.ru/film/[0-9a-f]{32}"));
        // ratings is awaited rather than read, since it may still be unset when the links arrive.
        await(() -> kinopoisk.get(0).ratings.matches("IMDb \\d\\.\\d · KP \\d\\.\\d"));
    }
}
