/*
 * Replaces the TV input system service with a dynamic proxy, so TvInputManager lists two HDMI
 * inputs. install() first builds both TvInputInfo objects through a non-public constructor. It
 * then registers the proxy with Robolectric's service manager under TV_INPUT_SERVICE. The proxy
 * answers only the input list and the per-input state; every other call gets a default value.
 */
package io.sellanor;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The host's part: the TV's input service with its HDMI ports, HDMI 1 with a device plugged in, HDMI 2 empty. */
final class TvInputs {
    static final String HDMI1 = "com.example.tvinput/.HdmiInput/HW1";
    static final String HDMI2 = "com.example.tvinput/.HdmiInput/HW2";

    private TvInputs() {}

    static void install() throws Exception {
        List<TvInputInfo> list = new ArrayList<>();
        list.add(hdmi(HDMI1, "HDMI 1"));
        list.add(hdmi(HDMI2, "HDMI 2"));
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[]{ITvInputManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getTvInputList": return list;
                        // args[0] is the input id. HDMI1 reports connected, and every other id,
                        // HDMI2 included, reports disconnected.
                        case "getTvInputState": return HDMI1.equals(args[0])
                                ? TvInputManager.INPUT_STATE_CONNECTED : TvInputManager.INPUT_STATE_DISCONNECTED;
                        default:
                            // Callbacks are taken and never called: the ports do not change while a run lasts.
                            Class<?> type = method.getReturnType();
                            // A primitive return gets its zero value, read from a fresh
                            // one-element array: false for boolean, 0 for int. Void and object
                            // returns get null.
                            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, service);
    }

    /** The system builds these from the input service's metadata; the host has none, so the fields go in directly. */
    private static TvInputInfo hdmi(String id, String label) throws Exception {
        // The parameter list must match the constructor exactly. On a platform level whose
        // TvInputInfo declares a different one, getDeclaredConstructor throws
        // NoSuchMethodException.
        Constructor<TvInputInfo> make = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class,
                int.class, boolean.class, CharSequence.class, int.class, Icon.class, Icon.class, Icon.class,
                String.class, boolean.class, boolean.class, int.class, HdmiDeviceInfo.class, boolean.class, int.class,
                String.class, Bundle.class);
        make.setAccessible(true);
        // Only the id, the HDMI type, the one true flag and the label are given; every other
        // argument is zero, false or null.
        return make.newInstance(new ResolveInfo(), id, TvInputInfo.TYPE_HDMI, true, label, 0, null, null, null,
                null, false, false, 0, null, false, 0, null, null);
    }
}
