package br.com.syrelor.downloader

import android.content.Context
import android.media.MediaScannerConnection
import android.webkit.MimeTypeMap
import br.com.syrelor.mobile.Galeria

/**
 * Avisa a galeria do Android sobre cada arquivo de vídeo, imagem ou áudio
 * que o núcleo acabou de baixar.
 */
class MediaGalleryScanner(private val ctx: Context) : Galeria {

    override fun avisar(caminho: String) {
        // A name without a dot gives "" and no MIME type, so it is skipped. "x.MP4" becomes "mp4".
        val ext = caminho.substringAfterLast('.', "").lowercase()
        // só mídia interessa à galeria
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        if (mime == null ||
            !(mime.startsWith("video/") || mime.startsWith("image/") || mime.startsWith("audio/"))) 
            return
        // No completion callback is wanted.
        MediaScannerConnection.scanFile(
            ctx,
            arrayOf(caminho),
            arrayOf(mime),
            null
        )
    }
}
