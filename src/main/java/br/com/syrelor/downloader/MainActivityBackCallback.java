/*
 * Bridges the platform back gesture to MainActivity: each onBackInvoked forwards to voltarOnUi
 * with the activity captured at construction.
 */
package br.com.syrelor.downloader;

import android.window.OnBackInvokedCallback;

public final class MainActivityBackCallback implements OnBackInvokedCallback {

    public final MainActivity activity;

    public MainActivityBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity.voltarOnUi(activity);
    }
}
