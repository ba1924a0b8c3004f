/*
 * Makes hidden system bars reappear only transiently when the user swipes; WindowInsetsController
 * exists only from API 30.
 */
package br.com.syrelor.downloader;

import android.view.WindowInsetsController;

/**
 * Compat helpers para system bars (API 30+).
 */
public abstract class SystemBarsHelpers {

    public static void applyBarBehavior(WindowInsetsController wic) {
        wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
