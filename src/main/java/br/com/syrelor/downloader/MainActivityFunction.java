/*
 * Adapts two MainActivity callbacks to a Kotlin two-argument function, so they can be passed
 * wherever a Function2 is expected.
 */
package br.com.syrelor.downloader;

import kotlin.jvm.functions.Function2;

public final class MainActivityFunction implements Function2 {

    public final int mode;

    public final MainActivity activity;

    public MainActivityFunction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Both arguments are cast to String. Mode 0 routes to openLocalCallback and any other mode
        // to refreshLauncherCallback, and that call's result is returned unchanged.
        String first = (String) p1;
        String second = (String) p2;
        return switch (mode) {
            case 0 -> MainActivity.openLocalCallback(activity, first, second);
            default -> MainActivity.refreshLauncherCallback(activity, first, second);
        };
    }
}
