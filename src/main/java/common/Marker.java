package common;

/**
 * Interface de marcação, sem membros.
 */
public interface Marker {
}
