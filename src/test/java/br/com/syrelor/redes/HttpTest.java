/*
 * Exercises Http.pedir against a JDK HttpServer on loopback, started fresh before each test and
 * stopped after it. /eco sends back the method, a request header and the body with status 201 and
 * a header repeated twice. /sumiu answers 404 with a body, and /volta answers 302 pointing to
 * /alvo. The tests read status, reason, the flat name/value header array and the body from the
 * response.
 */
package br.com.syrelor.redes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest {

    private HttpServer servidor;
    private String base;

    @Before
    public void subir() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/eco", t -> {
            t.getResponseHeaders().add("Eco", t.getRequestMethod() + " " + t.getRequestHeaders().getFirst("Pedido"));
            t.getResponseHeaders().add("Par", "1");
            t.getResponseHeaders().add("Par", "2");
            responder(t, 201, new String(t.getRequestBody().readAllBytes()));
        });
        servidor.createContext("/sumiu", t -> responder(t, 404, "nada aqui"));
        servidor.createContext("/volta", t -> {
            t.getResponseHeaders().add("Location", "/alvo");
            responder(t, 302, "");
        });
        servidor.createContext("/alvo", t -> responder(t, 200, "alvo"));
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    private static void responder(HttpExchange t, int status, String corpo) throws IOException {
        byte[] b = corpo.getBytes();
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body of
        // unknown length.
        t.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        t.getResponseBody().write(b);
        t.close();
    }

    private static void temPar(Http.Resposta r, String nome, String valor) {
        // The pair must start at an even index of cabecalhos so that it reads as a name followed
        // by its value. For example, in [Par, 1, Par, 2] the pair (Par, 2) is found at index 2. A
        // miss gives -1, whose remainder by 2 is -1, so the assertion fails.
        assertTrue(nome + ": " + valor, Collections.indexOfSubList(Arrays.asList(r.cabecalhos), Arrays.asList(nome, valor)) % 2 == 0);
    }

    @Test
    public void postComCabecalhosECorpoVoltaCompleto() throws Exception {
        Http.Resposta r = Http.pedir("POST", base + "/eco", new String[]{"Pedido", "sim"}, "olá".getBytes(), 5000);
        assertEquals(201, r.status);
        assertEquals("Created", r.motivo);
        temPar(r, "Eco", "POST sim");
        temPar(r, "Par", "1");
        temPar(r, "Par", "2");
        assertEquals("olá", new String(r.corpo));
    }

    @Test
    public void erroLidoDoFluxoDeErroERedirecionamentoNaoSeguido() throws Exception {
        Http.Resposta r = Http.pedir("GET", base + "/sumiu", new String[0], null, 5000);
        assertEquals(404, r.status);
        assertEquals("nada aqui", new String(r.corpo));
        r = Http.pedir("GET", base + "/volta", new String[0], null, 5000);
        assertEquals(302, r.status);
        temPar(r, "Location", "/alvo");
    }
}
