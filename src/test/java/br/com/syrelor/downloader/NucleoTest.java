/*
 * Each test starts with all-files access granted and the core running. Downloads are checked
 * against the media scanner, which receives only the video path. The nitro route answers 404 until
 * a launcher activity of that package exists, and then answers 200 and starts it.
 */
package br.com.syrelor.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;

/** Os pedidos do núcleo que chegam à galeria e ao Nitro-Station. */
public class NucleoTest extends Aparelho {

    @Before
    public void iniciar() {
        acessoTotal(true);
        abrir(null);
        subirNucleo();
    }

    @Test
    public void galeriaSabeDosVideosENaoDosTextos() throws Exception {
        baixar(link("/v.mp4?video"), "Videos/v.mp4");
        baixar(link("/n.txt?texto"), "n.txt");
        assertEquals(Set.of(new File(Storage.INSTANCE.root(app), "Videos/v.mp4").getPath()),
            ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void abreONitroStationInstaladoOuDizQueNaoHa() throws Exception {
        assertEquals("404 não instalado", pedir("nitro"));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName inicio = new ComponentName("com.nitrostation.app.site", "com.nitrostation.app.site.Inicio");
        pm.addActivityIfNotPresent(inicio);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
        filtro.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(inicio, filtro);
        assertEquals("200 aberto", pedir("nitro"));
        assertEquals(inicio, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
