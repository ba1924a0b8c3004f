/*
 * Loads the zip with Python's runpy.run_path, starting the embedded interpreter on first use. It
 * then calls the zip's global extrair(link, opcoes) and returns the result as text.
 */
package br.com.syrelor.redes

import android.content.Context
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

/**
 * Roda o extrator em Python que o núcleo entrega como um zip executável:
 * os globais do zip trazem `extrair(link, opcoes)`, e o texto que ela
 * devolve é a resposta. Um erro do Python sobe como exceção para o núcleo.
 */
object Redes {

    fun extrair(ctx: Context, zip: String, link: String, opcoes: String): String {
        if (!Python.isStarted()) Python.start(AndroidPlatform(ctx))
        val globais = Python.getInstance().getModule("runpy").callAttr("run_path", zip)
        return globais.callAttr("get", "extrair").call(link, opcoes).toString()
    }
}
