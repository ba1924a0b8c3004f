/*
 * Wraps one of two DownloaderService stop routines as a Runnable so it can be posted elsewhere:
 * mode 0 calls stopMobile, and every other value calls stopSelfNow.
 */
package br.com.syrelor.downloader;

public final class DownloaderRunnable implements Runnable {

    public final int mode;

    public final DownloaderService service;

    public DownloaderRunnable(DownloaderService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> DownloaderService.stopMobile(service);
            default -> DownloaderService.stopSelfNow(service);
        }
    }
}
