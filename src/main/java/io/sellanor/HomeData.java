package io.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Cached home-screen data: Binance spot tickers for the active crypto coins,
// Central Bank of Russia rates for the fiat ones, and Open-Meteo weather.
// Each source refreshes when stale, backs off after a failure, and is
// persisted so the last readings survive offline use.
final class HomeData {

	/**
	 * Called on the main thread.
	 */
	interface Listener {
		void onData();
	}

	// Coin catalog. The first four are Binance pairs against QUOTE; codes 4+
	// are fiat rates in rubles from the Central Bank of Russia (see fiat()).
	static final String[] COINS = {"BTC", "ETH", "SOL", "USDT", "USD", "EUR", "CNY"};
	/**
	 * Parallel to COINS; index i names COINS[i].
	 */
	static final String[] COIN_NAMES = {"Bitcoin", "Ethereum", "Solana", "USDT/BRL", "USD/RUB", "EUR/RUB", "CNY/RUB"};

	// Displayed currency; crypto prices are Binance pairs quoted in it (USDT for USD).
	private static final String CURRENCY = "USD".toUpperCase(Locale.ROOT);
	/**
	 * For example, with CURRENCY "EUR" the pairs are BTCEUR, ETHEUR and so on.
	 */
	private static final String QUOTE = CURRENCY.equals("USD") ? "USDT" : CURRENCY;

	// The user's coin selection as catalog codes, cached until Prefs.version changes.
	private static volatile int[] activeCoins;
	private static volatile int activeVersion = -1;

	@SuppressWarnings("HardCodedStringLiteral")
	private static final String WEATHER_QUERY = "&current=temperature_2m,weather_code,is_day" +
			"&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset" +
			"&hourly=temperature_2m,weather_code,is_day" +
			"&timezone=auto&forecast_days=2";

	// Key of the place the weather is for: the configured coordinates.
	private static String weatherPlace() {
		return Prefs.latitude() + "," + Prefs.longitude();
	}

	private static String weatherUrl() {
		return "https://api.open-meteo.com/v1/forecast?latitude=" + Prefs.latitude() +
				"&longitude=" + Prefs.longitude() + WEATHER_QUERY;
	}

	// Number of quote rows shown; zero when quotes are off.
	static int coinCount() {
		return Prefs.quotes() ? active().length : 0;
	}

	// The selected coins that are available, in catalog order.
	static int[] active() {
		int[] cached = activeCoins;
		// Recomputed whenever Prefs.version moves. If a reader sees the new array with the old
		// version, it only recomputes.
		int version = Prefs.version;
		if (cached != null && activeVersion == version) return cached;
		int[] picked = new int[COINS.length];
		int n = 0;
		for (int i = 0; i < COINS.length; i++) {
			if (Prefs.coin(i) && available(i)) picked[n++] = i;
		}
		// Trimmed to the picked count; this is an empty array when nothing is selected.
		cached = Arrays.copyOf(picked, n);
		activeCoins = cached;
		// Stored under the version read before the selection, so a change made meanwhile is
		// picked up on the next call.
		activeVersion = version;
		return cached;
	}

	// USDT/BRL is only offered when the displayed currency is BRL.
	static boolean available(int coin) {
		// Code 3 is USDT, whose Binance pair is against the displayed currency.
		return coin != 3 || CURRENCY.equals("BRL");
	}

	// When the place changed, drop the old weather so it is fetched anew.
	void settingsChanged() {
		String place = weatherPlace();
		// Clearing both timestamps makes the new place stale and free of the old place's backoff,
		// so the next refreshIfStale fetches it.
		if (!place.equals(weatherLocation)) {
			weatherLocation = place;
			weatherFailedAt = 0;
			weatherAt = 0;
			weather = new Weather();
		}
	}

	static String coinName(int code) {
		return COIN_NAMES[code];
	}

