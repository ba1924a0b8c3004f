package br.com.syrelor.downloader

/**
 * Servidor com nome e URL.
 */
data class Server(val name: String, val url: String)
