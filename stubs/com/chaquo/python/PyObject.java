/*
 * Stand-in for Chaquopy's PyObject (com.chaquo.python); see Python. Here a PyObject is the way to
 * reach the object: a module and the calls made from it. toString() runs those calls in python3,
 * handing them over as JSON data on stdin, and gives str() of the result; a Python error becomes a
 * RuntimeException with Python's message.
 */
package com.chaquo.python;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PyObject {

    private static final String EXECUTOR = String.join("\n",
        "import importlib, json, sys",
        "r = json.load(sys.stdin)",
        "o = importlib.import_module(r['modulo'])",
        "for nome, args in r['passos']:",
        "    o = (getattr(o, nome) if nome else o)(*args)",
        "sys.stdout.write(str(o))");

    private final String modulo;
    private final List<JSONArray> passos;

    PyObject(String modulo, List<JSONArray> passos) {
        this.modulo = modulo;
        this.passos = passos;
    }

    /**
     * Unlike Chaquopy, which calls the attribute at once, this stub only records the step. Nothing
     * runs until toString.
     */
    public PyObject callAttr(String nome, Object... args) {
        List<JSONArray> mais = new ArrayList<>(passos);
        mais.add(new JSONArray().put(nome).put(new JSONArray(Arrays.asList(args))));
        return new PyObject(modulo, mais);
    }

    public PyObject call(Object... args) {
        return callAttr("", args);
    }

    /**
     * Each call starts a new python3 process that imports the module again and replays every step,
     * so side effects repeat.
     */
    @Override
    public String toString() {
        try {
            Process p = new ProcessBuilder("python3", "-c", EXECUTOR).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(new JSONObject().put("modulo", modulo).put("passos", new JSONArray(passos))
                    .toString().getBytes(StandardCharsets.UTF_8));
            }
            String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String erro = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) throw new RuntimeException(erro.substring(erro.lastIndexOf('\n') + 1));
            return saida;
        } catch (IOException | InterruptedException | JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