	// Binance ticker/24hr fetches only the selected crypto coins; the fiat
	// coins (4+) come from a different host and are filtered out of this list.
	private static String pricesUrl() {
		StringBuilder symbols = new StringBuilder();
		for (int code : active()) {
			if (fiat(code)) continue;
			symbols.append(symbols.length() == 0 ? "" : ",");
			symbols.append("%22").append(COINS[code]).append(QUOTE).append("%22");
		}
		// %5B, %22 and %5D are the encoded [ " ] of the JSON symbols array. With BTC and ETH
		// selected and QUOTE USDT, this gives symbols=["BTCUSDT","ETHUSDT"].
		return "https://api.binance.com/api/v3/ticker/24hr?type=MINI&symbols=%5B" + symbols + "%5D";
	}

	/**
	 * 300,000 ms. The fiat source refreshes hourly (3,600,000 ms) and the weather every 1,800,000
	 * ms.
	 */
	private static final long PRICES_EVERY = 5 * 60 * 1000;
	private static final long WEATHER_EVERY = 30 * 60 * 1000;

	// Index of the first hourly entry not before the start of the current hour.
	static int firstHour(Weather weather, long now) {
		Calendar c = Calendar.getInstance(weather.zone);
		c.setTimeInMillis(now);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int i = 0;
		while (i < weather.hours.size() && weather.hours.get(i) < c.getTimeInMillis()) i++;
		return i;
	}

	private static HomeData instance;

	// One instance per process, bound to the application context.
	static synchronized HomeData get(Context context) {
		// The application context keeps this process-wide instance from holding an Activity.
		if (instance == null) instance = new HomeData(context.getApplicationContext());
		return instance;
	}

	// When each source last fetched successfully; 0 = never fetched.
	volatile long pricesAt, fiatAt, weatherAt;
	// When each source last failed; used for a short retry backoff.
	private volatile long pricesFailedAt, fiatFailedAt, weatherFailedAt;

	private HomeData(Context context) {
		cache = context.getSharedPreferences("homedata", Context.MODE_PRIVATE);
		// Any parse failure abandons the rest of the restore. Sources not yet restored keep a
		// timestamp of 0 and are fetched on the next refresh.
		try {
			// Cached prices are restored only while quotes are on. Otherwise pricesAt stays 0.
			if (Prefs.quotes()) {
				String json = cache.getString("prices", null);
				if (json != null) parsePrices(json);
				pricesAt = cache.getLong("pricesAt", 0);
			}
			String fiat = cache.getString("fiat", null);
			if (fiat != null) {
				parseFiat(fiat);
				fiatAt = cache.getLong("fiatAt", 0);
			}
			// Weather is per place: a cache from another place is ignored and
			// refetched on the next refresh.
			String weatherJson = cache.getString("weather", null);
			if (weatherJson != null && weatherPlace().equals(cache.getString("weatherPlace", ""))) {
				weather = parseWeather(weatherJson);
				weatherAt = cache.getLong("weatherAt", 0);
			}
		}
		catch (Exception ignored) {
		}
	}

	// Place the current weather belongs to; a change drops the weather.
	private String weatherLocation = weatherPlace();

	private final SharedPreferences cache;

	// Indexed by COINS; NaN until known. Crypto and fiat entries are written
	// by different fetches.
	final double[] prices = emptyPrices();
	final double[] changes = emptyPrices();

	// Day.month of the CBR date stamp; empty until the first successful fiat fetch.
	volatile String fiatDate = "";

	volatile Weather weather = new Weather();

	/**
	 * One thread per source, so a slow host does not delay the other two.
	 */
	private final ExecutorService ioExecutor = Executors.newFixedThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Listener> listeners = new ArrayList<>();

	/**
	 * Each flag is set before its task is queued and cleared when it ends, so one source never has
	 * two fetches in flight.
	 */
	private volatile boolean fetchingPrices, fetchingWeather, fetchingFiat;

	private static double[] emptyPrices() {
		double[] a = new double[COINS.length];
		java.util.Arrays.fill(a, Double.NaN);
		return a;
	}

