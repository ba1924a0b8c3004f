/*
 * Stand-in for the download core (br.com.syrelor.mobile.Mobile), the maker's native library that no
 * registry serves. Only the members the app calls. It serves the core's page on 127.0.0.1 with the
 * JDK's HTTP server, downloads links over HTTP into DRIVE_AGENT_TEMP_DIR, places each file under
 * the root or through PastaExterna, tells Galeria, and answers plain requests that reach the
 * app's other callbacks:
 *   GET /                          the page: downloads, a field to add a link, receberLink(link)
 *   GET /baixar?link=L&destino=D   queues a download (D relative to the downloads folder)
 *   GET /abrir?caminho=P           the bytes of a saved file, through PastaExterna.abrir
 *   GET /nome                      PastaExterna.nome()
 *   GET /nitro                     opens the companion app (NitroStation)
 *   GET /extrair?zip=Z&link=L&opcoes=O   ExtratorPython.extrair
 */
package br.com.syrelor.mobile;

import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class Mobile {

    private static final Map<String, String> opcoes = new ConcurrentHashMap<>();
    private static final List<Download> downloads = new CopyOnWriteArrayList<>();
    private static final AtomicLong pendentes = new AtomicLong();
    private static final AtomicLong ativos = new AtomicLong();
    private static volatile NitroStation nitro;
    private static volatile PastaExterna pasta;
    private static volatile Galeria galeria;
    private static volatile ExtratorPython extrator;
    private static HttpServer servidor;
    private static ExecutorService fila;
    private static volatile String raiz;

    private Mobile() {}

    private static final class Download {
        final String link;
        volatile String estado = "na fila";
        volatile String resultado = "";

        Download(String link) {
            this.link = link;
        }
    }

    public static void setOption(String nome, String valor) {
        opcoes.put(nome, valor);
    }

    public static void setNitroStation(NitroStation n) {
        nitro = n;
    }

    public static void setPastaExterna(PastaExterna p) {
        pasta = p;
    }

    public static void setGaleria(Galeria g) {
        galeria = g;
    }

    public static void setExtratorPython(ExtratorPython e) {
        extrator = e;
    }

    /** Sobe o servidor da página e devolve o endereço dele. */
    public static synchronized String start(String dataDir, String root) throws IOException {
        if (servidor != null) throw new IllegalStateException("o núcleo já está rodando");
        File temp = new File(opcoes.getOrDefault("DRIVE_AGENT_TEMP_DIR", ""));
        if (!temp.isDirectory()) throw new IOException("pasta temporária indisponível: " + temp);
        raiz = root;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", Mobile::atender);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        fila = Executors.newSingleThreadExecutor();
        servidor = s;
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (servidor == null) return;
        servidor.stop(0);
        fila.shutdownNow();
        servidor = null;
        downloads.clear();
        pendentes.set(0);
        ativos.set(0);
    }

    public static synchronized boolean isRunning() {
        return servidor != null;
    }

    /** Na fila mais baixando. */
    public static long pendingDownloads() {
        return pendentes.get();
    }

    public static long activeDownloads() {
        return ativos.get();
    }

    private static void atender(HttpExchange t) throws IOException {
        Map<String, String> q = consulta(t.getRequestURI().getRawQuery());
        int status = 200;
        String tipo = "text/plain; charset=utf-8";
        byte[] corpo;
        try {
            switch (t.getRequestURI().getPath()) {
                case "/" -> {
                    tipo = "text/html; charset=utf-8";
                    corpo = pagina();
                }
                case "/baixar" -> corpo = texto(baixar(q.get("link"), q.get("destino")));
                case "/abrir" -> corpo = abrir(q.get("caminho"));
                case "/nome" -> corpo = texto(pasta.nome());
                case "/nitro" -> {
                    if (!nitro.instalado()) status = 404;
                    else if (!nitro.abrir()) status = 500;
                    corpo = texto(status == 200 ? "aberto" : status == 404 ? "não instalado" : "não abriu");
                }
                case "/extrair" -> corpo = texto(extrator.extrair(q.get("zip"), q.get("link"), q.get("opcoes")));
                default -> {
                    status = 404;
                    corpo = texto("não existe");
                }
            }
        } catch (Exception e) {
            status = 500;
            corpo = texto(mensagem(e));
        }
        t.getResponseHeaders().set("Content-Type", tipo);
        t.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = t.getResponseBody()) {
            out.write(corpo);
        }
    }

    private static String baixar(String link, String destino) {
        if (link == null || link.isBlank()) throw new IllegalArgumentException("link vazio");
        String dest = destino == null || destino.isBlank()
            ? new File(URI.create(link).getPath()).getName() : destino;
        Download d = new Download(link);
        downloads.add(d);
        pendentes.incrementAndGet();
        fila.execute(() -> {
            ativos.incrementAndGet();
            try {
                d.estado = "baixando";
                d.resultado = colocar(buscar(link), dest);
                d.estado = "concluído";
                galeria.avisar(d.resultado);
            } catch (Exception e) {
                d.estado = "erro";
                d.resultado = mensagem(e);
            } finally {
                ativos.decrementAndGet();
                pendentes.decrementAndGet();
            }
        });
        return "na fila";
    }

    /** Baixa o link para um arquivo da pasta temporária. */
    private static File buscar(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(link).toURL().openConnection();
        try {
            if (c.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + c.getResponseCode() + " em " + link);
            }
            File temp = File.createTempFile("baixando", ".part",
                new File(opcoes.get("DRIVE_AGENT_TEMP_DIR")));
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return temp;
        } finally {
            c.disconnect();
        }
    }

    /** Sem pasta externa o arquivo vai para baixo da raiz; com ela, o app grava. */
    private static String colocar(File temp, String destino) throws Exception {
        try {
            if (pasta.nome().isEmpty()) {
                File f = new File(raiz, destino);
                f.getParentFile().mkdirs();
                Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return f.getAbsolutePath();
            }
            return pasta.gravar(temp.getAbsolutePath(), destino);
        } finally {
            temp.delete();
        }
    }

    private static byte[] abrir(String caminho) throws Exception {
        int fd = (int) pasta.abrir(caminho);
        try (InputStream in = new FileInputStream("/proc/self/fd/" + fd)) {
            return in.readAllBytes();
        } finally {
            ParcelFileDescriptor.adoptFd(fd).close();
        }
    }

    private static byte[] pagina() {
        StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8>"
            + "<meta name=viewport content='width=device-width'><title>Downloads</title>"
            + "<button onclick='NitroApp.abrirLauncher()'>Voltar</button>"
            + "<form onsubmit='receberLink(this.link.value, this.destino.value);return false'>"
            + "<input name=link placeholder=Link> <input name=destino placeholder=Destino>"
            + " <button>Baixar</button></form><ul>");
        for (Download d : downloads) {
            sb.append("<li>").append(html(d.link)).append(" · ").append(d.estado)
                .append(" · ").append(html(d.resultado)).append("</li>");
        }
        return texto(sb.append("</ul><script>function receberLink(link, destino) {"
            + " fetch('baixar?link=' + encodeURIComponent(link) + '&destino='"
            + " + encodeURIComponent(destino || '')).then(function () { location.reload(); }); }"
            + "</script>").toString());
    }

    private static Map<String, String> consulta(String bruta) {
        Map<String, String> q = new HashMap<>();
        if (bruta == null) return q;
        for (String par : bruta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                q.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String mensagem(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] texto(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
