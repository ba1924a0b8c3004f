/*
 * Packs five MainActivity UI actions into one Runnable type; the int mode fixed at construction
 * selects which static method runs against the stored activity.
 */
package br.com.syrelor.downloader;

public final class MainActivityRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 0 to 3 are mapped explicitly, so any other value, negative or large, falls through
        // to resendPendingOnResult.
        switch (mode) {
            case 0 -> MainActivity.AppBridge.openLauncherOnUi(activity);
            case 1 -> MainActivity.LauncherBridge.openLocalOnUi(activity);
            case 2 -> MainActivity.LauncherBridge.requestStorageOnUi(activity);
            case 3 -> MainActivity.LauncherBridge.escolherPastaOnUi(activity);
            default -> MainActivity.resendPendingOnResult(activity);
        }
    }
}