	void addListener(Listener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	// Fetch whatever is stale. Safe to call repeatedly; skips anything fresh
	// or already in flight.
	void refreshIfStale() {
		long now = System.currentTimeMillis();
		// Refresh only the sources the currently selected coins need.
		boolean wantCrypto = false;
		boolean wantFiat = false;
		if (Prefs.quotes()) {
			for (int code : active()) {
				if (fiat(code)) wantFiat = true;
				else wantCrypto = true;
			}
		}
		// A clock set back before the last fetch also counts as stale, so a reading stamped in the
		// future cannot block refreshes. PRICES_EVERY is 300,000 ms.
		boolean stale = now - pricesAt > PRICES_EVERY || now < pricesAt;
		if (!fetchingPrices && wantCrypto && stale && !failedRecently(pricesFailedAt, now)) {
			fetchingPrices = true;
			ioExecutor.execute(() -> {
				try {
					String json = get(pricesUrl());
					parsePrices(json);
					pricesAt = System.currentTimeMillis();
					cache.edit().putString("prices", json).putLong("pricesAt", pricesAt).apply();
					notifyListeners();
				}
				catch (Exception exception) {
					pricesFailedAt = System.currentTimeMillis();
					AppLog.w("prices: " + exception.getMessage());
				}
				finally {
					fetchingPrices = false;
				}
			});
		}
		// Same clock-back rule as the prices, with a one-hour interval.
		stale = now - fiatAt > 3600000L || now < fiatAt;
		if (!fetchingFiat && wantFiat && stale && !failedRecently(fiatFailedAt, now)) {
			fetchingFiat = true;
			ioExecutor.execute(() -> {
				try {
					String json = get("https://www.cbr-xml-daily.ru/daily_json.js");
					parseFiat(json);
					fiatAt = System.currentTimeMillis();
					cache.edit().putString("fiat", json).putLong("fiatAt", fiatAt).apply();
					notifyListeners();
				}
				catch (Exception exception) {
					fiatFailedAt = System.currentTimeMillis();
					AppLog.w("fiat rates: " + exception.getMessage());
				}
				finally {
					fetchingFiat = false;
				}
			});
		}
		stale = now - weatherAt > WEATHER_EVERY || now < weatherAt;
		if (!fetchingWeather && stale && !failedRecently(weatherFailedAt, now)) {
			fetchingWeather = true;
			String location = weatherPlace();
			String weatherUrl = weatherUrl();
			ioExecutor.execute(() -> {
				try {
					String json = get(weatherUrl);
					Weather parsed = parseWeather(json);
					mainHandler.post(() -> {
						// A switch that landed while this fetch was in flight
						// must not be filled and stamped with the old place's
						// weather; the new place is fetched on its own.
						if (location.equals(weatherPlace())) {
							weather = parsed;
							weatherAt = System.currentTimeMillis();
							cache.edit().putString("weather", json)
									.putLong("weatherAt", weatherAt)
									.putString("weatherPlace", location).apply();
							notifyListeners();
						}
						// Cleared on the main thread only after the weather is stored, so a
						// refresh run between the fetch finishing and this post cannot start a
						// second fetch.
						fetchingWeather = false;
					});
				}
				catch (Exception exception) {
					AppLog.w("weather: " + exception.getMessage());
					mainHandler.post(() -> {
						// A failure for a place the user has already left does not start the
						// backoff for the new place.
						if (location.equals(weatherPlace())) weatherFailedAt = System.currentTimeMillis();
						fetchingWeather = false;
					});
				}
			});
		}
	}

	private void notifyListeners() {
		mainHandler.post(() -> {
			// Iterating over a copy lets a listener add or remove listeners from inside onData.
			for (Listener l : new ArrayList<>(listeners)) l.onData();
		});
	}

	private void parsePrices(String json) throws Exception {
		JSONArray tickers = new JSONArray(json);
		boolean any = false;
		for (int i = 0; i < tickers.length(); i++) {
			JSONObject ticker = tickers.getJSONObject(i);
			String symbol = ticker.getString("symbol");
			// Only codes 0 to 3 are Binance pairs. A symbol outside them is ignored.
			for (int coin = 0; coin < 4; coin++) {
				if (!symbol.equals(COINS[coin] + QUOTE)) continue;
				any = true;
				// Falls back from lastPrice to price and then to NaN. A missing openPrice gives a
				// NaN change.
				double last = Double.parseDouble(ticker.optString("lastPrice", ticker.optString("price", "NaN")));
				double open = Double.parseDouble(ticker.optString("openPrice", "NaN"));
				prices[coin] = last;
				// Percent change over 24 h. For example, open 100 and last 105 give +5.0. An open
				// of zero or less gives NaN.
				changes[coin] = open > 0 ? (last - open) / open * 100.0 : Double.NaN;
			}
		}
		if (!any) pricesAt = 0;
	}

	// Valute[code] is rubles per Nominal units of that code; stored as
	// rubles per unit, with the change against the previous rate.
	private void parseFiat(String json) throws Exception {
		JSONObject root = new JSONObject(json);
		JSONObject valute = root.getJSONObject("Valute");
		for (int coin = 4; coin < COINS.length; coin++) {
			// A missing code throws and fails the whole parse, but the coins before it have
			// already been updated.
			JSONObject rate = valute.getJSONObject(COINS[coin]);
			double nominal = rate.getDouble("Nominal");
			double value = rate.getDouble("Value");
			double previous = rate.getDouble("Previous");
			// Rubles per single unit. For example, Value 123.45 with Nominal 10 stores 12.345.
			prices[coin] = value / nominal;
			changes[coin] = previous > 0 ? (value - previous) / previous * 100.0 : Double.NaN;
		}
		// ISO date stamp to dd.mm.
		String stamp = root.optString("Date", "");
		// Characters 8–9 are the day and 5–6 the month. A stamp shorter than ten characters leaves
		// the date empty.
		fiatDate = stamp.length() >= 10 ? stamp.substring(8, 10) + "." + stamp.substring(5, 7) : "";
	}

	// Spot price for a row: Binance amounts in the displayed currency, CBR fiat
	// as ₽-per-unit.
	static String money(int code, double price) {
		if (fiat(code)) {
			if (Double.isNaN(price)) return "—";
			return String.format(locale(), "%.2f ₽", price);
		}
		return amount(price);
	}

	private static Weather parseWeather(String json) throws Exception {
		JSONObject root = new JSONObject(json);
		// Without a timezone field, the device zone is used.
		TimeZone zone = TimeZone.getTimeZone(root.optString("timezone", TimeZone.getDefault().getID()));
		Weather weather = new Weather();
		weather.zone = zone;
		JSONObject current = root.getJSONObject("current");
		weather.temp = current.getDouble("temperature_2m");
		weather.code = current.getInt("weather_code");
		weather.isDay = current.optInt("is_day", 1) == 1;
		JSONObject daily = root.getJSONObject("daily");
		weather.max = daily.getJSONArray("temperature_2m_max").getDouble(0);
		weather.min = daily.getJSONArray("temperature_2m_min").getDouble(0);
		weather.sunrise = localTime(daily.getJSONArray("sunrise").getString(0), zone);
		weather.sunset = localTime(daily.getJSONArray("sunset").getString(0), zone);
		JSONObject hourly = root.optJSONObject("hourly");
		if (hourly != null) {
			JSONArray times = hourly.getJSONArray("time");
			JSONArray temps = hourly.getJSONArray("temperature_2m");
			JSONArray code = hourly.getJSONArray("weather_code");
			JSONArray day = hourly.optJSONArray("is_day");
			for (int i = 0; i < times.length(); i++) {
				weather.hours.add(localTime(times.getString(i), zone));
				weather.hourTemp.add(temps.getDouble(i));
				weather.hourCode.add(code.getInt(i));
				// A missing is_day array, or a missing entry in it, counts as day.
				weather.hourDay.add(day == null || day.optInt(i, 1) == 1);
			}
		}
		return weather;
	}

	// Open-Meteo sends times in the resolved zone without offsets.
	private static long localTime(String stamp, TimeZone zone) throws ParseException {
		// A fresh SimpleDateFormat per call, since instances are not thread-safe and this runs on
		// the io threads.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
		iso.setTimeZone(zone);
		return iso.parse(stamp).getTime();
	}

	// One Open-Meteo geocoding lookup for the city search.
	// Each result, in order: label, name, latitude, longitude. The label adds
	// the region and country where they differ from the name.
	// Blocking; call off the main thread.
	static List<String[]> findCity(String query) throws Exception {
		@SuppressWarnings("HardCodedStringLiteral")
		JSONObject root = new JSONObject(get("https://geocoding-api.open-meteo.com/v1/search" +
				"?count=10&format=json&language=" + Ui.language +
				"&name=" + URLEncoder.encode(query.trim(), "UTF-8")));
		JSONArray found = root.optJSONArray("results");
		List<String[]> results = new ArrayList<>();
		// Several results can share a label; each is offered once.
		Set<String> seen = new HashSet<>();
		// No results field yields an empty list.
		for (int i = 0; found != null && i < found.length(); i++) {
			JSONObject city = found.getJSONObject(i);
			String name = city.optString("name", "");
			if (name.isEmpty() || !city.has("latitude") || !city.has("longitude")) continue;
			StringBuilder label = new StringBuilder(name);
			// For example, "Paris" with admin1 "Île-de-France" and country "France" gives "Paris,
			// Île-de-France, France".
			for (String part : new String[] {city.optString("admin1", ""), city.optString("country", "")}) {
				if (part.isEmpty() || part.equals(name)) continue;
				label.append(", ").append(part);
			}
			if (!seen.add(label.toString())) continue;
			results.add(new String[] {label.toString(),
					name,
					String.format(Locale.US, "%.4f", city.getDouble("latitude")),
					String.format(Locale.US, "%.4f", city.getDouble("longitude"))});
		}
		return results;
	}

	private static String get(String url) throws IOException {
		// Both timeouts are 6 s. The last flag is true only for the CBR host.
		HttpURLConnection connection = Net.get(url, 6_000, 6_000, "www.cbr-xml-daily.ru".equals(new URL(url).getHost()));
		try {
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int read;
				while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
				return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			}
		}
		finally {
			connection.disconnect();
		}
	}

