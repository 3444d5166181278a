/*
 * Translates the app's English UI strings into Russian. count puts a number before the Russian
 * noun form that agrees with it. text first looks for an exact match in one large string switch.
 * If none matches, it tries pattern rules in a fixed order: error prefixes, three templated
 * sentences with an embedded number, and "ago" suffixes for relative time. Anything still
 * unmatched comes back in English. Both methods are static and keep no state, so any thread can
 * call them in any order.
 */
package io.sellanor;

/** Russian UI strings. */
final class Russian {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Russian() {
    }

    /** The number followed by the Russian plural form that fits it (one, few or many). */
    static String count(long value, String one, String few, String many) {
        // Java's % keeps the sign of the dividend, so value % 100 lies in -99..99 and Math.abs
        // folds it to 0..99; for example, -21 % 100 is -21, which becomes 21. Only the last two
        // digits decide the form, so 1021 behaves like 21.
        long last2 = Math.abs(value % 100L);
        String word;
        // Numbers ending in 11 to 14 always take the "many" form, even though their last digit
        // alone would pick "one" or "few": 111 gives last2 = 11 and so "many".
        if (last2 >= 11L && last2 <= 14L) {
            word = many;
        } else {
            // Outside the teens only the last digit matters. For example, 21 gives 1 and "one", 23
            // gives 3 and "few", 25 gives 5 and "many", and 0 or 10 give 0 and fall to "many".
            long last1 = last2 % 10L;
            if (last1 == 1L) {
                word = one;
            } else if (last1 >= 2L && last1 <= 4L) {
                word = few;
            } else {
                word = many;
            }
        }
        // The original value is printed, sign included, so -21 becomes "-21" followed by the "one"
        // form.
        return value + " " + word;
    }

