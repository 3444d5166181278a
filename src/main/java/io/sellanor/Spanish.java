/*
 * Translates interface strings into Spanish by exact match on the English text, with no instances
 * and no state. Each known string maps to a fixed translation. Strings that carry a number or list
 * fall through to prefix and suffix rules that rebuild them around the variable part. Anything
 * unmatched comes back unchanged, so callers can always show the result.
 */
package io.sellanor;

/**
 * The interface's strings in Spanish, keyed by the English ones. A missing
 * entry just shows the English one.
 */
final class Spanish {

    /**
     * Private so the class cannot be instantiated; its only use is the static lookup below.
     */
    private Spanish() {
    }

    /**
     * Returns the Spanish text for an English key, or the key itself when nothing fits. Because a
     * switch on a String fails on null, callers must never pass null.
     */
    static String text(String english) {
        // A String switch matches by content, exactly and case-sensitively. "Dark" translates, but
        // "dark" or "Dark " would reach the default branch.
        switch (english) {
            case "Not set": return "Sin especificar";
            case "No city with that name.": return "Ninguna ciudad con ese nombre.";
            case "Type the city's name": return "Escribe el nombre de la ciudad";
            case "Dollar": return "Dólar";
            case "Crypto": return "Cripto";
            case "Rates": return "Cotizaciones";
            case "Crypto 24h": return "Cripto 24h";
            case "now": return "ahora";
            case "24h change": return "variación en 24 h";
            case "On": return "Activado";
            case "Off": return "Desactivado";
            case "Weather": return "Clima";
            case "No weather data right now.": return "No hay datos del clima ahora.";
            case "Shelf": return "Estante";
            case "Weather widget": return "Widget del clima";
            case "Quotes widget": return "Widget de cotizaciones";
            // The curly quotation marks are part of the key, so the caller's text must use the
            // same characters for the match to hit.
            case "Accept “Allow USB debugging?” on the TV (tick “Always allow”).":
                return "Acepta “¿Permitir depuración USB?” en el TV (marca “Permitir siempre”).";
            case "OK picks, Back cancels.": return "OK elige, Atrás cancela.";
            case "On the TV: tick “Always allow” and press OK.":
                return "En el TV: marca “Permitir siempre” y presiona OK.";
            case "Starting…": return "Iniciando…";
            case "TCL Channel button": return "Botón TCL Channel";
            case "Your TV's home screen and screensaver": return "Pantalla de inicio y protector de pantalla del TV";
            case "Searching…": return "Buscando…";
            case "YouTube, Prime Video and Google Play: the TV itself controls those buttons.":
                return "YouTube, Prime Video y Google Play: el propio TV controla esos botones.";
            // The count of three is fixed inside the key and its translation; a message with
            // another number would not match and would stay in English.
            case "EgoTV's home screen crashed 3 times in a row; I switched back to the original one.":
                return "La pantalla de inicio de EgoTV falló 3 veces seguidas; volví a la original.";
            // A trailing space is part of this key, and a leading and trailing one is part of the
            // next. Each translation puts its spaces back in the same places, so joined pieces
            // keep their spacing.
            case "Sunrise ": return "Amanecer ";
            case " Sunrise ": return " Amanecer ";
            case "Sunset ": return "Atardecer ";
            case " Sunset ": return " Atardecer ";
            case "Temperature": return "Temperatura";
            case "City": return "Ciudad";
            case "Connecting…": return "Conectando…";
            case "OK or the arrows change the value.": return "OK o las flechas cambian el valor.";
            case "← → to move · OK to drop · Back to cancel": return "← → para mover · OK para soltar · Atrás para cancelar";
            case "Save": return "Guardar";
            case "Cancel": return "Cancelar";
            case "Couldn't get the title link. Try again.": return "No se pudo obtener el enlace. Inténtalo de nuevo.";
            case "Theme": return "Tema";
            case "Dark": return "Oscuro";
            case "Light": return "Claro";
            case "Search": return "Buscar";
            case "YouTube button": return "Botón YouTube";
            case "Netflix button": return "Botón Netflix";
            case "Prime Video button": return "Botón Prime Video";
            case "Home button": return "Botón Inicio";
            case "Inputs": return "Entradas";
            case "Android didn't accept the new home screen": return "Android no aceptó la nueva pantalla de inicio";
            case "Home Settings": return "Ajustes de inicio";
            case "Settings": return "Ajustes";
            case "HDMI Inputs": return "Entradas HDMI";
            case "Couldn't turn on EgoTV: ": return "No se pudo activar EgoTV: ";
            // A fragment that ends in a comma and space; the translation keeps that ending so
            // whatever follows still reads correctly.
            case "Home Screen, ": return "Pantalla de inicio, ";
            case "the screensaver": return "el protector de pantalla";
            case "User name": return "Nombre de usuario";
            case "Couldn't check EgoTV: ": return "No se pudo comprobar EgoTV: ";
            case "The TV was updated; EgoTV is still on.": return "El TV se actualizó; EgoTV sigue activo.";
            case "Series": return "Serie";
            case "Restoring the original home screen…": return "Restaurando la pantalla de inicio original…";
            case "Couldn't search now: ": return "No se pudo buscar ahora: ";
            case "None yet.": return "Ninguno todavía.";
            case "on the shelf, place ": return "en el estante, posición ";
            case "Language": return "Idioma";
            case "Measuring EgoTV…": return "Midiendo EgoTV…";
            case "Disney and Globoplay: the TV itself controls those buttons.":
                return "Disney y Globoplay: el propio TV controla esos botones.";
            case "NOTICES": return "AVISOS";
            case "Couldn't go back to the original: ": return "No se pudo volver al modo original: ";
            case "Measuring the original home screen…": return "Midiendo la pantalla de inicio original…";
            case "The TV update turned back on ": return "La actualización del TV reactivó ";
            case "No TMDB key: see the README (config.properties).":
                return "Sin clave de TMDB: consulta el README (config.properties).";
            case "Switching takes a few seconds; the screen blinks while it measures.":
                return "El cambio tarda unos segundos; la pantalla parpadea durante las mediciones.";
            // The key ends in an open parenthesis, which the translation keeps, so text joined
            // after it still pairs with a closing one.
            case "Turning apps back on (": return "Reactivando apps (";
            case ". High ": return ". Máxima ";
            case ". In use": return ". En uso";
            case "This product uses the TMDB API but is not endorsed or certified by TMDB.":
                return "Este producto usa la API de TMDB, sin respaldo ni certificación de TMDB.";
            case ", selected": return ", seleccionado";
            case "TV Settings": return "Ajustes del TV";
            case " Next hours: ": return " Próximas horas: ";
            case "RECOMMENDATIONS": return "RECOMENDACIONES";
            case "for you": return "para ti";
            case "Automatic": return "Automático";
            case "Nothing": return "Nada";
            case "Remote Buttons": return "Botones del control";
            case "Screensaver, preview": return "Protector de pantalla, vista previa";
            case "Original mode: the factory home screen, screensaver and apps are back.":
                return "Modo original: se restauraron la pantalla de inicio, el protector y las apps de fábrica.";
            case "COMPARISON": return "COMPARACIÓN";
            case "Turning the apps back on…": return "Reactivando las apps…";
            case "Turning off apps (": return "Desactivando apps (";
            case "Shortcuts": return "Accesos directos";
            // This generic " of " is a separate key from the whole " of 2" and " of 3" below; each
            // must match exactly on its own.
            case " of ": return " de ";
            case "CBR ": return "BC ";
            case " of 2": return " de 2";
            case " of 3": return " de 3";
            case "Not installed": return "No instalada";
            case "Couldn't open ": return "No se pudo abrir ";
            case "Error: ": return "Error: ";
            case "Home Screen": return "Pantalla de inicio";
            case "Switching the home screen and screensaver…":
                return "Cambiando la pantalla de inicio y el protector de pantalla…";
            case "These are the TCL remote's buttons: on this TV, the buttons work as they always did.":
                return "Estos son los botones del control de TCL: en este TV, los botones funcionan como siempre.";
            case "Opening title…": return "Abriendo título…";
            case "No ads, with the new screensaver": return "Sin anuncios, con el nuevo protector de pantalla";
            case "prices from ": return "precios de ";
            // Capitalised and lower-case versions of the same sentence are distinct keys, each
            // with its own Spanish casing.
            case "no ads, with the new screensaver": return "sin anuncios, con el nuevo protector de pantalla";
            case "Turned off what was missing: ": return "Desactivé lo que faltaba: ";
            case "Fetching titles…": return "Buscando títulos…";
            case "For You": return "Para ti";
            case "The TV's factory home screen": return "La pantalla de inicio de fábrica del TV";
            case "Home screen memory": return "Memoria de la pantalla de inicio";
            case "Enter your name": return "Escribe tu nombre";
            case "the original home screen": return "la pantalla de inicio original";
            case ", low ": return ", mínima ";
            case ", tab ": return ", pestaña ";
            case "Preview": return "Ver ahora";
            case "Original": return "Original";
            case "Free memory": return "Memoria libre";
            case "the TV's factory home screen": return "la pantalla de inicio de fábrica del TV";
            case "Screensaver": return "Protector de pantalla";
            case "not on the shelf": return "fuera del estante";
            case "Leave empty to show only For You.": return "Déjalo vacío para mostrar solo Para ti.";
            case "Original mode, but I couldn't turn back on: ": return "Modo original, pero no se pudo reactivar: ";
            case "All Apps": return "Todas las apps";
            case "Live TV": return "TV en vivo";
            case "EgoTV's home screen ran into a problem.\nGoing back to the TV's original home screen…":
                return "La pantalla de inicio de EgoTV tuvo un problema.\nVolviendo a la pantalla original del TV…";
            case "the home screen": return "la pantalla de inicio";
            // Reached when no fixed key matched. The rules below handle strings built with a
            // number or count in them.
            default:
                // Strings that carry a value keep the structure, English pieces
                // swapped where they're known.
                if (english.startsWith("EgoTV is on: new home screen and screensaver, ")) {
                    // Keeps everything after the 46-character English prefix and swaps a known
                    // ending. For example, "EgoTV is on: new home screen and screensaver, 12 apps
                    // turned off." becomes "EgoTV está activo: nueva pantalla de inicio y
                    // protector, 12 apps desactivadas." If the ending differs, replace changes
                    // nothing and that tail stays in English.
                    return "EgoTV está activo: nueva pantalla de inicio y protector, "
                            + english.substring(46).replace(" apps turned off.", " apps desactivadas.");
                }
                if (english.startsWith("On · ")) {
                    // Drops the five-character "On · " prefix and translates a known tail. "On ·
                    // 40 titles from the TV's apps, 3 new ones every hour." becomes "Activas · 40
                    // títulos de las apps del TV, 3 nuevos cada hora."
                    return "Activas · " + english.substring(5)
                            .replace(" titles from the TV's apps, 3 new ones every hour.",
                                    " títulos de las apps del TV, 3 nuevos cada hora.");
                }
                // "12 min ago", "3 days ago"… stay number and word.
                if (english.endsWith(" min ago")) {
                    // Cuts the four characters " ago" and puts "hace" in front, keeping the number
                    // and unit. "12 min ago" becomes "hace 12 min".
                    return "hace " + english.substring(0, english.length() - 4);
                }
                if (english.endsWith(" h ago")) {
                    // Uses the same four-character cut as the minutes case, so "3 h ago" becomes
                    // "hace 3 h".
                    return "hace " + english.substring(0, english.length() - 4);
                }
                if (english.endsWith(" days ago")) {
                    // Cuts all nine characters of " days ago", leaving only the number, then adds
                    // the Spanish word. "3 days ago" becomes "hace 3 días".
                    return "hace " + english.substring(0, english.length() - 9) + " días";
                }
                // No rule applied, so the English string is returned as it came in, which keeps an
                // untranslated message visible rather than blank.
                return english;
        }
    }
}