	// True when the dark face should be shown at the given time. Fixed themes
	// decide directly; "auto" compares the time of day with the weather's
	// sunrise and sunset.
	boolean isNight(long now) {
		return isNight(Prefs.theme(), now, weather.sunrise, weather.sunset);
	}

	/** The same rule for a caller that has the theme and sun times, not the settings; a null theme is auto. */
	static boolean isNight(String theme, long now, long sunrise, long sunset) {
		if ("dark".equals(theme)) return true;
		if ("light".equals(theme)) return false;
		long nowTod = Shaders.timeOfDay(now, 0);
		// The second arguments are 6 h and 18 h in ms (21,600,000 and 64,800,000).
		long rise = Shaders.timeOfDay(sunrise, 6 * 60 * 60 * 1000);
		long set = Shaders.timeOfDay(sunset, 18 * 60 * 60 * 1000);
		return nowTod < rise || nowTod >= set;
	}

	private static Locale locale() {
		return Ui.locale();
	}

	// Compact magnitude for big numbers ("96.4k", "1.84").
	static String price(double value) {
		if (Double.isNaN(value)) return "—";
		// For example, 96,400 gives "96.4k" and 1,840 gives "1.84k".
		if (value >= 10_000) return String.format(locale(), "%.1fk", value / 1000);
		if (value >= 1_000) return String.format(locale(), "%.2fk", value / 1000);
		return String.format(locale(), "%.2f", value);
	}