    /**
     * Returns the Russian for an English string, or the input itself when no rule applies. A
     * string switch throws NullPointerException on null, so callers must not pass null. Matching
     * is exact and case-sensitive, which is why keys that differ only in case or surrounding
     * spaces have separate cases (for example "No ads…" and "no ads…", or " Sunrise " and "Sunrise
     * ").
     */
    static String text(String value) {
        switch (value) {
            case "The TV was updated; EgoTV is still on.":
                return "Телевизор обновлён; EgoTV по-прежнему включён.";
            // The key contains a real newline and a single ellipsis character, so the caller's
            // text must carry the same characters; three separate dots would not match and would
            // come back untranslated.
            case "EgoTV's home screen ran into a problem.\nGoing back to the TV's original home screen…":
                return "Ошибка главного экрана EgoTV.\nВозвращаемся к заводскому главному экрану…";
            case "EgoTV's home screen crashed 3 times in a row; I switched back to the original one.":
                return "Главный экран EgoTV аварийно завершился 3 раза подряд; восстановлен заводской главный экран.";
            case "Restoring the original home screen…":
                return "Восстановление заводского главного экрана…";
            case "Measuring the original home screen…":
                return "Замер заводского главного экрана…";
            case "Measuring EgoTV…":
                return "Замер EgoTV…";
            case "Switching the home screen and screensaver…":
                return "Переключение главного экрана и заставки…";
            // The trailing space is part of the key, so the caller's string must end with it; the
            // Russian replacement ends with a colon and a space so that following text can be
            // appended in the same way.
            case "The TV update turned back on ":
                return "После обновления телевизора снова включены: ";
            case "Original mode: the factory home screen, screensaver and apps are back.":
                return "Заводской режим: восстановлены главный экран, заставка и приложения.";
            case "Switching takes a few seconds; the screen blinks while it measures.":
                return "Переключение занимает несколько секунд; во время замеров экран мигает.";
            case "Couldn't turn on EgoTV: ":
                return "Не удалось включить EgoTV: ";
            case "Couldn't go back to the original: ":
                return "Не удалось восстановить заводской режим: ";
            case "Original mode, but I couldn't turn back on: ":
                return "Заводской режим, но не удалось включить: ";
            case "Turned off what was missing: ":
                return "Дополнительно отключены: ";
            case "Turning off apps (":
                return "Отключение приложений (";
            case "Turning apps back on (":
                return "Включение приложений (";
            case "Turning the apps back on…":
                return "Включение приложений…";
            case "Starting…":
                return "Запуск…";
            case "Couldn't check EgoTV: ":
                return "Не удалось проверить EgoTV: ";
            case ", selected":
                return ", выбрано";
            case ", position ":
                return ", место ";
            case " of ":
                return " из ";
            case ", tab ":
                return ", вкладка ";
            // " of 2" and " of 3" are exact keys of their own; " of " only matches a string that
            // is exactly those four characters, not any longer string that contains it.
            case " of 2":
                return " из 2";
            case " of 3":
                return " из 3";
            case ", low ":
                return ", минимум ";
            case ". High ":
                return ". Максимум ";
            case "No city with that name.":
                return "Город с таким названием не найден.";
            case "Type the city's name":
                return "Введите название города";
            case "Enter your name":
                return "Введите ваше имя";
            case "User name":
                return "Имя пользователя";
            case "Crypto":
                return "Криптовалюты";
            case "Crypto 24h":
                return "Крипто 24 ч";
            case "Rates":
                return "Курсы";
            case "Shelf":
                return "Избранные приложения";
            case "Shortcuts":
                return "Ярлыки";
            case "Dollar":
                return "Доллар";
            case "CBR ":
                return "ЦБ ";
            case "prices from ":
                return "котировки за ";
            case " Sunrise ":
                return " Восход ";
            case " Sunset ":
                return " Закат ";
            case "Sunrise ":
                return "Восход ";
            case "Sunset ":
                return "Закат ";
            case "24h change":
                return "изменение за 24 ч";
            case "TV Settings":
                return "Настройки ТВ";
            case "Save":
                return "Сохранить";
            case "THIS AFTERNOON":
                return "СЕГОДНЯ ДНЁМ";
            case "THIS MORNING":
                return "ЭТИМ УТРОМ";
            case "TONIGHT":
                return "СЕГОДНЯ ВЕЧЕРОМ";
            case "On the TV: tick “Always allow” and press OK.":
                return "На телевизоре отметьте «Всегда разрешать» и нажмите OK.";
            case "Accept “Allow USB debugging?” on the TV (tick “Always allow”).":
                return "На телевизоре разрешите отладку по USB и отметьте «Всегда разрешать».";
            case "Connecting…":
                return "Подключение…";
            case "the TV's ADB didn't respond":
                return "ADB телевизора не ответил";
            case "debugging is off on the TV (port 5555 closed)":
                return "отладка на телевизоре выключена (порт 5555 закрыт)";
            case "debugging permission wasn't accepted on the TV":
                return "на телевизоре не разрешена отладка";
            // Only this exact sentence matches, character for character. Even a small change in
            // punctuation on the caller's side makes it fall through and stay in English.
            case "the TV's first setup saved the Wi-Fi, and turning it off would erase those networks. In Settings → Network & Internet, forget the network and connect again (networks out of range don't show there: Claude Code can remove them from your computer), then try once more.":
                return "Сети Wi-Fi сохранены приложением первоначальной настройки телевизора. Его отключение удалит эти сети. В разделе «Настройки → Сеть и Интернет» забудьте сеть и подключитесь заново, затем повторите попытку. Недоступные сети там не отображаются: Claude Code может удалить их с компьютера.";
            case "unexpected reply from ADB":
                return "неожиданный ответ ADB";
            case "ADB refused the command":
                return "ADB отклонил команду";
            case "ADB message too large":
                return "слишком большое сообщение ADB";
            case "invalid ADB message":
                return "некорректное сообщение ADB";
            case "the TV rejected the app's key":
                return "телевизор отклонил ключ приложения";
            case "the TV asked for TLS (wireless debugging); use USB debugging":
                return "телевизор запросил TLS (беспроводная отладка); используйте отладку по USB";
            case "Home Screen":
                return "Главный экран";
            case "Home Screen, ":
                return "Главный экран, ";
            case "Home Settings":
                // "Home Settings" and "Home Screen" deliberately share one Russian label here.
                return "Главный экран";
            case "YouTube button":
                return "Кнопка YouTube";
            case "Prime Video button":
                return "Кнопка Prime Video";
            case "Netflix button":
                return "Кнопка Netflix";
            case "No ads, with the new screensaver":
                return "Без рекламы, с новой заставкой";
            case "no ads, with the new screensaver":
                return "без рекламы, с новой заставкой";
            case "on the shelf, place ":
                return "в избранном, позиция ";
            case "The TV's factory home screen":
                return "Заводской главный экран телевизора";
            case "the original home screen":
                return "заводской главный экран";
            case "the TV's factory home screen":
                return "заводской главный экран телевизора";
            case "the home screen":
                return "главный экран";
            case "the screensaver":
                return "заставка";
            case "On":
                return "Вкл.";
            case "Off":
                return "Выкл.";
            // Only the bare string "On · " matches here; longer strings that begin with it fall
            // through to the recommendations template near the end.
            case "On · ":
                return "В избранном · ";
            case "not on the shelf":
                return "не в избранном";
            case "Not set":
                return "Не указано";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.":
                return "Продукт использует API TMDB, но не одобрен и не сертифицирован TMDB.";
            case "":
                return "";
            case "Your TV's home screen and screensaver":
                return "Главный экран и заставка телевизора";
            case "Original":
                return "Заводской";
            case "Nothing":
                return "Ничего";
            case "Preview":
                return "Предпросмотр";
            case "Screensaver, preview":
                return "Заставка, предпросмотр";
            case "Remote Buttons":
                return "Кнопки пульта";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.":
                return "Это кнопки пульта TCL: на этом телевизоре они работают как прежде.";
            case "Disney and Globoplay: the TV itself controls those buttons.":
                return "Кнопками Disney и Globoplay управляет сам телевизор.";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.":
                return "Кнопками YouTube, Prime Video и Google Play управляет сам телевизор.";
            case "Leave empty to show only For You.":
                return "Оставьте пустым, чтобы показывать только «Для вас».";
            case "Searching…":
                return "Поиск…";
            case "Couldn't search now: ":
                return "Не удалось выполнить поиск: ";
            case "No TMDB key: see the README (config.properties).":
                return "Нет ключа TMDB: см. README (config.properties).";
            case "None yet.":
                return "Пока нет.";
            case "Opening title…":
                return "Открываю фильм или сериал…";
            case "Couldn't open TV Settings":
                return "Не удалось открыть настройки телевизора";
            case "Couldn't open ":
                return "Не удалось открыть ";
            case "Couldn't get the title link. Try again.":
                return "Не удалось получить ссылку. Попробуйте ещё раз.";
            case "Error: ":
                return "Ошибка: ";
            case "Fetching titles…":
                return "Загрузка рекомендаций…";
            case ". In use":
                return ". Используется";
            case "Partly Cloudy":
                return "Переменная облачность";
            // Both English conditions fall through to one shared Russian phrase.
            case "Mostly Clear":
            case "Mostly Sunny":
                return "Малооблачно";
            case "Cloudy":
                return "Облачно";
            case "Fog":
                return "Туман";
            case "Drizzle":
                return "Морось";
            case "Rain":
                return "Дождь";
            case "Heavy Rain":
                return "Сильный дождь";
            case "Thunderstorms":
                return "Гроза";
            case "Snow":
                return "Снег";
            case "No weather data right now.":
                return "Сейчас нет данных о погоде.";
            case " Next hours: ":
                return " Ближайшие часы: ";
            case "Weather":
                return "Погода";
            case "Language":
                return "Язык";
            case "Screensaver":
                return "Заставка";
            case "Theme":
                return "Тема";
            case "Automatic":
                return "Автоматически";
            case "Light":
                return "Светлая";
            case "Dark":
                return "Тёмная";
            case "Shows":
                return "Сериалы";
            case "Free memory":
                return "Свободная память";
            case "Settings":
                return "Настройки";
            case "Live TV":
                return "Телеканалы";
            case "Inputs":
                return "Входы";
            case "HDMI Inputs":
                return "Входы HDMI";
            case "All Apps":
                return "Приложения";
            case "City":
                return "Город";
            case "Temperature":
                return "Температура";
            case "For You":
                return "Для вас";
            case "Movies":
                return "Фильмы";
            case "Series":
                return "Сериал";
            case "Explore":
                return "Обзор";
            case "Action & Adventure":
                return "Боевик и приключения";
            case "Kids":
                return "Для детей";
            case "News":
                return "Новости";
            case "Soap":
                return "Мыльная опера";
            case "Talk":
                return "Ток-шоу";
            case "War & Politics":
                return "Война и политика";
            case "Sci-Fi & Fantasy":
                return "Фантастика и фэнтези";
            case "Search":
                return "Найти";
            case "Cancel":
                return "Отмена";
            case "Home button":
                return "Кнопка «Домой»";
            case "Android didn't accept the new home screen":
                return "Android не принял новый главный экран";
            case "Home screen memory":
                return "Память главного экрана";
            case "OK adds or removes · ← → change the order":
                return "OK — добавить или убрать · ← → — изменить порядок";
            case "← → to move · OK to drop · Back to cancel":
                return "← → — переместить · OK — оставить · Назад — отмена";
            case "Moving ":
                return "Перемещение: ";
            case "OK or the arrows change the value.":
                return "Нажмите OK или стрелки, чтобы изменить значение.";
            case "COMPARISON":
                return "СРАВНЕНИЕ";
            case "Weather widget":
                return "Виджет погоды";
            case "Quotes widget":
                return "Виджет курсов";
            case "Not installed":
                return "Не установлено";
            case "TCL Channel button":
                return "Кнопка TCL Channel";
            case "NOTICES":
                return "УВЕДОМЛЕНИЯ";
            case "RECOMMENDATIONS":
                return "РЕКОМЕНДАЦИИ";
            case "for you":
                return "для вас";
            case "OK picks, Back cancels.":
                return "OK — выбрать, «Назад» — отменить.";
            case "now":
                return "сейчас";
            case "Clear":
                return "Ясно";
            // A miss in the switch is not an error: control drops to the pattern rules below,
            // which handle strings built from a fixed prefix or suffix plus variable text.
            default:
                break;
        }
        // Error prefixes: translate the prefix and the message that follows it
        String[] errors = new String[] {"Couldn't check EgoTV: ", "Couldn't turn on EgoTV: ", "Couldn't go back to the original: ", "Original mode, but I couldn't turn back on: "};
        // The first prefix that matches wins. The prefix is translated by its own exact case, and
        // the rest of the message is passed back through text, so known causes are translated too.
        // For example, "Couldn't turn on EgoTV: ADB refused the command" becomes "Не удалось
        // включить EgoTV: ADB отклонил команду". An unknown remainder stays in English. Each
        // recursive call gets a strictly shorter string, so the recursion always ends.
        for (String prefix : errors) {
            if (value.startsWith(prefix)) {
                return text(prefix) + text(value.substring(prefix.length()));
            }
        }
        String oibPrefix = "OK adds or removes (up to ";
        String oibSuffix = "). ← → change the order.";
        if (value.startsWith(oibPrefix) && value.endsWith(oibSuffix)) {
            // The constants 26 and 24 are the lengths of oibPrefix and oibSuffix (each arrow
            // counts as one char). For "OK adds or removes (up to 8). ← → change the order." they
            // cut out "8", which is copied verbatim into the Russian sentence.
            String count = value.substring(26, value.length() - 24);
            return "OK — добавить или убрать (до " + count + "). ← → — изменить порядок.";
        }
        String egoOnPrefix = "EgoTV is on: new home screen and screensaver, ";
        String egoOnSuffix = " apps turned off.";
        // The constants 46 and 17 below are the lengths of egoOnPrefix and egoOnSuffix. "EgoTV is
        // on: new home screen and screensaver, 12 apps turned off." yields "12". The Russian
        // wording puts the number after a colon, so count is not needed to choose a plural form.
        if (value.startsWith(egoOnPrefix) && value.endsWith(egoOnSuffix)) {
            return "EgoTV включён: новый главный экран и заставка; отключено приложений: "
                    + value.substring(46, value.length() - 17) + ".";
        }
        String recPrefix = "On · ";
        String recSuffix = " titles from the TV's apps, 3 new ones every hour.";
        if (value.startsWith(recPrefix) && value.endsWith(recSuffix)) {
            // The constants 5 and 50 are the lengths of recPrefix and recSuffix. "On · 20 titles
            // from the TV's apps, 3 new ones every hour." yields "20". The bare "On · " never
            // reaches this rule because the switch has already matched it exactly.
            String titles = value.substring(5, value.length() - 50);
            return "Вкл. · Рекомендаций из приложений телевизора: " + titles + "; 3 новых каждый час.";
        }
        // Removes the 8-character " min ago" and keeps everything before it unchanged. "5 min ago"
        // becomes "5 мин назад"; the number is not parsed, because the abbreviation does not
        // change with the number.
        if (value.endsWith(" min ago")) {
            return value.substring(0, value.length() - 8) + " мин назад";
        }
        // Same approach with the 6-character " h ago": "2 h ago" becomes "2 ч назад".
        if (value.endsWith(" h ago")) {
            return value.substring(0, value.length() - 6) + " ч назад";
        }
        // The full Russian word for "day" changes with the number, so the part before the
        // 9-character " days ago" is parsed and passed to count. "3 days ago" gives "3 дня назад",
        // "21 days ago" gives "21 день назад", and "11 days ago" gives "11 дней назад".
        // Long.parseLong accepts a leading + or -, but rejects spaces and words.
        if (value.endsWith(" days ago")) {
            try {
                return count(Long.parseLong(value.substring(0, value.length() - 9)), "день", "дня", "дней")
                        + " назад";
            } catch (NumberFormatException e) {
                // not a number of days: the text stays untranslated
            }
        }
        // Reached when nothing above matched, including a " days ago" string whose prefix is not a
        // plain number; the English text is returned as is.
        return value;
    }
}
