/*
 * Starts the app with providers registered, brings up the core, and prints the WebView's loaded
 * address plus the core's address and reply status.
 */
package br.com.syrelor.downloader;

import org.junit.Test;

/**
 * O início do app como num aparelho (o README diz como rodar); o Surefire não o
 * roda entre os testes.
 */
public class ExemploInicio extends Aparelho {

    @Test
    public void iniciar() throws Exception {
        registrarProvedores();
        MainActivity a = abrir(null);
        String nucleo = subirNucleo();
        System.out.println("Tela: " + web(a).getLastLoadedUrl());
        System.out.println("Núcleo: " + nucleo + " (responde " + pedir("").substring(0, 3) + ")");
    }
}
