package br.com.syrelor.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InicioTest extends Aparelho {

    @Test
    public void inicioSobeONucleoEMostraOLauncher() throws Exception {
        MainActivity a = abrir(null);
        String url = subirNucleo();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertEquals(MainActivity.LAUNCHER, web(a).getLastLoadedUrl());
    }
}
