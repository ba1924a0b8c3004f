package br.com.syrelor.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Compat helpers para {@link android.app.Notification} e {@link NotificationChannel}.
 */
public abstract class NotificationHelpers {

    /**
     * Cria o {@link NotificationChannel} "downloads" com importância baixa (API 26+).
     *
     * @param name nome do canal
     * @return canal configurado
     */
    public static NotificationChannel createChannel(String name) {
        // The channel id must match the one used in createBuilder. Low importance means no sound.
        return new NotificationChannel(DownloaderService.CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Desliga o badge do canal (API 26+).
     *
     * @param ch canal
     */
    public static void hideBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    /**
     * Constrói o {@link Notification.Builder} no canal "downloads" (API 26+).
     *
     * @param service instância do serviço
     * @return builder preparado
     */
    public static Notification.Builder createBuilder(DownloaderService service) {
        // Requires API 26 and a channel that already exists with this id.
        return new Notification.Builder(service, DownloaderService.CHANNEL);
    }

    public static void ensureChannel() {
    }
}
