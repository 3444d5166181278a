/*
 * Sets the build's manufacturer to TCL before super.onCreate, so App.onCreate already sees it.
 */
package io.sellanor;

import org.robolectric.shadows.ShadowBuild;

/** The host's part: the TV is a TCL set. The app reads the brand once, as it starts, to know the remote's app keys. */
public class TclTv extends App {
    @Override
    public void onCreate() {
        ShadowBuild.setManufacturer("TCL");
        super.onCreate();
    }
}
