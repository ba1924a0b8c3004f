/*
 * Stand-in for Chaquopy's Python runtime (com.chaquo.python): only its Java API is served, and its
 * interpreter is native Android code that can't load on a JVM. Same class names, only the members
 * that br.com.syrelor.redes.Redes calls; the Python itself runs on this machine's python3 (see
 * PyObject).
 */
package com.chaquo.python;

public final class Python {

    private static Python instancia;

    /** Where the interpreter runs; see android.AndroidPlatform. */
    public abstract static class Platform {
    }

    private Python() {}

    public static synchronized boolean isStarted() {
        return instancia != null;
    }

    public static synchronized void start(Platform plataforma) {
        if (instancia != null) throw new IllegalStateException("Python já foi iniciado");
        instancia = new Python();
    }

    public static synchronized Python getInstance() {
        if (instancia == null) throw new IllegalStateException("Python não foi iniciado");
        return instancia;
    }

    /**
     * Unlike Chaquopy, no import happens here, so a missing module fails only when toString runs.
     */
    public PyObject getModule(String nome) {
        return new PyObject(nome, new java.util.ArrayList<>());
    }
}
