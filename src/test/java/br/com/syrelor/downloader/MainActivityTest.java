/*
 * Drives MainActivity through Robolectric shadows. Bridges are fetched by their JavaScript names
 * and called as the pages would call them, and loads, evaluated scripts, toasts and started
 * activities are read back. The tests cover the server list and start page, failed and working
 * core starts, shared-link delivery, the back order, the folder picker, and the all-files access
 * request.
 */
package br.com.syrelor.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Aparelho {

    private static MainActivity.LauncherBridge launcher(MainActivity a) {
        return (MainActivity.LauncherBridge) web(a).getJavascriptInterface("Launcher");
    }

    /** A página principal não carregou. */
    private static void falhar(MainActivity a, String url) {
        // getUrl returns the given address and every other method returns true. That makes
        // isForMainFrame true, so onReceivedError does not return early. The view and error
        // arguments stay null.
        WebResourceRequest pedido = (WebResourceRequest) Proxy.newProxyInstance(Aparelho.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : true);
        web(a).getWebViewClient().onReceivedError(null, pedido, null);
    }

    private static String aviso() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void inicioSobeONucleoEMostraOLauncherOuOUltimoServidor() throws Exception {
        MainActivity a = abrir(null);
        assertTrue(subirNucleo().startsWith("http://127.0.0.1:"));
        assertEquals(MainActivity.LAUNCHER, web(a).getLastLoadedUrl());

        MainActivity.LauncherBridge l = launcher(a);
        assertNull(l.adicionar("Casa", " 192.168.0.9:8080 "));
        assertNull(l.adicionar("", "nas.local"));
        assertEquals(app.getString(R.string.srv_invalido), l.adicionar("x", "http:// "));
        assertEquals(app.getString(R.string.srv_repetido), l.adicionar("y", "http://192.168.0.9:8080"));
        JSONArray lista = new JSONArray(l.servidores());
        assertEquals("http://192.168.0.9:8080/", lista.getJSONObject(0).getString("url"));
        assertEquals("nas.local", lista.getJSONObject(1).getString("name"));

        l.abrir(1);
        assertEquals("http://nas.local/", web(a).getLastLoadedUrl());
        // A fresh start reopens the last server that was opened.
        assertEquals("http://nas.local/", web(abrir(null)).getLastLoadedUrl());
        falhar(a, "http://nas.local/");
        assertEquals(app.getString(R.string.erro_servidor), aviso());
        assertEquals(MainActivity.LAUNCHER, web(a).getLastLoadedUrl());
        l.remover(1);
        assertEquals("mostrar()", web(a).getLastEvaluatedJavascript());
        assertEquals(1, new JSONArray(l.servidores()).length());
        // The removed server was the saved one, and a new start now shows the launcher.
        assertEquals(MainActivity.LAUNCHER, web(abrir(null)).getLastLoadedUrl());

        l.abrir(0);
        ((MainActivity.AppBridge) web(a).getJavascriptInterface("NitroApp")).abrirLauncher();
        assertEquals(MainActivity.LAUNCHER, web(a).getLastLoadedUrl());
        assertEquals(MainActivity.LAUNCHER, web(abrir(null)).getLastLoadedUrl());

        assertNull(l.adicionar("", "HTTP://midia.lan:9000"));
        assertEquals("midia.lan", new JSONArray(l.servidores()).getJSONObject(1).getString("name"));
    }

    @Test
    public void abrirONucleoMostraOErroDoInicioOuCarregaOEndereco() throws Exception {
        // While this file exists the core does not start, and subirNucleo returns null.
        File temp = new File(app.getExternalFilesDir(null), ".tmp");
        assertTrue(temp.createNewFile());
        MainActivity a = abrir(null);
        assertNull(subirNucleo());
        launcher(a).abrirLocal();
        assertNull(subirNucleo());
        assertEquals(app.getString(R.string.erro_iniciar, DownloaderService.Companion.getStartError()), aviso());
        assertEquals(MainActivity.LAUNCHER, web(a).getLastLoadedUrl());

        assertTrue(temp.delete());
        launcher(a).abrirLocal();
        String url = subirNucleo();
        assertEquals(url, web(a).getLastLoadedUrl());
        // An address under the core's URL gives erro_local rather than erro_servidor.
        falhar(a, url + "downloads");
        assertEquals(app.getString(R.string.erro_local), aviso());
        assertEquals(MainActivity.LAUNCHER, web(a).getLastLoadedUrl());
    }

    @Test
    public void linkCompartilhadoChegaAPaginaDoNucleo() {
        String link = "https://exemplo.com/v.mp4";
        MainActivity a = abrir(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        assertEquals(app.getString(R.string.link_recebido), aviso());
        // This load finishes before the core exists, so nothing is delivered yet; the link waits
        // for the core page.
        web(a).performSuccessfulPageLoadClientCallbacks();
        String url = subirNucleo();
        assertEquals(url, web(a).getLastLoadedUrl());
        assertEquals("receberLink(" + JSONObject.quote(link) + ")", web(a).getLastEvaluatedJavascript());
    }

    @Test
    public void voltarPassaPeloHistoricoPeloLauncherESai() {
        MainActivity a = abrir(null);
        launcher(a).adicionar("", "nas.local");
        launcher(a).abrir(0);
        // Two history entries: the first back uses goBack, the next one loads the launcher, and
        // the last one finishes.
        web(a).pushEntryToHistory("http://nas.local/");
        web(a).pushEntryToHistory("http://nas.local/pagina");
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        a.onBackPressed();
        assertEquals(MainActivity.LAUNCHER, web(a).getLastLoadedUrl());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pastaEscolhidaFicaSalvaESemSeletorAvisa() {
        MainActivity a = abrir(null);
        // Discards the request made at first start (all-files access), so the next request read is
        // the picker.
        shadowOf(a).getNextStartedActivityForResult();
        launcher(a).escolherPasta();
        IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pedido.intent.getAction());
        assertEquals(Storage.INSTANCE.pastaInicial(), pedido.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
        Uri roms = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:ROMs");
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(roms));
        assertEquals(roms, Storage.INSTANCE.pastaUri(app));

        // With checks on, intents no activity handles throw ActivityNotFoundException, which leads
        // to sem_seletor.
        shadowOf(app).checkActivities(true);
        launcher(a).escolherPasta();
        assertEquals(app.getString(R.string.sem_seletor), aviso());
    }

    @Test
    public void acessoATodosOsArquivosPedidoUmaVezRecusadoAvisaDadoReinicia() {
        MainActivity a = abrir(null);
        IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pedido.intent.getAction());
        // Cancelling gives nao_permitido, and a second start does not ask again.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.nao_permitido), aviso());
        assertNull(shadowOf(abrir(null)).getNextStartedActivityForResult());

        launcher(a).pedirAcesso();
        acessoTotal(true);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Access granted through the launcher's request stops the service so it can restart.
        assertEquals(DownloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
