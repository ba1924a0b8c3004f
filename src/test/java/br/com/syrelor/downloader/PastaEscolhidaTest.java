/*
 * Checks where files land with and without a chosen folder. Without one, a video goes under
 * Download/ through the Downloads media store, and opening its path returns the latest body. Once
 * a primary:ROMs tree is chosen, ROMs/ destinations are written into /storage/emulated/0/ROMs
 * itself. With no folder, game files are refused, and opening a path outside the chosen folder
 * fails with 500.
 */
package br.com.syrelor.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class PastaEscolhidaTest extends Aparelho {

    private static final String ROMS = "/storage/emulated/0/ROMs";

    @Before
    public void iniciar() {
        // The media store and document-tree providers must exist before any download writes.
        registrarProvedores();
        abrir(null);
        subirNucleo();
    }

    private void escolherRoms() {
        Storage.INSTANCE.setPasta(app, DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:ROMs"));
    }

    @Test
    public void gravaNaDownloadPublicaENaPastaEscolhidaEAbreDeVolta() throws Exception {
        String caminho = new File(Storage.INSTANCE.downloads(), "Nitro Downloader/Videos/a.mp4").getPath();
        assertTrue(baixar(link("/a.mp4?primeira"), "Videos/a.mp4").contains("concluído · " + caminho));
        try (Cursor c = app.getContentResolver().query(CompatHelpers.downloadsUri(),
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Download/Nitro Downloader/Videos/", c.getString(0));
            assertEquals("video/mp4", c.getString(1));
        }
        // Downloading to the same destination again leaves the newer body, 2, in place.
        baixar(link("/a.mp4?2"), "Videos/a.mp4");
        assertEquals("200 2", pedir("abrir?caminho=" + q(caminho)));

        escolherRoms();
        assertEquals("200 " + ROMS, pedir("nome"));
        baixar(link("/x.gba?jogo"), "ROMs/GBA/x.gba");
        assertTrue(baixar(link("/y.gba?outro"), "ROMs/GBA/y.gba").contains("concluído · " + ROMS + "/GBA/y.gba"));
        // ROMs/ in the destination maps onto the chosen folder itself, so it holds only GBA and no
        // nested ROMs.
        assertArrayEquals(new String[]{"GBA"}, new File(Environment.getExternalStorageDirectory(), "ROMs").list());
        assertEquals("200 jogo", pedir("abrir?caminho=" + ROMS + "/GBA/x.gba"));
    }

    @Test
    public void jogoSemPastaEscolhidaERecusado() throws Exception {
        assertTrue(baixar(link("/x.gba?jogo"), "ROMs/GBA/x.gba").contains("erro · " + app.getString(R.string.pasta_jogos_falta)));
    }

    @Test
    public void abrirForaDaPastaEscolhidaERecusado() throws Exception {
        escolherRoms();
        assertEquals("500 o arquivo não está na pasta escolhida", pedir("abrir?caminho=/storage/emulated/0/Outra/x.gba"));
    }
}
