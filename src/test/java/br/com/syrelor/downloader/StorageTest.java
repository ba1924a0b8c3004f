/*
 * Robolectric tests of Storage's folder rules, run on the Aparelho base that supplies app and
 * acessoTotal. Without full access, root and temp stay in the app's external files directory and
 * there is no games folder. With full access they move to a folder under public Downloads, a
 * hidden folder on external storage, and ROMs. The chosen folder is a tree uri that counts only
 * while a persisted write grant exists.
 */
package br.com.syrelor.downloader;

import static android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;

public class StorageTest extends Aparelho {

    private final Storage s = Storage.INSTANCE;

    /**
     * Tree uris on the external storage provider's authority, with document ids of the form
     * volume:path.
     */
    private static Uri arvore(String id) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id);
    }

    @Test
    public void caminhosDoNucleoSemEComAcessoTotal() {
        File proprio = app.getExternalFilesDir(null);
        assertEquals(proprio, s.root(app));
        assertEquals(new File(proprio, ".tmp"), s.tempDir(app));
        assertTrue(new File(proprio, ".tmp/.nomedia").isFile());
        assertNull(s.jogos(app));

        acessoTotal(true);
        File ext = Environment.getExternalStorageDirectory();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Nitro Downloader"), s.root(app));
        assertEquals(new File(ext, ".nitro-downloader/tmp"), s.tempDir(app));
        assertTrue(new File(ext, ".nitro-downloader/tmp/.nomedia").isFile());
        assertEquals(new File(ext, "ROMs"), s.jogos(app));
    }

    @Test
    public void pastaValeSoComPermissaoDeEscritaETrocaSoltaAAntiga() {
        ContentResolver cr = app.getContentResolver();
        Uri roms = arvore("primary:ROMs"), jogos = arvore("primary:Jogos");
        assertNull(s.pastaUri(app));
        s.setPasta(app, roms);
        assertEquals(roms, s.pastaUri(app));
        s.setPasta(app, jogos);
        assertEquals(jogos, s.pastaUri(app));
        // Choosing the second folder released the grant of the first, so only one persisted
        // permission is left.
        assertEquals(1, cr.getPersistedUriPermissions().size());
        assertEquals(jogos, cr.getPersistedUriPermissions().get(0).getUri());
        // Dropping only the write flag leaves a read grant, and pastaUri then no longer returns
        // the folder.
        cr.releasePersistableUriPermission(jogos, FLAG_GRANT_WRITE_URI_PERMISSION);
        assertTrue(cr.getPersistedUriPermissions().get(0).isReadPermission());
        assertNull(s.pastaUri(app));
    }

    @Test
    public void pastaCaminhoNoVolumePrincipalENoRemovivel() {
        assertEquals("/storage/emulated/0/ROMs/GBA", s.pastaCaminho(arvore("primary:ROMs/GBA")));
        assertEquals("/storage/1234-ABCD/Jogos", s.pastaCaminho(arvore("1234-ABCD:Jogos")));
    }
}
