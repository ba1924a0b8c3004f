/*
 * Base class for the Robolectric tests. Before each test, primary external storage is registered
 * and all-files access is refused. After each test, the test origin is stopped, the service is
 * destroyed, and the code waits until Mobile reports the core stopped. A test calls abrir first,
 * then subirNucleo, which needs the start request that onCreate queued. After that, pedir and
 * baixar talk to the core over HTTP, and link serves files whose body is their own query string.
 */
package br.com.syrelor.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.syrelor.mobile.Mobile;
import br.com.syrelor.redes.Http;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.android.ExternalStorageDocuments;
import stubs.android.MediaStoreDownloads;

/**
 * Faz a parte do Android, e só ela: abre o app pelo intent do lançador, cria o
 * serviço que a activity pediu e roda a thread principal até o núcleo subir.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Aparelho {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> tela;
    protected ServiceController<DownloaderService> servico;
    private HttpServer origem;

    /** O armazenamento principal do aparelho, com o acesso a todos os arquivos dado ou não. */
    @Before
    public void montarArmazenamento() {
        // Registers the default external storage path with Robolectric so it exists during the
        // test.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        acessoTotal(false);
    }

    protected void acessoTotal(boolean dado) {
        // Sets the MANAGE_EXTERNAL_STORAGE app-op for this uid: MODE_ALLOWED when granted,
        // MODE_ERRORED otherwise. Tests flip it mid-test before delivering a settings result.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.getApplicationInfo().uid, app.getPackageName(), dado ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    protected MainActivity abrir(Intent compartilhado) {
        // null means a normal launcher start; a share intent is used as given.
        Intent inicio = compartilhado != null ? compartilhado
            : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so onCreate has already queued the service start.
        tela = Robolectric.buildActivity(MainActivity.class, inicio).setup();
        return tela.get();
    }

    protected static ShadowWebView web(MainActivity a) {
        // The WebView is the content view itself, so it is the only child of android.R.id.content.
        return shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Cria o serviço pedido e roda a thread principal até o núcleo responder: devolve o endereço dele. */
    protected String subirNucleo() {
        // Takes the queued start request and expects it to name DownloaderService.
        Intent pedido = shadowOf(app).getNextStartedService();
        assertEquals(DownloaderService.class.getName(), pedido.getComponent().getClassName());
        boolean[] respondeu = new boolean[1];
        // A second ensureStarted only registers a callback that flags when the core answers, with
        // either a URL or an error.
        DownloaderService.Companion.ensureStarted(app, (ok, erro) -> {
            respondeu[0] = true;
            return Unit.INSTANCE;
        });
        // Clears the queued start requests so that the next subirNucleo sees only new ones.
        shadowOf(app).clearStartedServices();
        // startCommand(0, 1) means no flags and start id 1.
        servico = Robolectric.buildService(DownloaderService.class, pedido).create().startCommand(0, 1);
        // The main looper is idled on every poll so that callbacks queued for the main thread can
        // run.
        esperar(() -> { shadowOf(Looper.getMainLooper()).idle(); return respondeu[0]; });
        // This is null when the core failed to start, and MainActivityTest relies on that.
        return DownloaderService.Companion.getUrl();
    }

    /** Um servidor de arquivos do teste: cada link responde com o texto da sua query. */
    protected String link(String caminho) throws Exception {
        // Created on the first call on a free loopback port and reused for the whole test. For
        // example, link("/v.mp4?video") serves the body "video".
        if (origem == null) {
            origem = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            origem.createContext("/", t -> {
                // Every path passed to link must carry a query, because the body is taken from it.
                byte[] corpo = t.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
                t.sendResponseHeaders(200, corpo.length);
                t.getResponseBody().write(corpo);
                t.close();
            });
            origem.start();
        }
        return "http://127.0.0.1:" + origem.getAddress().getPort() + caminho;
    }

    /** Pede o download ao núcleo e espera a fila esvaziar; devolve a página do núcleo. */
    protected String baixar(String link, String destino) throws Exception {
        pedir("baixar?link=" + q(link) + "&destino=" + q(destino));
        // The HTTP request only queues the download, so completion is awaited through
        // pendingDownloads.
        esperar(() -> Mobile.pendingDownloads() == 0);
        return pedir("");
    }

    protected void registrarProvedores() {
        Robolectric.setupContentProvider(MediaStoreDownloads.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ExternalStorageDocuments.class, "com.android.externalstorage.documents");
    }

    /** GET no núcleo; devolve "status corpo". */
    protected String pedir(String caminho) throws Exception {
        // Uses a 10-second timeout, with no headers and no body.
        Http.Resposta r = Http.pedir("GET", DownloaderService.Companion.getUrl() + caminho, new String[0], null, 10_000);
        return r.status + " " + new String(r.corpo, StandardCharsets.UTF_8);
    }

    protected static String q(String valor) {
        return URLEncoder.encode(valor, StandardCharsets.UTF_8);
    }

    protected static void esperar(BooleanSupplier condicao) {
        // The deadline is 15 seconds, polled every 20 ms. An interrupt fails the test.
        long fim = System.nanoTime() + 15_000_000_000L;
        while (!condicao.getAsBoolean()) {
            if (System.nanoTime() > fim) throw new AssertionError("demorou demais");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @After
    public void fecharNucleo() {
        // Teardown order: origin, then service, then waiting for the core to stop, so the next
        // test starts its own core.
        if (origem != null) origem.stop(0);
        if (servico != null) servico.destroy();
        esperar(() -> !Mobile.isRunning());
    }
}
