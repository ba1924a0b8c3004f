/*
 * Follows one DownloaderService through its whole life. While a download is held open, the service
 * runs in the foreground with a counting notification and a held wake lock, and it ignores task
 * removal. Once the queue empties, it leaves the foreground and releases the lock. With the screen
 * stopped, it stops itself later than one minute but within about two. restart stops it and brings
 * up a core at a new address, which the restart callback receives.
 */
package br.com.syrelor.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import br.com.syrelor.mobile.Mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@Config(instrumentedPackages = "br.com.syrelor.downloader")
public class DownloaderServiceTest extends Aparelho {

    @Test
    public void primeiroPlanoEnquantoBaixaDepoisOciosoEncerraEReinicia() throws Exception {
        acessoTotal(true);
        abrir(null);
        String antes = subirNucleo();
        // The origin blocks each request on this latch, so the download stays active until
        // countDown.
        CountDownLatch solta = new CountDownLatch(1);
        HttpServer origem = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origem.createContext("/v.mp4", t -> {
            try { solta.await(); } catch (InterruptedException e) { return; }
            t.sendResponseHeaders(200, 3);
            t.getResponseBody().write("abc".getBytes());
            t.close();
        });
        origem.start();
        String link = "http://127.0.0.1:" + origem.getAddress().getPort() + "/v.mp4";
        pedir("baixar?link=" + URLEncoder.encode(link, StandardCharsets.UTF_8) + "&destino=Videos/v.mp4");
        esperar(() -> Mobile.activeDownloads() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Notification n = shadowOf(servico.get()).getLastForegroundNotification();
        // The title counts the active downloads, here one.
        assertEquals("Baixando 1 arquivo", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With a download running, task removal leaves the service alive. At the end, with nothing
        // running, it stops it.
        servico.get().onTaskRemoved(null);
        assertFalse(shadowOf(servico.get()).isStoppedBySelf());

        solta.countDown();
        esperar(() -> Mobile.pendingDownloads() == 0);
        origem.stop(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(servico.get()).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(new File(Storage.INSTANCE.root(app), "Videos/v.mp4").isFile());

        // The two idle steps bracket the self-stop: not yet after one minute, done by two minutes
        // and six seconds.
        tela.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(shadowOf(servico.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(6));
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());

        String[] novo = new String[1];
        DownloaderService.Companion.restart(app, (ok, erro) -> { novo[0] = ok; return Unit.INSTANCE; });
        assertEquals(DownloaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        servico.destroy();
        // The new start request appears only after the old service is destroyed, so the looper is
        // idled until it does.
        esperar(() -> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(app).peekNextStartedService() != null; });
        String depois = subirNucleo();
        assertEquals(depois, novo[0]);
        // The restarted core listens at a different address.
        assertNotEquals(antes, depois);
        servico.get().onTaskRemoved(null);
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());
    }
}
