package br.com.syrelor.downloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.syrelor.mobile.NitroStation;

import java.util.Arrays;
import java.util.List;

/**
 * Abre o Nitro-Station instalado no aparelho, pelo primeiro pacote da lista
 * que tiver uma activity de abertura.
 */
public final class AbrirNitroStation implements NitroStation {

    public static final Companion Companion = new Companion();

    private static final List<String> PACOTES =
        Arrays.asList("com.nitrostation.app", "com.nitrostation.app.site");

    private final Context app;

    public AbrirNitroStation(Context ctx) {
        this.app = ctx.getApplicationContext();
    }

    /** Abre o primeiro instalado; false se nenhum foi achado ou se não abriu. */
    @Override
    public boolean abrir() {
        Intent i = abertura();
        if (i == null) return false;
        try {
            app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            Log.w("NitroDownloader", "não abriu o Nitro-Station", e);
            return false;
        }
    }

    /** Tem alguém pra abrir do outro lado? Olha a mesma lista da abertura. */
    @Override
    public boolean instalado() {
        return abertura() != null;
    }

    private Intent abertura() {
        for (String pacote : PACOTES) {
            Intent i = app.getPackageManager().getLaunchIntentForPackage(pacote);
            if (i != null) return i;
        }
        return null;
    }

    public static final class Companion {
        private Companion() {}

        public List<String> getPACOTES() {
            return PACOTES;
        }
    }
}
