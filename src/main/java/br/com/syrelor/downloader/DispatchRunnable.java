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
        // The payload type depends on the mode: a Server for 0, a DownloaderService for 1, a
        // String otherwise. Modes 0 and default also need context to be a MainActivity.
        switch (mode) {
            case 0 -> {
                Server server = (Server) payload;
                MainActivity.LauncherBridge.openServerOnUi((MainActivity) context, server);
            }
            case 1 -> {
                DownloaderService service = (DownloaderService) payload;
                DownloaderService.runStartCore(context, service);
            }
            default -> MainActivity.runJsOnUi((MainActivity) context, (String) payload);
        }
    }
}
