package br.com.syrelor.downloader

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import br.com.syrelor.mobile.Mobile

/**
 * Serviço que mantém o núcleo de pé:
 * - ATIVO: há download pedido (na fila ou baixando) → promove a primeiro plano,
 *   segura CPU + Wi-Fi e mostra a notificação com contagem.
 * - OCIOSO: fila vazia → rebaixa para segundo plano e libera os locks, mas
 *   mantém o núcleo de pé.
 * - ENCERRA: a UI ficou fechada com o núcleo ocioso por mais de 2 minutos.
 */
class DownloaderService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var foreground = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /** Há um start do núcleo em curso. */
    private var starting = false

    /** Quando a fila zerou pela última vez (0 = não está ociosa). */
    private var idleSince = 0L

    private val poll = object : Runnable {
        override fun run() {
            // The poll runs every 3 s from onCreate until onDestroy and skips tick while the core
            // is down.
            if (url != null) tick() // com núcleo de pé, decide foreground x ocioso
            handler.postDelayed(this, 3_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        handler.post(poll)
        // o núcleo é iniciado em onStartCommand
    }

    // sobe o núcleo em uma thread de fundo; a checagem de url em
    // onStartCommand evita subir duas vezes.
    private fun startCore() {
        starting = true
        // Clears the previous attempt's error.
        startError = null
        Thread(DispatchRunnable(applicationContext, this, 1)).start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start only when the core is not up and no start is running. START_STICKY lets the system
        // recreate the service, and a repeated command must not launch a second core.
        if (url == null && !starting) startCore()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        demote()
        releaseLocks()
        url = null
        // Mobile.stop runs off the main thread so onDestroy does not block, and its errors are
        // ignored.
        Thread(DownloaderRunnable(this, 0)).start()
        super.onDestroy()
    }

    /** Ao dispensar o app do multitarefas com a fila vazia, encerra. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // A failed query also counts as 0 here.
        if (runCatching { Mobile.pendingDownloads() }.getOrDefault(0L) == 0L) stopSelf()
    }

    private fun tick() {
        // A failed query reads as 0, so an erroring core falls into the idle branch and can end
        // the service.
        val pending = runCatching { Mobile.pendingDownloads() }.getOrDefault(0L)
        val active = runCatching { Mobile.activeDownloads() }.getOrDefault(0L)
        if (pending > 0) {
            idleSince = 0L
            promote(active, pending)
        } else {
            demote()
            // Marked only on the first idle tick and reset when work appears. Idle time also
            // counts while the UI is visible, so closing the UI after long idleness ends the
            // service on the next 3 s tick.
            if (idleSince == 0L) idleSince = System.currentTimeMillis()
            // ocioso por mais de 2 minutos com a UI fechada: encerra o serviço
            if (!uiVisible && System.currentTimeMillis() - idleSince > 120_000L) stopSelf()
        }
    }

    /** Entra em primeiro plano com a notificação viva e segura os locks. */
    private fun promote(active: Long, pending: Long) {
        val notif = buildNotification(active, pending)
        // Already in foreground: only the notification is replaced, under the same NOTIF_ID.
        if (foreground) {
            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notif)
            return
        }
        try {
            // tipo do serviço em primeiro plano conforme a versão do Android
            val type = when {
                Build.VERSION.SDK_INT >= 34 ->
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                Build.VERSION.SDK_INT >= 29 ->
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                else -> 0
            }
            if (Build.VERSION.SDK_INT >= 29) {
                CompatHelpers.startForegroundCompat(this, notif, type)
            } else {
                startForeground(NOTIF_ID, notif)
            }
            // Flag and locks are set only when startForeground succeeded. If it was refused, the
            // next tick tries again.
            foreground = true
            acquireLocks()
        } catch (e: Exception) {
            // o sistema pode negar o primeiro plano; segue sem ele
            Log.w(TAG, "primeiro plano negado: ${e.message}")
        }
    }

    /** Volta a segundo plano e libera os locks. */
    private fun demote() {
        if (!foreground) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        releaseLocks()
    }

    // segura a CPU (lock parcial) e o rádio Wi-Fi enquanto há downloads
    private fun acquireLocks() {
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nitro:downloads")
                .also { it.setReferenceCounted(false); it.acquire() }
        }
        if (wifiLock == null) {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = wm.createWifiLock(mode, "nitro:downloads")
                .also { it.setReferenceCounted(false); it.acquire() }
        }
    }

    private fun releaseLocks() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
    }

    private fun buildNotification(active: Long, pending: Long): Notification {
        // o toque abre a Activity
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // With pending = 5 and active = 2, the title counts 2 downloads and the text 3 queued.
        // With active = 0 the title is the preparing one.
        val queued = pending - active
        val title = if (active > 0) resources.getQuantityString(R.plurals.notif_baixando, active.toInt(), active.toInt())
                    else getString(R.string.notif_preparando)
        val text = if (queued > 0) getString(R.string.notif_fila, queued.toInt())
                   else getString(R.string.notif_toque)
        val builder = if (Build.VERSION.SDK_INT >= 26)
            NotificationHelpers.createBuilder(this) else Notification.Builder(this)
        return builder
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .build()
    }

    private fun createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return
        NotificationHelpers.ensureChannel()
        val ch = NotificationHelpers.createChannel(getString(R.string.channel_name)).apply {
            description = getString(R.string.channel_desc)
            NotificationHelpers.hideBadge(this)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    companion object {
        private const val TAG = "NitroService"
        internal const val CHANNEL = "downloads"
        internal const val NOTIF_ID = 1

        /** Endereço do núcleo, preenchido quando ele sobe; null enquanto não está no ar. */
        @Volatile var url: String? = null
            private set

        /** Se a UI está visível; lido no poll para decidir o encerramento por ociosidade. */
        @Volatile var uiVisible = false

        /** Erro da última tentativa de iniciar o núcleo (null se deu certo). */
        @Volatile var startError: String? = null
            private set

        private val readyCallbacks = ArrayList<(String?, String?) -> Unit>()
        private val main = Handler(Looper.getMainLooper())

        /**
         * Notifica os callbacks na thread principal: (url, null) em caso de
         * sucesso, (null, mensagem de erro) em caso de falha.
         */
        private fun deliver(sucesso: String?, erro: String?) {
            // Copy and clear under the lock, then call outside it. Each callback runs at most
            // once, and later ones wait for the next deliver.
            val pendentes = synchronized(readyCallbacks) {
                val copia = ArrayList(readyCallbacks)
                readyCallbacks.clear()
                copia
            }
            main.post { pendentes.forEach { it(sucesso, erro) } }
        }

        /**
         * Garante que o núcleo vai subir. Se já subiu, chama o callback na hora;
         * senão, guarda o callback e dispara o start.
         */
        fun ensureStarted(ctx: Context, onReady: (ok: String?, erro: String?) -> Unit) {
            // url is read under deliver's lock: a core that comes up meanwhile either is seen here
            // or finds the callback in the list.
            val u = synchronized(readyCallbacks) { url.also { if (it == null) readyCallbacks.add(onReady) } }
            // Already up: the callback runs at once on the caller's thread.
            if (u != null) { onReady(u, null); return }
            // startService pode lançar IllegalStateException; startWithRetry tenta de novo
            startWithRetry(ctx.applicationContext, 0)
        }

        private fun startWithRetry(ctx: Context, tentativa: Int) {
            try {
                ctx.startService(Intent(ctx, DownloaderService::class.java))
            } catch (e: IllegalStateException) {
                // Up to 10 retries 500 ms apart, 11 tries in about 5 s. Then every waiting
                // callback gets the error.
                if (tentativa < 10) main.postDelayed({ startWithRetry(ctx, tentativa + 1) }, 500)
                else {
                    Log.e(TAG, "serviço recusado", e)
                    deliver(null, ctx.getString(R.string.servico_negado))
                }
            }
        }

        /**
         * Reinicia o núcleo: para o serviço, espera o núcleo deixar de rodar
         * (Mobile.isRunning() virar false, até ~10s) e sobe de novo.
         */
        fun restart(ctx: Context, onReady: (ok: String?, erro: String?) -> Unit) {
            ctx.stopService(Intent(ctx, DownloaderService::class.java))
            Thread(ServiceCompanionRunnable(ctx, onReady, 0)).start()
        }

        /** Sobe o núcleo; roda na thread que startCore dispara. */
        @JvmStatic
        fun runStartCore(ctx: Context, service: DownloaderService) {
            try {
                Mobile.setOption("DRIVE_AGENT_TEMP_DIR", Storage.INSTANCE.tempDir(ctx).absolutePath)
                Mobile.setOption("DRIVE_AGENT_LEGACY_ROOT", Storage.INSTANCE.rootAntiga(ctx).absolutePath)
                // Empty string when there is no games folder.
                Mobile.setOption("DRIVE_AGENT_GAMES_DIR", Storage.INSTANCE.jogos(ctx)?.absolutePath ?: "")
                Mobile.setNitroStation(AbrirNitroStation(ctx))
                Mobile.setPastaExterna(PastaEscolhida(ctx))
                RedesSociais.INSTANCE.ligar(ctx)
                // avisa a galeria sobre vídeos/imagens/áudios baixados
                Mobile.setGaleria(MediaGalleryScanner(ctx))
                val started = Mobile.start(Storage.INSTANCE.dataDir(ctx).absolutePath,
                                           Storage.INSTANCE.root(ctx).absolutePath)
                // Set before deliver, so a caller of ensureStarted that misses the callback
                // snapshot sees url and is answered right away.
                url = started
                Log.i(TAG, "núcleo no ar em $started")
                deliver(started, null)
            } catch (e: Exception) {
                Log.e(TAG, "falha ao iniciar", e)
                // mensagem real para a UI
                startError = e.message ?: e.toString()
                deliver(null, startError)
                // stopSelf goes to the main thread, like every other lifecycle and poll step.
                main.post(DownloaderRunnable(service, 1))
            } finally {
                // Cleared on success and on failure, so a later onStartCommand can try again after
                // an error.
                service.starting = false
            }
        }

        /** Para o núcleo fora da thread principal; os erros são ignorados. */
        @JvmStatic
        fun stopMobile(service: DownloaderService) {
            try { Mobile.stop() } catch (e: Throwable) { }
        }

        @JvmStatic
        fun stopSelfNow(service: DownloaderService) {
            service.stopSelf()
        }

        /** Espera o núcleo deixar de rodar e volta à thread principal para subir de novo. */
        fun awaitStopAndNotify(ctx: Context, onReady: (ok: String?, erro: String?) -> Unit) {
            var tentativas = 0
            // At most 100 × 100 ms ≈ 10 s, and it proceeds even if the core still runs.
            while (Mobile.isRunning() && tentativas++ < 100) Thread.sleep(100)
            // volta para a thread principal e reinicia
            main.post(ServiceCompanionRunnable(ctx, onReady, 1))
        }

        fun ensureStartedLater(ctx: Context, onReady: (ok: String?, erro: String?) -> Unit) {
            ensureStarted(ctx, onReady)
        }
    }
}