	static String compact(double value) {
		if (Double.isNaN(value)) return "—";
		if (value >= 10_000) return String.format(locale(), "%.1fk", value / 1000);
		if (value >= 1_000) return String.format(locale(), "%.2fk", value / 1000);
		// Unlike price(), values from 100 to 999 drop their decimals: 123.4 gives "123".
		if (value >= 100) return String.format(locale(), "%.0f", value);
		return String.format(locale(), "%.2f", value);
	}

	// An amount in the displayed currency with a leading symbol; whole units
	// with grouping from 1000 up, two decimals below.
	static String amount(double value) {
		String symbol = currencySymbol();
		if (Double.isNaN(value)) return symbol + "—";
		// Cached per value.
		return Ui.once("brl", value, () -> value >= 1_000 ? String.format(locale(), symbol + "%,.0f", value)
				: String.format(locale(), symbol + "%.2f", value));
	}

	// WMO weather-interpretation codes as text in the app language; day picks
	// the daytime wording where a language has one.
	@SuppressWarnings("HardCodedStringLiteral")
	static String condition(int code, boolean day) {
		// Weather.code starts at -1, so an unknown code shows no text.
		if (code < 0) return "";
		if (Ui.en) {
			if (code == 0) return "Clear";
			if (code == 1) return day ? "Mostly Sunny" : "Mostly Clear";
			if (code == 2) return "Partly Cloudy";
			if (code == 3) return "Cloudy";
			if (code == 45 || code == 48) return "Fog";
			if (code >= 51 && code <= 57) return "Drizzle";
			if (code == 65 || code == 67 || code == 82) return "Heavy Rain";
			if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Snow";
			if (code >= 95) return "Thunderstorms";
			// Any code not matched above, including 61–63 and 80–81, reads as rain.
			return "Rain";
		}
		if (Ui.ru) {
			if (code == 0) return "Ясно";
			if (code == 1) return "Малооблачно";
			if (code == 2) return "Переменная облачность";
			if (code == 3) return "Облачно";
			if (code == 45 || code == 48) return "Туман";
			if (code >= 51 && code <= 57) return "Морось";
			if (code == 65 || code == 67 || code == 82) return "Сильный дождь";
			if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Снег";
			if (code >= 95) return "Гроза";
			return "Дождь";
		}
		if (Ui.es) {
			if (code == 0) return day ? "Despejado" : "Noche despejada";
			if (code == 1) return "Mayormente despejado";
			if (code == 2) return "Parcialmente nublado";
			if (code == 3) return "Nublado";
			if (code == 45 || code == 48) return "Niebla";
			if (code >= 51 && code <= 57) return "Llovizna";
			if (code == 65 || code == 67 || code == 82) return "Lluvia fuerte";
			if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Nieve";
			if (code >= 95) return "Tormenta";
			return "Lluvia";
		}
		if (Ui.de) {
			if (code == 0) return day ? "Sonnig" : "Klar";
			if (code == 1) return day ? "Überwiegend sonnig" : "Überwiegend klar";
			if (code == 2) return "Teilweise bewölkt";
			if (code == 3) return "Bewölkt";
			if (code == 45 || code == 48) return "Nebel";
			if (code >= 51 && code <= 57) return "Nieselregen";
			if (code == 65 || code == 67 || code == 82) return "Starker Regen";
			if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Schnee";
			if (code >= 95) return "Gewitter";
			return "Regen";
		}
		if (code == 0) return day ? "Céu limpo" : "Noite limpa";
		if (code == 1) return "Poucas nuvens";
		if (code == 2) return "Parcialmente nublado";
		if (code == 3) return "Nublado";
		if (code == 45 || code == 48) return "Neblina";
		if (code >= 51 && code <= 57) return "Garoa";
		if (code == 65 || code == 67 || code == 82) return "Chuva forte";
		if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Neve";
		if (code >= 95) return "Tempestade";
		return "Chuva";
	}

