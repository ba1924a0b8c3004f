/*
 * Checks that a request to the core's /extrair reaches the app's Python extractor. Each test packs
 * an extrair function into a temporary .pyz zip. It expects the reply as status and text: 200 with
 * the function's return value, or 500 with the Python error type and message.
 */
package br.com.syrelor.redes;

import static org.junit.Assert.assertEquals;

import br.com.syrelor.downloader.Aparelho;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

/** O extrator em Python, pelo pedido do núcleo. */
public class RedesTest extends Aparelho {

    @Before
    public void iniciar() {
        abrir(null);
        subirNucleo();
    }

    private static String zip(String principal) throws Exception {
        File zip = File.createTempFile("extrator", ".pyz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The code goes in as __main__.py, the module Python runs when a zip is executed.
            out.putNextEntry(new ZipEntry("__main__.py"));
            out.write(principal.getBytes(StandardCharsets.UTF_8));
        }
        return zip.getPath();
    }

    private String extrair(String zip, String link, String opcoes) throws Exception {
        return pedir("extrair?zip=" + q(zip) + "&link=" + q(link) + "&opcoes=" + q(opcoes));
    }

    @Test
    public void extratorDoZipRespondeComOLinkEAsOpcoes() throws Exception {
        String zip = zip("import json\nfrom urllib.parse import urlparse\n\n"
            + "def extrair(link, opcoes):\n    return urlparse(link).hostname + ' ' + json.loads(opcoes)['qualidade']\n");
        assertEquals("200 videos.exemplo.com 720p", extrair(zip, "https://videos.exemplo.com/a", "{\"qualidade\": \"720p\"}"));
        assertEquals("200 outro.exemplo.org 1080p", extrair(zip, "http://outro.exemplo.org/b", "{\"qualidade\": \"1080p\"}"));
    }

    @Test
    public void erroDoExtratorVoltaAoNucleo() throws Exception {
        String zip = zip("def extrair(link, opcoes):\n    raise ValueError('sem vídeo em ' + link)\n");
        assertEquals("500 ValueError: sem vídeo em https://exemplo.com", extrair(zip, "https://exemplo.com", "{}"));
    }
}
