/*
 * Defers one of three MainActivity or DownloaderService calls as a Runnable; the mode chosen at
 * construction picks the target and decides how context and payload are cast.
 */
package br.com.syrelor.downloader;

import android.content.Context;

public final class DispatchRunnable implements Runnable {

    public final int mode;

    public final Context context;

    public final Object payload;

    public DispatchRunnable(Context context, Object payload, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Mode 0 needs a MainActivity context and a Server payload, and mode 1 needs a
        // DownloaderService payload. Any other mode treats the payload as a String, so a
        // mismatched pair fails with ClassCastException only when run.
        switch (mode) {
            case 0 -> MainActivity.LauncherBridge.openServerOnUi((MainActivity) context, (Server) payload);
            case 1 -> DownloaderService.runStartCore(context, (DownloaderService) payload);
            default -> MainActivity.runJsOnUi((MainActivity) context, (String) payload);
        }
    }
}
