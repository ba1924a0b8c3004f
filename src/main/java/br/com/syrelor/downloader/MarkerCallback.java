/*
 * Empty final class implementing common.Marker; it adds no members of its own.
 */
package br.com.syrelor.downloader;

public final class MarkerCallback implements common.Marker {
}
