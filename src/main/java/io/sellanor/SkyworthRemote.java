package io.sellanor;

/**
 * Key mapping for the remote of the JVC G24 TV (a Skyworth build).
 */
final class SkyworthRemote {

    private SkyworthRemote() {}

    /** Whether this is the JVC G24 TV: Skyworth by manufacturer or brand,
     *  API 30, and that model string. */
    static boolean supported(String manufacturer, String brand, String model, int sdkInt) {
        boolean skyworth = "skyworth".equalsIgnoreCase(manufacturer)
                || "skyworth".equalsIgnoreCase(brand);
        // Manufacturer and brand compare case-insensitively; the model must match exactly.
        return skyworth && sdkInt == 30 && "JVC G24 TV".equals(model);
    }

    /** Whether this key code is the remote's settings key. */
    static boolean settings(int keyCode) {
        return keyCode == 83;
    }

    /** Whether this key and scan code pair is one of the remote's shortcut
     *  buttons. */
    static boolean shortcut(int keyCode, int scanCode) {
        // The key code alone is not enough here; the scan code has to match as well.
        return (keyCode == 203 && (scanCode == 383 || scanCode == 79))
                || (keyCode == 201 && scanCode == 240);
    }
}
