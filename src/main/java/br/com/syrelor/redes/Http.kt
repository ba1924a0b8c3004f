package br.com.syrelor.redes

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pedido HTTP simples: método, URL, cabeçalhos e um corpo opcional vão para
 * [HttpURLConnection]; o resultado volta com o código de status, a mensagem,
 * todos os cabeçalhos achatados em pares "nome" / "valor" e o corpo.
 */
object Http {

    /**
     * @param cabecalhos pares achatados (nome, valor, ...).
     * @param timeout usado em conectar e em ler.
     * @return o status, a mensagem, os cabeçalhos achatados (nome, valor, ...)
     *         e o corpo da resposta.
     */
    @JvmStatic
    fun pedir(
        metodo: String,
        url: String,
        cabecalhos: Array<String>,
        corpo: ByteArray?,
        timeout: Int
    ): Resposta {
        val conexao = URL(url).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status comes back to the caller with its
            // Location header instead of being chased.
            conexao.instanceFollowRedirects = false
            conexao.connectTimeout = timeout
            conexao.readTimeout = timeout
            conexao.requestMethod = metodo
            conexao.useCaches = false

            var i = 0
            // A trailing name without a value is skipped; an empty array adds no headers.
            while (i + 1 < cabecalhos.size) {
                conexao.addRequestProperty(cabecalhos[i], cabecalhos[i + 1])
                i += 2
            }

            if (corpo != null) {
                conexao.doOutput = true
                // Content-Length is fixed to the body size and the body is streamed rather than
                // buffered; an empty array still sends a zero-length body.
                conexao.setFixedLengthStreamingMode(corpo.size)
                conexao.outputStream.use { it.write(corpo) }
            }

            // The request is sent here, and this call blocks until the status line arrives or the
            // timeout expires.
            val status = conexao.responseCode

            // Em 4xx/5xx o corpo da resposta vem no fluxo de erro.
            val fluxo = if (status >= 400) conexao.errorStream else conexao.inputStream
            // The error stream can be null when the server sends no body, so the result is then an
            // empty array.
            val bytes = if (fluxo == null) {
                ByteArray(0)
            } else {
                val saida = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, fluxo.available()))
                fluxo.use { it.copyTo(saida, DEFAULT_BUFFER_SIZE) }
                saida.toByteArray()
            }

            val lista = ArrayList<String>()
            for ((nome, vals) in conexao.headerFields) {
                // A linha de status chega com chave nula e não é cabeçalho.
                if (nome != null) for (valor in vals) {
                    lista.add(nome)
                    lista.add(valor)
                }
            }

            return Resposta(status, conexao.responseMessage ?: "", lista.toTypedArray(), bytes)
        } finally {
            // Runs even when the request throws.
            conexao.disconnect()
        }
    }

    class Resposta(
        @JvmField val status: Int,
        @JvmField val motivo: String,
        @JvmField val cabecalhos: Array<String>,
        @JvmField val corpo: ByteArray
    )
}