	// Symbol prefix for the displayed currency; other ISO 4217 codes fall
	// back to the code and a space.
	private static String currencySymbol() {
		switch (CURRENCY) {
			case "BRL":
				return "R$ ";
			case "USD":
				return "$";
			case "EUR":
				return "€";
			case "GBP":
				return "£";
			case "JPY":
				return "¥";
			default:
				return CURRENCY + " ";
		}
	}

	// Whole-degree temperature in the user's unit. The source is °C; °F is the
	// US convention (auto-selected there, settable anywhere).
	static String degrees(double celsius) {
		if (Double.isNaN(celsius)) return "—";
		// For example, 20 °C gives 68 °F.
		double value = fahrenheit() ? celsius * 9 / 5 + 32 : celsius;
		return Math.round(value) + "°";
	}

	private static boolean fahrenheit() {
		String unit = Prefs.temperature();
		if (unit.equals("F")) return true;
		if (unit.equals("C")) return false;
		// With no unit chosen, Fahrenheit only for a US device locale.
		return "US".equals(Locale.getDefault().getCountry());
	}

	static String change(double percent) {
		if (Double.isNaN(percent)) return "";
		// Cached per value, like amount().
		return Ui.once("change", percent, () -> (percent >= 0 ? "+" : "−") +
				String.format(locale(), "%.1f%%", Math.abs(percent)));
	}

