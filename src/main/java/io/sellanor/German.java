/*
 * Maps an English UI string to German: an exact-match switch runs first, then a short list of
 * prefix and suffix rules translates strings that carry a variable number or count, and anything
 * else comes back unchanged. Matching is exact and case-sensitive, leading and trailing spaces
 * included, so " Sunrise " and "Sunrise " are separate keys. Fragments such as " of " or ", tab "
 * are keys in their own right, so a sentence built from pieces can have each fixed piece
 * translated. The class holds no state.
 */
package io.sellanor;

/**
 * German text, looked up by the English string itself. A phrase missing
 * from the table comes back unchanged; a few phrases built from parts are
 * matched by their fixed beginning or ending.
 */
final class German {
    /**
     * Private and never called, so the class cannot be instantiated and text is reached
     * statically.
     */
    private German() {}

    /**
     * Returns the German for en, or en itself when no rule matches. A null argument throws
     * NullPointerException at the switch, because a switch on a String dereferences it. The result
     * does not depend on the device locale.
     */
    static String text(String en) {
        // Each exact case returns at once, so exact keys always win over the pattern rules below.
        // A string reaches those rules only through default.
        switch (en) {
            case "Shortcuts":
                return "Verknüpfungen";
            case "YouTube button":
                return "YouTube-Taste";
            case "TCL Channel button":
                return "TCL-Channel-Taste";
            case "Netflix button":
                return "Netflix-Taste";
            case "Prime Video button":
                return "Prime-Video-Taste";
            case "Home button":
                return "Home-Taste";

            case "Screensaver, preview":
                return "Bildschirmschoner, Vorschau";
            case "Your TV's home screen and screensaver":
                return "Startbildschirm und Bildschirmschoner des Fernsehers";
            case "Home Screen":
                return "Startbildschirm";
            // This lowercase form, with its article, is for use inside a sentence. It is a
            // separate key from "Home Screen" because matching is case-sensitive, and the German
            // uses the accusative den.
            case "the home screen":
                return "den Startbildschirm";

            case "Screensaver":
                return "Bildschirmschoner";

            case "Crypto":
                return "Krypto";
            case "Dollar":
                return "Dollar";
            case "Crypto 24h":
                return "Krypto 24h";
            case "Quotes widget":
                return "Kurs-Widget";
            case "Theme":
                return "Design";
            // Spaces on both sides are part of the key, so a phrase joined as "2" + " of " + "3"
            // keeps its spacing and becomes "2 von 3".
            case " of ":
                return " von ";
            case "prices from ":
                return "Kurse von ";
            case "24h change":
                return "Änderung in 24 h";

            // The trailing space is part of the key. "CBR" without it falls through to default and
            // comes back unchanged.
            case "CBR ":
                return "ZB ";

            case "Live TV":
                return "Live-TV";
            case "No ads, with the new screensaver":
                return "Ohne Werbung, mit dem neuen Bildschirmschoner";

            case "Remote Buttons":
                return "Fernbedienungstasten";
            case "TV Settings":
                return "TV-Einstellungen";
            case "Original":
                return "Original";
            // Only the exact totals " of 2" and " of 3" have keys of their own. " of 4", for
            // example, would come back unchanged.
            case " of 2":
                return " von 2";

            case "Language":
                return "Sprache";
            // Fragments that begin with a comma and a space keep that punctuation in German, so
            // they can be appended to another translated piece.
            case ", selected":
                return ", ausgewählt";
            case ", tab ":
                return ", Tab ";
            case "No city with that name.":
                return "Keine Stadt mit diesem Namen.";
            case "Error: ":
                return "Fehler: ";
            case "Measuring the original home screen…":
                return "Der ursprüngliche Startbildschirm wird gemessen…";
            case "Measuring EgoTV…":
                return "EgoTV wird gemessen…";
            case "Couldn't check EgoTV: ":
                return "EgoTV ließ sich nicht prüfen: ";

            case "Automatic":
                return "Automatisch";
            case "Restoring the original home screen…":
                return "Der ursprüngliche Startbildschirm wird wiederhergestellt…";
            case "Switching the home screen and screensaver…":
                return "Startbildschirm und Bildschirmschoner werden gewechselt…";
            // The key ends in an open parenthesis. Only this fixed opening is translated, and
            // whatever text follows it is not handled here.
            case "Turning apps back on (":
                return "Apps werden wieder eingeschaltet (";
            case "Moving ":
                return "Verschiebe ";
            case "Turning off apps (":
                return "Apps werden ausgeschaltet (";

            case "Series":
                return "Serie";
            case "Type the city's name":
                return "Namen der Stadt eingeben";

            case "No weather data right now.":
                return "Gerade keine Wetterdaten.";

            case "HDMI Inputs":
                return "HDMI-Eingänge";
            case "Inputs":
                return "Eingänge";
            case ", position ":
                return ", Position ";
            case "Opening title…":
                return "Titel wird geöffnet…";
            case "Search":
                return "Suchen";

            case "No TMDB key: see the README (config.properties).":
                return "Kein TMDB-Schlüssel: siehe README (config.properties).";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.":
                return "Nutzt die TMDB-API, ohne Billigung oder Zertifizierung durch TMDB.";

            case "NOTICES":
                return "HINWEISE";
            case "RECOMMENDATIONS":
                return "EMPFEHLUNGEN";
            case "COMPARISON":
                return "VERGLEICH";

            case "Original mode, but I couldn't turn back on: ":
                return "Originalmodus, aber das ließ sich nicht wieder einschalten: ";

            case "Couldn't search now: ":
                return "Suche gerade nicht möglich: ";

            // ---- Watchdog ----
            case "EgoTV's home screen ran into a problem.\nGoing back to the TV's original home screen…":
                return "Der Startbildschirm von EgoTV hatte ein Problem.\nZurück zum ursprünglichen Startbildschirm…";

            case "User name":
                return "Benutzername";
            case "The TV was updated; EgoTV is still on.":
                return "Der Fernseher wurde aktualisiert; EgoTV ist weiter aktiv.";
            // The leading-space form " Sunrise " is a distinct key, so both the bare form and the
            // mid-sentence form are listed.
            case "Sunrise ":
                return "Sonnenaufgang ";
            case " Sunrise ":
                return " Sonnenaufgang ";
            case "Sunset ":
                return "Sonnenuntergang ";
            case " Sunset ":
                return " Sonnenuntergang ";
            case "None yet.":
                return "Noch keine.";
            case "on the shelf, place ":
                return "in der Leiste, Platz ";
            case "not on the shelf":
                return "nicht in der Leiste";
            case "Disney and Globoplay: the TV itself controls those buttons.":
                return "Disney und Globoplay: Diese Tasten steuert der Fernseher selbst.";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.":
                return "YouTube, Prime Video und Google Play: Diese Tasten steuert der Fernseher selbst.";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.":
                return "Das sind die Tasten der TCL-Fernbedienung: Auf diesem Fernseher funktionieren sie wie immer.";
            case "Home Screen, ":
                return "Startbildschirm, ";
            case "Couldn't get the title link. Try again.":
                return "Der Link konnte nicht geladen werden. Bitte erneut versuchen.";
            // The arrows and middle dots are matched literally, so the English key must keep
            // exactly these characters.
            case "← → to move · OK to drop · Back to cancel":
                return "← → verschieben · OK ablegen · Zurück abbrechen";
            case "Weather widget":
                return "Wetter-Widget";
            case "Weather":
                return "Wetter";
            case "Android didn't accept the new home screen":
                return "Android hat den neuen Startbildschirm nicht angenommen";
            case "Couldn't go back to the original: ":
                return "Zurück zum Original ging nicht: ";
            case "The TV update turned back on ":
                return "Das TV-Update hat wieder eingeschaltet: ";
            case "Switching takes a few seconds; the screen blinks while it measures.":
                return "Der Wechsel dauert ein paar Sekunden; beim Messen flackert der Bildschirm.";
            case ". High ":
                return ". Höchstwert ";
            case ", low ":
                return ", Tiefstwert ";
            case ". In use":
                return ". Aktiv";
            case "Connecting…":
                return "Verbindung wird hergestellt…";
            case " Next hours: ":
                return " Nächste Stunden: ";
            case "for you":
                return "für dich";
            // "For You" and "for you" differ only in case, and both need their own entries.
            case "For You":
                return "Für dich";
            case "Not set":
                return "Nicht angegeben";
            case "Nothing":
                return "Nichts";
            case "Original mode: the factory home screen, screensaver and apps are back.":
                return "Originalmodus: Startbildschirm, Bildschirmschoner und Apps ab Werk sind zurück.";
            case "OK picks, Back cancels.":
                return "OK wählt aus, Zurück bricht ab.";
            // This key starts in lowercase and has no subject, so it reads as the continuation of
            // an earlier fragment. The long key must match the English exactly, including the
            // arrow and the colons.
            case "the TV's first setup saved the Wi-Fi, and turning it off would erase those networks. In Settings → Network & Internet, forget the network and connect again (networks out of range don't show there: Claude Code can remove them from your computer), then try once more.":
                return "die Ersteinrichtung des Fernsehers hat das WLAN gespeichert, und sie auszuschalten würde diese Netzwerke löschen. Unter Einstellungen → Netzwerk und Internet das Netzwerk entfernen und neu verbinden (Netzwerke außer Reichweite erscheinen dort nicht: Claude Code entfernt sie vom Computer aus), dann noch einmal versuchen.";
            case "Turning the apps back on…":
                return "Die Apps werden wieder eingeschaltet…";
            case "Starting…":
                return "Wird gestartet…";
            // The curly quotation marks in the key are matched as written. The German uses
            // low-high quotes instead.
            case "Accept “Allow USB debugging?” on the TV (tick “Always allow”).":
                return "Am Fernseher „USB-Debugging zulassen?“ bestätigen („Immer zulassen“ ankreuzen).";
            case "On the TV: tick “Always allow” and press OK.":
                return "Am Fernseher: „Immer zulassen“ ankreuzen und OK drücken.";
            case "EgoTV's home screen crashed 3 times in a row; I switched back to the original one.":
                return "Der Startbildschirm von EgoTV ist 3-mal hintereinander abgestürzt; der ursprüngliche ist wieder aktiv.";
            case "On":
                return "An";
            case "Off":
                return "Aus";
            case "now":
                return "jetzt";
            case "City":
                return "Stadt";
            case "Dark":
                return "Dunkel";
            case "Light":
                return "Hell";
            case "Save":
                return "Speichern";
            case "Cancel":
                return "Abbrechen";
            case " of 3":
                return " von 3";
            case "Not installed":
                return "Nicht installiert";
            case "Rates":
                return "Kurse";
            case "Shelf":
                return "Leiste";
            case "Couldn't open ":
                return "Konnte nicht öffnen: ";
            case "Home Settings":
                return "Start-Einstellungen";
            case "Settings":
                return "Einstellungen";
            case "Couldn't turn on EgoTV: ":
                return "EgoTV ließ sich nicht einschalten: ";
            case "no ads, with the new screensaver":
                return "ohne Werbung, mit dem neuen Bildschirmschoner";
            case "Turned off what was missing: ":
                return "Ausgeschaltet, was noch fehlte: ";
            case "Fetching titles…":
                return "Titel werden geladen…";
            case "The TV's factory home screen":
                return "Der Startbildschirm ab Werk";
            case "the TV's factory home screen":
                return "der Startbildschirm ab Werk";
            case "the original home screen":
                return "den ursprünglichen Startbildschirm";
            case "the screensaver":
                return "den Bildschirmschoner";
            case "Home screen memory":
                return "Speicher des Startbildschirms";
            case "Free memory":
                return "Freier Speicher";
            case "Enter your name":
                return "Deinen Namen eingeben";
            case "Searching…":
                return "Suche…";
            case "Preview":
                return "Ansehen";
            case "OK or the arrows change the value.":
                return "OK oder die Pfeiltasten ändern den Wert.";
            case "Leave empty to show only For You.":
                return "Leer lassen, um nur Für dich anzuzeigen.";
            case "All Apps":
                return "Alle Apps";
            case "Temperature":
                return "Temperatur";

            // With no exact match, control falls through to the pattern rules. They are tried in
            // order, and the first hit returns.
            default:
                break;
        }

        // 46 is the length of the prefix, so substring(46) keeps the variable tail. Example:
        // "EgoTV is on: new home screen and screensaver, 12 apps turned off." keeps "12 apps
        // turned off."; its fixed ending becomes " Apps ausgeschaltet.", giving
        // "…Bildschirmschoner, 12 Apps ausgeschaltet." A tail without that ending stays in
        // English.
        if (en.startsWith("EgoTV is on: new home screen and screensaver, ")) {
            return "EgoTV ist an: neuer Startbildschirm und Bildschirmschoner, "
                    + en.substring(46).replace(" apps turned off.", " Apps ausgeschaltet.");
        }
        // 5 is the length of "On · ", where the middle dot counts as one char. Example: "On · 40
        // titles from the TV's apps, 3 new ones every hour." becomes "An · 40 Titel aus den Apps
        // des Fernsehers, 3 neue pro Stunde."
        if (en.startsWith("On · ")) {
            return "An · " + en.substring(5)
                    .replace(" titles from the TV's apps, 3 new ones every hour.",
                            " Titel aus den Apps des Fernsehers, 3 neue pro Stunde.");
        }
        // 26 is the prefix length. Example: "OK adds or removes (up to 8). ← → change the order."
        // keeps "8). ← → change the order." and yields "OK fügt hinzu oder entfernt (bis zu 8). ←
        // → ändern die Reihenfolge."
        if (en.startsWith("OK adds or removes (up to ")) {
            return "OK fügt hinzu oder entfernt (bis zu " + en.substring(26)
                    .replace("). ← → change the order.",
                            "). ← → ändern die Reihenfolge.");
        }
        // The count is moved behind "vor", as German word order needs. Example: "5 min ago" drops
        // its 8-char suffix, leaving "5", and returns "vor 5 Min.".
        if (en.endsWith(" min ago")) {
            return "vor " + en.substring(0, en.length() - 8) + " Min.";
        }
        // Example: "3 h ago" minus its 6-char suffix is "3", giving "vor 3 Std.". The three
        // endings differ, so their order of checking does not matter.
        if (en.endsWith(" h ago")) {
            return "vor " + en.substring(0, en.length() - 6) + " Std.";
        }
        // Example: "2 days ago" minus its 9-char suffix is "2", giving "vor 2 Tagen". The number
        // itself is never inspected.
        if (en.endsWith(" days ago")) {
            return "vor " + en.substring(0, en.length() - 9) + " Tagen";
        }

        // Unknown text is returned as is, so a missing entry shows the English instead of failing.
        return en;
    }
}
