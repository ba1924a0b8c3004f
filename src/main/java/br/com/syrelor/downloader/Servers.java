/*
 * Keeps the user's server list as a JSON array string under "servers" in the private "nitro"
 * preferences, next to a last-used URL and an asked-storage flag. Each read parses the array again
 * through list(); add and remove copy that list, change it and write it back through save(), which
 * stores it asynchronously with apply(). URLs are compared only after Companion.normalize has
 * reduced them to scheme, host, optional port and a trailing slash.
 */
package br.com.syrelor.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Servidores do usuário, persistidos em SharedPreferences como JSON.
 */
public final class Servers {

    public static final Companion Companion = new Companion();

    private final Context ctx;

    private final SharedPreferences prefs;

    public Servers(Context ctx) {
        this.ctx = ctx;
        this.prefs = ctx.getSharedPreferences("nitro", Context.MODE_PRIVATE);

    }

    public List<Server> list() {
        String raw = prefs.getString("servers", "[]");
        // Any parse failure, missing field or bad element discards the whole list and yields an
        // immutable empty list rather than a partial one.
        try {
            JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            List<Server> out = new ArrayList<Server>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String name = o.getString("name");
                String url = o.getString("url");
                out.add(new Server(name, url));
            }
            return out;
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Null se adicionado; senão a mensagem com o motivo.
     */
    public String add(String name, String rawUrl) {
        // Validation comes first, so an unusable URL returns the invalid-URL message without
        // touching storage.
        String url = Servers.Companion.normalize(rawUrl);
        if (url == null) {
            return ctx.getString(R.string.srv_invalido);
        }
        String label = StringsKt.trim(name).toString();
        // A blank name falls back to the host: "  " with "example.org:8080" gives the label
        // "example.org". The whole URL is used only when no host is found.
        if (label.length() == 0) {
            String h = Uri.parse(url).getHost();
            label = (h != null ? h : url);
        }
        // Only the normalized URL is checked for duplicates, so two entries may share a name.
        for (Server s : list()) {
            if (Objects.equals(s.getUrl(), url)) {
                return ctx.getString(R.string.srv_repetido);
            }
        }
        List<Server> next = new ArrayList<Server>(list());
        next.add(new Server(label, url));
        save(next);
        return null;
    }

    public void remove(int index) {
        List<Server> cur = new ArrayList<Server>(list());
        // An out-of-range index returns without changing anything.
        if (index < 0 || index >= cur.size()) {
            return;
        }
        Server removed = cur.get(index);
        // If the removed server is the last-used one, the last-used value is cleared so it does
        // not keep pointing at the deleted entry.
        if (Objects.equals(getLast(), removed.getUrl())) {
            setLast(null);
        }
        cur.remove(index);
        save(cur);
    }

    private void save(List<Server> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Server s : list) {
                JSONObject o = new JSONObject();
                o.put("name", s.getName());
                o.put("url", s.getUrl());
                arr.put(o);
            }
            prefs.edit().putString("servers", arr.toString()).apply();
        } catch (Throwable thrown) {
            // Failures while building the JSON are rethrown unchanged, checked ones included.
            throw rethrow(thrown);
        }
    }

    public String getLast() {
        return prefs.getString("last", null);
    }

    public void setLast(String url) {
        // Storing null is treated by SharedPreferences as removing the key, so getLast then
        // returns null.
        prefs.edit().putString("last", url).apply();
    }

    public boolean getAskedStorage() {
        return prefs.getBoolean("asked_storage", false);
    }

    public void setAskedStorage(boolean v) {
        prefs.edit().putBoolean("asked_storage", v).apply();
    }

    // Relança a exceção original sem precisar declará-la.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape without being declared; the return
        // type exists only so callers can write throw rethrow(...).
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {
        }

        public final String normalize(String raw) {
            String t = StringsKt.trim(raw).toString();
            if (t.length() == 0) {
                return null;
            }
            String withScheme = (StringsKt.startsWith(t, "http://", true) || StringsKt.startsWith(t, "https://", true) ? t : "http://" + t);
            Uri uri = Uri.parse(withScheme);
            String host = uri.getHost();
            if (host == null) {
                return null;
            }
            // The host is accepted at its first non-whitespace character; an empty host or one
            // made only of spaces returns null.
            for (int i = 0; i < host.length(); i++) {
                char c = host.charAt(i);
                if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                    // getPort returns -1 when no port is given, so only an explicit positive port
                    // is kept.
                    String port = uri.getPort() > 0 ? ":" + uri.getPort() : "";
                    return uri.getScheme() + "://" + host + port + "/";
                }
            }
            return null;
        }
    }
}
