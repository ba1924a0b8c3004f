/*
 * Chooses where the app reads and writes files, based on whether broad storage access is granted:
 * all-files access from API 30, WRITE_EXTERNAL_STORAGE below that. With that access, the roots sit
 * in shared storage (the app folder under Download, ROMs and a hidden temp folder). Without it,
 * they fall back to the app's external files directory or its internal files. It also remembers
 * one user-picked document tree URI in the "storage" preferences, releasing the previous grant
 * when a different folder is picked, and turns such URIs into readable paths.
 */
package br.com.syrelor.downloader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class Storage {

    public static final Storage INSTANCE = new Storage();

    public static final String PASTA_APP = "Nitro Downloader";

    private static final String PREFS = "storage";

    private static final String KEY_PASTA = "pasta_uri";

    private Storage() {
    }

    public final boolean canAskAllFiles() {
        return true;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so internal files are
     * used then.
     */
    private final File pastaDoApp(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        if (ext == null) {
            return ctx.getFilesDir();
        }
        return ext;
    }

    public final File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The returned directory is not created here; callers must create it before writing.
     */
    public final File root(Context ctx) {
        if (hasAllFiles(ctx)) {
            return new File(downloads(), PASTA_APP);
        }
        return pastaDoApp(ctx);
    }

    /**
     * With broad access this is the whole external storage root rather than the app folder;
     * otherwise it uses the same app-private fallback as root.
     */
    public final File rootAntiga(Context ctx) {
        if (hasAllFiles(ctx)) {
            return Environment.getExternalStorageDirectory();
        }
        return pastaDoApp(ctx);
    }

    public final File tempDir(Context ctx) {
        File d;
        if (hasAllFiles(ctx)) {
            d = new File(Environment.getExternalStorageDirectory(), ".nitro-downloader/tmp");
        } else {
            File ext = ctx.getExternalFilesDir(null);
            d = new File((ext != null ? ext : ctx.getFilesDir()), ".tmp");
        }
        // The mkdirs result is ignored because the directory may already exist. The empty .nomedia
        // file keeps media scanners from indexing temp files, and a failure to create it is
        // ignored.
        d.mkdirs();
        File nm = new File(d, ".nomedia");
        if (!nm.exists()) {
            try {
                nm.createNewFile();
            } catch (Throwable ignored) {
            }
        }
        return d;
    }

    public final File dataDir(Context ctx) {
        return ctx.getFilesDir();
    }

    public final boolean downloadsPublico() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * Returns null without broad access, so callers must handle the missing ROMs path.
     */
    public final File jogos(Context ctx) {
        if (hasAllFiles(ctx)) {
            return new File(Environment.getExternalStorageDirectory(), "ROMs");
        }
        return null;
    }

    /**
     * From API 30 this checks the all-files-access grant; below 30, whether WRITE_EXTERNAL_STORAGE
     * is granted.
     */
    public final boolean hasAllFiles(Context ctx) {
        return Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager() : ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The saved URI is returned only while a persisted write grant for exactly that URI still
     * exists; a revoked or read-only grant yields null even though the string stays stored.
     */
    public final Uri pastaUri(Context ctx) {
        String saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PASTA, null);
        if (saved == null) {
            return null;
        }
        Uri uri = Uri.parse(saved);
        List<UriPermission> perms = ctx.getContentResolver().getPersistedUriPermissions();
        if (!perms.isEmpty()) {
            for (UriPermission p : perms) {
                if (Objects.equals(p.getUri(), uri) && p.isWritePermission()) {
                    return uri;
                }
            }
        }
        return null;
    }

    public final boolean devePerguntarPasta(Context ctx) {
        if (hasAllFiles(ctx) || this.canAskAllFiles() || pastaUri(ctx) != null) {
            return false;
        }
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p.getBoolean("pasta_perguntada", false)) {
            return false;
        }
        // The flag is written before returning true, so later calls return false even if the user
        // never picks a folder.
        p.edit().putBoolean("pasta_perguntada", true).apply();
        return true;
    }

    /**
     * The starting picker location is the ROMs folder on the primary external volume, built as a
     * documents-provider document URI.
     */
    public final Uri pastaInicial() {
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:ROMs");
    }

    public final void setPasta(Context ctx, Uri uri) {
        // The grant is taken before anything is saved, so if takePersistableUriPermission throws,
        // the stored folder stays unchanged.
        ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String oldStr = p.getString(KEY_PASTA, null);
        if (oldStr != null) {
            Uri old = Uri.parse(oldStr);
            if (old != null) {
                // The old grant is released only when the URI differs, because re-picking the same
                // folder would otherwise drop the grant just taken; release failures are ignored.
                if (!old.equals(uri)) {
                    try {
                        ctx.getContentResolver().releasePersistableUriPermission(old, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        p.edit().putString(KEY_PASTA, uri.toString()).apply();
    }

    /**
     * Converte o URI de árvore escolhido num caminho legível.
     */
    public final String pastaCaminho(Uri uri) {
        String tree;
        try {
            // getTreeDocumentId throws for URIs that are not tree URIs, and that case falls back
            // to the raw URI string.
            tree = DocumentsContract.getTreeDocumentId(uri);
        } catch (Throwable th) {
            tree = null;
        }
        if (tree == null) {
            return uri.toString();
        }
        // Tree IDs from other providers are returned as they are, without a path mapping.
        if (!Objects.equals(uri.getAuthority(), "com.android.externalstorage.documents")) {
            return tree;
        }
        // Only the first colon splits: "primary:ROMs/psx" gives /storage/emulated/0/ROMs/psx, and
        // "1234-ABCD:" gives /storage/1234-ABCD. An ID with no colon leaves rel empty.
        List<String> parts = StringsKt.split(tree, new String[]{":"}, false, 2);
        String vol = parts.get(0);
        String rel = (1 < parts.size() ? parts.get(1) : "");
        String base = ((vol != null && vol.equalsIgnoreCase("primary")) ? "/storage/emulated/0" : "/storage/" + vol);
        return (rel.length() == 0 ? base : base + "/" + rel);
    }
}
