package br.com.syrelor.downloader;

import android.app.Notification;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowInsets;

/**
 * Compat helpers — chamadas a APIs introduzidas após o SDK mínimo.
 */
public abstract class CompatHelpers {

    /**
     * Retorna o URI de Downloads do volume externo primário (Android 10+).
     *
     * @return URI de Downloads externos
     */
    public static Uri downloadsUri() {
        // Requires API 29; callers must check the SDK level first.
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    /**
     * Cria um WindowInsets.Builder vazio.
     *
     * @return novo WindowInsets.Builder
     */
    public static WindowInsets.Builder windowInsetsBuilder() {
        // WindowInsets.Builder requires API 29.
        return new WindowInsets.Builder();
    }

    /**
     * startForeground(id, notif, type) — assinatura de 3 args introduzida no API 29.
     * Usa o id de notificação NOTIF_ID.
     *
     * @param service service
     * @param notif notificação
     * @param type tipo de foreground service
     */
    public static void startForegroundCompat(DownloaderService service, Notification notif, int type) {
        // Always uses NOTIF_ID, so posting another notification with that id replaces this one
        // instead of adding a second.
        service.startForeground(DownloaderService.NOTIF_ID, notif, type);
    }
}
