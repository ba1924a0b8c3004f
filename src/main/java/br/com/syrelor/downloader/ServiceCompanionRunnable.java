package br.com.syrelor.downloader;

import android.content.Context;

import kotlin.jvm.functions.Function2;

/**
 * Mode 0 calls awaitStopAndNotify; any other value calls ensureStartedLater. Both get the same
 * context and callback.
 */
public final class ServiceCompanionRunnable implements Runnable {

    public final int mode;

    public final Context context;

    public final Function2 function;

    public ServiceCompanionRunnable(Context context, Function2 function, int mode) {
        this.mode = mode;
        this.context = context;
        this.function = function;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> DownloaderService.Companion.awaitStopAndNotify(context, function);
            default -> DownloaderService.Companion.ensureStartedLater(context, function);
        }
    }
}
