/*
 * Shows one WebView that switches between a bundled launcher page and pages served either by the
 * local core or by saved servers. onCreate installs two JavaScript bridges: Launcher for the
 * launcher page and NitroApp for core pages. It then asks DownloaderService to start, requests
 * storage access or a folder at most once, and finally opens a pending shared link, the last
 * server or the launcher, in that order. Bridge calls hand their work to the static *OnUi helpers
 * through runOnUiThread. A shared link waits in pendente until a page under the core's address
 * finishes loading.
 */
package br.com.syrelor.downloader;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Tela única: um WebView que mostra o lançador (o núcleo deste aparelho e os
 * servidores salvos) ou a página de um núcleo.
 */
public final class MainActivity extends Activity {

    /**
     * Matched exactly against web.getUrl() and the finished-page URL, so it must equal the address
     * the WebView reports for this asset.
     */
    static final String LAUNCHER = "file:///android_asset/launcher.html";

    /**
     * PEDIDO_ACESSO serves both the settings-screen result and the runtime-permission result; both
     * paths end in aposAcesso.
     */
    private static final int PEDIDO_PASTA = 1;
    private static final int PEDIDO_ACESSO = 2;

    private WebView web;
    private Servers servers;

    /** Link compartilhado que ainda não chegou à página do núcleo. */
    private String pendente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        servers = new Servers(this);
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.bg));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Pages reach the bridges through these global names, and the tests fetch them back by the
        // same names.
        web.addJavascriptInterface(new LauncherBridge(this), "Launcher");
        web.addJavascriptInterface(new AppBridge(this), "NitroApp");
        web.setWebViewClient(new Cliente());
        if (Build.VERSION.SDK_INT >= 29) {
            // o conteúdo fica fora das barras do sistema
            web.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets barras = insets.getSystemWindowInsets();
                v.setPadding(barras.left, barras.top, barras.right, barras.bottom);
                return CompatHelpers.windowInsetsBuilder().build();
            });
        }
        setContentView(web);
        if (Build.VERSION.SDK_INT >= 30) {
            SystemBarsHelpers.applyBarBehavior(getWindow().getInsetsController());
        }
        if (Build.VERSION.SDK_INT >= 33) {
            BackCallbackHelpers.registerBackCallback(getOnBackInvokedDispatcher(),
                new MainActivityBackCallback(this));
        }
        // The start is requested before any page loads, so the core is already coming up while the
        // chosen page opens.
        DownloaderService.Companion.ensureStarted(this, new MainActivityFunction(this, 1));
        Storage s = Storage.INSTANCE;
        // Setting askedStorage before the request means a refused grant is not asked again on the
        // next start. The folder picker is offered only when the all-files request is not made.
        if (s.canAskAllFiles() && !s.hasAllFiles(this) && !servers.getAskedStorage()) {
            servers.setAskedStorage(true);
            LauncherBridge.requestStorageOnUi(this);
        } else if (s.devePerguntarPasta(this)) {
            LauncherBridge.escolherPastaOnUi(this);
        }
        // Runs before the page choice, so a link shared at launch wins over the last saved server.
        receber(getIntent());
        String ultimo = servers.getLast();
        if (pendente != null) LauncherBridge.openLocalOnUi(this);
        else if (ultimo != null) web.loadUrl(ultimo);
        else abrirLauncher();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service reads this flag. DownloaderServiceTest shows that, once the screen is
        // stopped and idle, the service stops itself.
        DownloaderService.Companion.setUiVisible(true);
    }

    @Override
    protected void onStop() {
        DownloaderService.Companion.setUiVisible(false);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        receber(intent);
        // Only a pending link opens the core; any other new intent leaves the current page as it
        // is.
        if (pendente != null) LauncherBridge.openLocalOnUi(this);
    }

    /** Abaixo do API 33 o voltar chega aqui; acima, pelo MainActivityBackCallback. */
    @Override
    public void onBackPressed() {
        voltarOnUi(this);
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent dados) {
        super.onActivityResult(pedido, resultado, dados);
        // A cancelled picker or a missing URI leaves the stored folder unchanged. For access
        // requests the result code is ignored, and aposAcesso reads the real grant instead.
        if (pedido == PEDIDO_PASTA && resultado == RESULT_OK && dados != null && dados.getData() != null) {
            Storage.INSTANCE.setPasta(this, dados.getData());
        } else if (pedido == PEDIDO_ACESSO) {
            aposAcesso();
        }
        runOnUiThread(new MainActivityRunnable(this, 4));
    }

    @Override
    public void onRequestPermissionsResult(int pedido, String[] permissoes, int[] respostas) {
        // Other request codes are ignored.
        if (pedido != PEDIDO_ACESSO) return;
        aposAcesso();
        runOnUiThread(new MainActivityRunnable(this, 4));
    }

    /** Com o acesso dado as pastas do núcleo mudam, então ele é reiniciado. */
    private void aposAcesso() {
        // Granting access stops and restarts the core. A refusal only shows nao_permitido, and the
        // running core is left alone.
        if (Storage.INSTANCE.hasAllFiles(this)) {
            DownloaderService.Companion.restart(this, new MainActivityFunction(this, 1));
        } else {
            avisar(getString(R.string.nao_permitido));
        }
    }

    /** Guarda o link compartilhado até a página do núcleo terminar de carregar. */
    private void receber(Intent intent) {
        // Only ACTION_SEND with non-blank EXTRA_TEXT counts. The link is trimmed, and a newer
        // share replaces one that has not been delivered yet.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String link = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (link == null || link.trim().isEmpty()) return;
        pendente = link.trim();
        avisar(getString(R.string.link_recebido));
    }

    private void entregarPendente() {
        // JSONObject.quote turns the link into a quoted, escaped string literal, so quotes inside
        // the link cannot break the call.
        runJsOnUi(this, "receberLink(" + JSONObject.quote(pendente) + ")");
        // Cleared so that a later onPageFinished does not deliver the same link twice.
        pendente = null;
    }

    /** O endereço é de uma página do núcleo deste aparelho? */
    private static boolean doNucleo(String url) {
        String nucleo = DownloaderService.Companion.getUrl();
        return nucleo != null && url != null && url.startsWith(nucleo);
    }

    private boolean noLauncher() {
        return LAUNCHER.equals(web.getUrl());
    }

    private void abrirLauncher() {
        web.loadUrl(LAUNCHER);
    }

    private void avisar(String mensagem) {
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
    }

    /**
     * The script's return value is dropped because the callback is null. This must run on the UI
     * thread because it touches the WebView.
     */
    static void runJsOnUi(MainActivity a, String js) {
        a.web.evaluateJavascript(js, null);
    }

    /**
     * With a URL, it loads the core page, where onPageFinished then delivers any pending link.
     * Without one, it shows erro_iniciar with the reason and returns to the launcher unless the
     * launcher is already shown. Unit is returned to fit a Kotlin function type.
     */
    static Object openLocalCallback(MainActivity a, String url, String erro) {
        if (url != null) {
            a.web.loadUrl(url);
        } else {
            a.avisar(a.getString(R.string.erro_iniciar, erro));
            if (!a.noLauncher()) a.abrirLauncher();
        }
        return Unit.INSTANCE;
    }

    static Object refreshLauncherCallback(MainActivity a, String url, String erro) {
        if (erro != null) a.avisar(a.getString(R.string.erro_iniciar, erro));
        // Only the launcher page is asked to run mostrar(); any other page gets no script.
        if (a.noLauncher()) runJsOnUi(a, "mostrar()");
        return Unit.INSTANCE;
    }

    static void resendPendingOnResult(MainActivity a) {
        if (a.pendente == null) return;
        // If the core page is already on screen, the link goes straight to it. Otherwise the core
        // is opened and delivery waits for onPageFinished.
        if (doNucleo(a.web.getUrl())) a.entregarPendente();
        else LauncherBridge.openLocalOnUi(a);
    }

    static void voltarOnUi(MainActivity a) {
        // History comes first, then the launcher, then leaving the app. Because loading the
        // launcher clears history, back on the launcher finishes.
        if (a.web.canGoBack()) a.web.goBack();
        else if (!a.noLauncher()) a.abrirLauncher();
        else a.finish();
    }

    private final class Cliente extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // o lançador é o começo do histórico: dele o voltar sai do app
            if (LAUNCHER.equals(url)) view.clearHistory();
            // Delivery waits for the load to finish so receberLink exists in the page. Pages that
            // are not core pages never receive the link.
            if (pendente != null && doNucleo(url)) entregarPendente();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError erro) {
            // Failed subresources are ignored. A failed main page shows erro_local for core
            // addresses, erro_servidor otherwise, and then returns to the launcher.
            if (!req.isForMainFrame()) return;
            avisar(getString(doNucleo(req.getUrl().toString()) ? R.string.erro_local : R.string.erro_servidor));
            abrirLauncher();
        }
    }

    /** Interface JavaScript do lançador; os métodos chegam fora da thread da UI. */
    public static final class LauncherBridge {

        private final MainActivity a;

        LauncherBridge(MainActivity a) {
            this.a = a;
        }

        static void openServerOnUi(MainActivity a, Server server) {
            // Saving the address before loading lets the next onCreate reopen this server;
            // openLauncherOnUi clears it.
            a.servers.setLast(server.getUrl());
            a.web.loadUrl(server.getUrl());
        }

        static void openLocalOnUi(MainActivity a) {
            // Each call asks again, so a core that failed to start gets another attempt.
            DownloaderService.Companion.ensureStarted(a, new MainActivityFunction(a, 0));
        }

        /** Acesso a todos os arquivos: a tela do sistema a partir do API 30, a permissão abaixo. */
        static void requestStorageOnUi(MainActivity a) {
            if (Build.VERSION.SDK_INT >= 30) {
                // The package: URI points the settings screen at this app's own entry.
                a.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + a.getPackageName())), PEDIDO_ACESSO);
            } else {
                a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PEDIDO_ACESSO);
            }
        }

        static void escolherPastaOnUi(MainActivity a) {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // EXTRA_INITIAL_URI is only available from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Storage.INSTANCE.pastaInicial());
            }
            // Without an app that handles ACTION_OPEN_DOCUMENT_TREE the start throws, and the user
            // sees sem_seletor instead.
            try {
                a.startActivityForResult(i, PEDIDO_PASTA);
            } catch (ActivityNotFoundException e) {
                a.avisar(a.getString(R.string.sem_seletor));
            }
        }

        @JavascriptInterface
        public String servidores() {
            // Builds [{name, url}, ...] in Servers order. The page sends positions in this list
            // back to abrir and remover.
            JSONArray lista = new JSONArray();
            for (Server s : a.servers.list()) {
                lista.put(new JSONObject(Map.of("name", s.getName(), "url", s.getUrl())));
            }
            return lista.toString();
        }

        /** Null se entrou; senão o motivo da recusa. */
        @JavascriptInterface
        public String adicionar(String nome, String url) {
            return a.servers.add(nome, url);
        }

        @JavascriptInterface
        public void remover(int indice) {
            a.servers.remove(indice);
            // The launcher list is redrawn on the UI thread after the removal.
            a.runOnUiThread(new DispatchRunnable(a, "mostrar()", 2));
        }

        @JavascriptInterface
        public void abrir(int indice) {
            List<Server> lista = a.servers.list();
            // Positions outside the list are ignored without any message.
            if (indice >= 0 && indice < lista.size()) {
                a.runOnUiThread(new DispatchRunnable(a, lista.get(indice), 0));
            }
        }

        @JavascriptInterface
        public void abrirLocal() {
            // JavaScript bridge calls arrive off the UI thread, so each one is posted to it.
            a.runOnUiThread(new MainActivityRunnable(a, 1));
        }

        @JavascriptInterface
        public void pedirAcesso() {
            a.runOnUiThread(new MainActivityRunnable(a, 2));
        }

        @JavascriptInterface
        public void escolherPasta() {
            a.runOnUiThread(new MainActivityRunnable(a, 3));
        }

        /** Endereço do núcleo deste aparelho; null enquanto não está no ar. */
        @JavascriptInterface
        public String nucleo() {
            return DownloaderService.Companion.getUrl();
        }

        @JavascriptInterface
        public String erroNucleo() {
            return DownloaderService.Companion.getStartError();
        }

        @JavascriptInterface
        public String pasta() {
            return new PastaEscolhida(a).nome();
        }
    }

    /** Interface JavaScript das páginas dos núcleos: a volta ao lançador. */
    public static final class AppBridge {

        private final MainActivity a;

        AppBridge(MainActivity a) {
            this.a = a;
        }

        static void openLauncherOnUi(MainActivity a) {
            // Clearing the saved address makes the next start show the launcher instead of the
            // server.
            a.servers.setLast(null);
            a.abrirLauncher();
        }

        @JavascriptInterface
        public void abrirLauncher() {
            a.runOnUiThread(new MainActivityRunnable(a, 0));
        }
    }
}