	// Hour-of-day label in the forecast zone, format chosen for the language:
	// 12 h in English, 24 h elsewhere.
	static String hour(long millis, TimeZone zone) {
		@SuppressWarnings("HardCodedStringLiteral")
		String pattern = Ui.en ? "h a" : (Ui.es || Ui.ru ? "HH:mm" :
				(Ui.de ? "HH 'Uhr'" : "HH'h'"));
		SimpleDateFormat format = new SimpleDateFormat(pattern, Ui.locale());
		format.setTimeZone(zone);
		return format.format(new Date(millis));
	}

	// Age marker for a kept reading. Silent until the reading is two fetch
	// intervals old.
	@SuppressWarnings("HardCodedStringLiteral")
	static String staleness(long at, long fetchInterval) {
		if (at == 0) return "";
		long age = System.currentTimeMillis() - at;
		// With the 5-minute price interval, nothing shows under 10 minutes. Hours are whole by
		// integer division, so 119 minutes gives "1 h ago".
		if (age < 2 * fetchInterval) return "";
		long minutes = age / 60_000;
		if (Ui.en) return minutes < 60 ? minutes + " min ago" : (minutes / 60) + " h ago";
		if (Ui.ru) return minutes < 60 ? minutes + " мин назад" : (minutes / 60) + " ч назад";
		if (Ui.es) return minutes < 60 ? "hace " + minutes + " min" : "hace " + (minutes / 60) + " h";
		if (Ui.de) return minutes < 60 ? "vor " + minutes + " Min." : "vor " + (minutes / 60) + " Std.";
		return minutes < 60 ? "há " + minutes + " min" : "há " + (minutes / 60) + " h";
	}

	// A failed source waits two minutes before retrying; a clock set back
	// before the failure ends the wait.
	private static boolean failedRecently(long failedAt, long now) {
		return failedAt != 0 && now >= failedAt && now - failedAt < 120000L;
	}

	// Codes 4+ are the Central Bank fiat rates.
	static boolean fiat(int code) {
		return code >= 4;
	}

	// Day's range, current conditions and a 2-day hourly series for the chart.
	static final class Weather {
		double temp = Double.NaN, max = Double.NaN, min = Double.NaN;
		int code = -1;
		boolean isDay = true;
		long sunrise, sunset;
		TimeZone zone = TimeZone.getDefault();
		final List<Long> hours = new ArrayList<>();
		final List<Double> hourTemp = new ArrayList<>();
		final List<Integer> hourCode = new ArrayList<>();
		final List<Boolean> hourDay = new ArrayList<>();
	}
}
