package br.com.syrelor.downloader;

import android.content.Context;

import br.com.syrelor.mobile.ExtratorPython;
import br.com.syrelor.mobile.Mobile;
import br.com.syrelor.redes.Redes;

/**
 * Registra no lado nativo o extrator que repassa as chamadas ao módulo Redes.
 */
public final class RedesSociais {
    public static final RedesSociais INSTANCE = new RedesSociais();
    private RedesSociais() {}

    /** Guarda o contexto da aplicação, nunca o recebido. */
    public void ligar(Context ctx) {
        final Context app = ctx.getApplicationContext();
        Mobile.setExtratorPython(new ExtratorPython() {
            @Override
            public String extrair(String zip, String link, String opcoes) {
                return Redes.INSTANCE.extrair(app, zip, link, opcoes);
            }
        });
    }
}
