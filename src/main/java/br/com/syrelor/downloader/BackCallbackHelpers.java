package br.com.syrelor.downloader;

import android.window.OnBackInvokedDispatcher;

/**
 * Compat helpers para {@link android.window.OnBackInvokedCallback} (API 33+).
 */
public abstract class BackCallbackHelpers {

    /**
     * Registra o {@link MainActivityBackCallback} via {@link OnBackInvokedDispatcher}
     * com prioridade padrão (API 33+).
     *
     * @param dispatcher dispatcher de back da atividade
     * @param callback callback de voltar da atividade
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, MainActivityBackCallback callback) {
        // Requires API 33. With the default priority, callbacks registered later at that priority
        // run first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
