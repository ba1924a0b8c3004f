/*
 * Reads and writes files in the destination chosen for downloads. That destination is either the
 * user-picked document tree returned by Storage.pastaUri or, when Storage.downloadsPublico()
 * holds, a folder under the public Download collection reached through MediaStore. gravar copies a
 * local file to a relative destination and returns the absolute-style path it ended at. abrir
 * accepts such a path, maps it back to a document or MediaStore row and returns a raw file
 * descriptor. Paths are cut into segments by partesDe, and tree folders are resolved one segment
 * at a time with acharFilho, with criar adding missing ones when writing.
 */
package br.com.syrelor.downloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import br.com.syrelor.mobile.PastaExterna;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Grava e abre arquivos na pasta escolhida pelo usuário (árvore SAF) ou,
 * quando vale a Download/ pública, pelo MediaStore.
 */
public final class PastaEscolhida implements PastaExterna {

    /**
     * The application context is kept so that no Activity is held by this object.
     */
    private final Context app;

    public PastaEscolhida(Context ctx) {
        this.app = ctx.getApplicationContext();
    }

    /** Abre o arquivo do caminho e devolve o descritor desvinculado. */
    @Override
    public long abrir(String caminho) throws IOException {
        Storage s = Storage.INSTANCE;
        // The MediaStore branch needs both conditions; for example
        // "<downloads>/<PASTA_APP>/jogos/a.zip" becomes the relative "jogos/a.zip".
        if (s.downloadsPublico() && caminho.startsWith(baseDownloads())) {
            Uri u = acharDownload(tirarPrefixo(caminho, baseDownloads()));
            if (u == null) throw new FileNotFoundException(caminho);
            ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(u, "r");
            if (pfd == null) throw new IOException("não abriu " + caminho);
            // detachFd passes ownership of the descriptor to the caller, who must close the
            // returned number, since the ParcelFileDescriptor no longer will.
            return pfd.detachFd();
        }
        Uri v = s.pastaUri(app);
        if (v == null) throw new IOException(app.getString(R.string.pasta_liberada));
        // Exactly one trailing slash is forced so that a sibling whose name merely starts the
        // same, like ".../ROMs2/a" against ".../ROMs/", fails the prefix check.
        String base = semBarraNoFim(s.pastaCaminho(v)) + "/";
        if (!caminho.startsWith(base)) {
            throw new IOException("o arquivo não está na pasta escolhida");
        }
        List<String> partes = partesDe(tirarPrefixo(caminho, base));
        if (partes.isEmpty()) throw new IOException("caminho vazio");
        String doc = DocumentsContract.getTreeDocumentId(v);
        // Every segment but the last must be a folder; the last is searched as a non-folder, so a
        // folder with the file's name is not returned.
        for (int i = 0; i < partes.size() - 1; i++) {
            doc = acharFilho(v, doc, partes.get(i), true);
            if (doc == null) throw new FileNotFoundException(caminho);
        }
        String id = acharFilho(v, doc, partes.get(partes.size() - 1), false);
        if (id == null) throw new FileNotFoundException(caminho);
        Uri alvo = DocumentsContract.buildDocumentUriUsingTree(v, id);
        ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(alvo, "r");
        if (pfd == null) throw new IOException("não abriu " + caminho);
        return pfd.detachFd();
    }

    /** Copia o arquivo local pro destino e devolve o caminho onde ficou. */
    @Override
    public String gravar(String origem, String dirFinal) throws IOException {
        // This is a case-insensitive match of the first five characters. Destinations under
        // "ROMs/" always go to the picked tree, even when public Downloads is active, and report
        // pasta_jogos_falta when no tree is set.
        boolean comPrefixo = dirFinal.regionMatches(true, 0, "ROMs/", 0, 5);
        if (!comPrefixo && Storage.INSTANCE.downloadsPublico()) {
            return gravarDownloads(origem, dirFinal);
        }
        Storage s = Storage.INSTANCE;
        Uri pasta = s.pastaUri(app);
        if (pasta == null) {
            throw new IOException(
                app.getString(comPrefixo
                    ? R.string.pasta_jogos_falta : R.string.pasta_liberada));
        }
        String doc = DocumentsContract.getTreeDocumentId(pasta);
        // relNaPasta may drop a leading "ROMs/" when the picked folder is itself named ROMs.
        List<String> partes = partesDe(relNaPasta(pasta, dirFinal));
        if (partes.isEmpty()) throw new IOException("caminho vazio");
        for (int i = 0; i < partes.size() - 1; i++) {
            String filho = acharFilho(pasta, doc, partes.get(i), true);
            // Missing intermediate folders are created, so after the loop doc is always the file's
            // parent.
            doc = filho != null ? filho
                : criar(pasta, doc, DocumentsContract.Document.MIME_TYPE_DIR, partes.get(i));
        }
        String nome = partes.get(partes.size() - 1);
        String achado = acharFilho(pasta, doc, nome, false);
        Uri alvo = DocumentsContract.buildDocumentUriUsingTree(pasta,
            achado != null ? achado : criar(pasta, doc, "application/octet-stream", nome));
        // Mode "wt" truncates, so overwriting a longer existing file leaves no old tail.
        try (OutputStream out = app.getContentResolver().openOutputStream(alvo, "wt")) {
            if (out == null) {
                throw new IOException(app.getString(R.string.pasta_nao_abriu, nome));
            }
            try (InputStream in = new FileInputStream(new File(origem))) {
                copiar(in, out);
            }
        }
        // The returned path joins the tree's path with every segment, the form abrir later
        // expects.
        return s.pastaCaminho(pasta) + "/" + join(partes, "/");
    }

    /* Downloads público do celular: lido e gravado por MediaStore, dentro de
       Download/Nitro Downloader. */

    /** Nossa base na Download/, no formato que Storage.pastaCaminho devolve. */
    private String baseDownloads() {
        return new File(Storage.INSTANCE.downloads(), Storage.PASTA_APP)
            .getAbsolutePath() + "/";
    }

    /** Grava via MediaStore; se o arquivo já existe, sobrescreve. */
    private String gravarDownloads(String origem, String dirFinal) throws IOException {
        List<String> partes = partesDe(dirFinal);
        if (partes.isEmpty()) throw new IOException("caminho vazio");
        String nome = partes.get(partes.size() - 1);
        // For segments ["jogos","a.zip"] this gives "Download/<PASTA_APP>/jogos/", the same string
        // acharDownload queries with.
        String sub = pastaRelativa(partes);
        ContentResolver cr = app.getContentResolver();
        // An existing row is reused so the file is overwritten instead of inserted a second time.
        Uri uri = acharDownload(join(partes, "/"));
        if (uri == null) {
            int ponto = nome.lastIndexOf('.');
            // "a.ZIP" gives "zip"; a name with no dot gives "", which maps to no type and falls
            // back to application/octet-stream.
            String ext = (ponto < 0 ? "" : nome.substring(ponto + 1)).toLowerCase(Locale.ROOT);
            String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext);
            if (mime == null) mime = "application/octet-stream";
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nome);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, sub);
            // The row stays pending while bytes are written and is cleared only after the copy
            // succeeds.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = cr.insert(CompatHelpers.downloadsUri(), cv);
            if (uri == null) {
                throw new IOException(app.getString(R.string.pasta_nao_criou, nome));
            }
        }
        try {
            try (OutputStream out = cr.openOutputStream(uri, "wt")) {
                if (out == null) {
                    throw new IOException(app.getString(R.string.pasta_nao_abriu, nome));
                }
                try (InputStream in = new FileInputStream(new File(origem))) {
                    copiar(in, out);
                }
            }
        } catch (Exception e) {
            // meio gravado a gente não deixa pra trás
            try { cr.delete(uri, null, null); } catch (Throwable ig) {}
            // The try body only throws IOException or unchecked exceptions, so rethrowing e still
            // fits the throws clause.
            throw e;
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(uri, cv, null, null);
        // The provider may store a display name other than the requested one, so the stored name
        // is read back, keeping nome if none is returned.
        String real = nome;
        try (Cursor c = cr.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String lido = c.getString(0);
                if (lido != null) real = lido;
            }
        }
        // The "Download/" start of sub is cut and the rest is put under Storage.downloads();
        // "Download/<PASTA_APP>/jogos/" plus "a.zip" gives "<downloads>/<PASTA_APP>/jogos/a.zip".
        return new File(Storage.INSTANCE.downloads(),
            tirarPrefixo(sub, Environment.DIRECTORY_DOWNLOADS + "/") + real)
            .getAbsolutePath();
    }

    /** Acha na Download/ pelo relativePath+nome. */
    private Uri acharDownload(String rel) {
        List<String> partes = partesDe(rel);
        if (partes.isEmpty()) return null;
        Uri dl = CompatHelpers.downloadsUri();
        // Both RELATIVE_PATH and DISPLAY_NAME must match exactly, and only the first row is used.
        try (Cursor c = app.getContentResolver().query(dl, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{pastaRelativa(partes), partes.get(partes.size() - 1)}, null)) {
            return c != null && c.moveToFirst()
                ? ContentUris.withAppendedId(dl, c.getLong(0)) : null;
        }
    }

    /** Abaixo da nossa pasta → relativePath na Download/ pública. */
    private String pastaRelativa(List<String> partes) {
        List<String> dir = new ArrayList<>(Arrays.asList(
            Environment.DIRECTORY_DOWNLOADS, Storage.PASTA_APP));
        // Every segment but the last, which is the file name, is appended to the folder part.
        dir.addAll(partes.subList(0, partes.size() - 1));
        return join(dir, "/") + "/";
    }

    /** Nome da pasta de destino a mostrar; "" com acesso a todos os arquivos ou sem pasta. */
    @Override
    public String nome() {
        Storage s = Storage.INSTANCE;
        // With access to all files no folder name is shown, even if a tree was picked.
        if (s.hasAllFiles(app)) return "";
        Uri v = s.pastaUri(app);
        if (v != null) return s.pastaCaminho(v);
        return s.downloadsPublico() ? semBarraNoFim(baseDownloads()) : "";
    }

    /**
     * Caminho relativo dentro da pasta escolhida: conforme o nome dela, o
     * começo do caminho recebido é cortado.
     */
    private String relNaPasta(Uri v, String rel) {
        String pasta = semBarraNoFim(Storage.INSTANCE.pastaCaminho(v));
        int barra = pasta.lastIndexOf('/');
        // A path with no slash is taken whole as the last folder name.
        String ultima = barra < 0 ? pasta : pasta.substring(barra + 1);
        // With picked folder ".../Jogos/roms" and rel "ROMs/snes/a.sfc", this returns
        // "snes/a.sfc", so files land inside the picked folder rather than in a ROMs folder inside
        // it.
        if (ultima.equalsIgnoreCase("ROMs") && rel.regionMatches(true, 0, "ROMs/", 0, 5)) {
            return rel.substring(5);
        }
        return rel;
    }

    /**
     * Creates a document of the given type under parentDoc and returns its id, throwing when the
     * provider returns null.
     */
    private String criar(Uri v, String parentDoc, String mime, String nome) throws IOException {
        Uri pai = DocumentsContract.buildDocumentUriUsingTree(v, parentDoc);
        Uri novo = DocumentsContract.createDocument(app.getContentResolver(), pai, mime, nome);
        if (novo == null) throw new IOException(app.getString(R.string.pasta_nao_criou, nome));
        return DocumentsContract.getDocumentId(novo);
    }

    /**
     * Procura um filho pelo nome entre os documentos da pasta: o nome exato
     * vence, senão vale o primeiro que bate sem diferenciar maiúsculas.
     */
    private String acharFilho(Uri v, String parentDoc, String nome, boolean dir) {
        // Only direct children of parentDoc are listed, and null is returned when nothing matches.
        Uri filhos = DocumentsContract.buildChildDocumentsUriUsingTree(v, parentDoc);
        String[] cols = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        };
        String achado = null;
        try (Cursor c = app.getContentResolver().query(filhos, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String n = c.getString(1);
                if (n == null) continue;
                boolean ehDir = DocumentsContract.Document.MIME_TYPE_DIR
                    .equals(c.getString(2));
                // Folders and files are kept apart, so a folder never satisfies a file lookup and
                // the reverse.
                if (ehDir != dir) continue;
                if (n.equals(nome)) return c.getString(0);
                // Looking for "Snes" among "SNES" and "snes" returns "Snes" if it exists;
                // otherwise it returns "SNES", the first case-insensitive match in cursor order.
                if (achado == null && n.equalsIgnoreCase(nome)) achado = c.getString(0);
            }
        }
        return achado;
    }

    private static List<String> partesDe(String caminho) {
        List<String> out = new ArrayList<>();
        for (String p : partir(caminho, new char[]{'/', '\\'})) {
            // Both '/' and '\\' split the path, and ".." is dropped rather than resolved:
            // "a\\./b/../c" gives ["a","b","c"].
            if (!p.isEmpty() && !p.equals(".") && !p.equals("..")) out.add(p);
        }
        return out;
    }

    /** Quebra o texto em cada um dos separadores dados. */
    private static List<String> partir(String texto, char... separadores) {
        List<String> partes = new ArrayList<>();
        int inicio = 0;
        // Each separator closes a piece, so doubled, leading or trailing separators produce empty
        // pieces that partesDe discards.
        for (int i = 0; i < texto.length(); i++) {
            for (char sep : separadores) {
                if (texto.charAt(i) == sep) {
                    partes.add(texto.substring(inicio, i));
                    inicio = i + 1;
                    break;
                }
            }
        }
        // The text after the last separator is always added, so "" yields one empty piece.
        partes.add(texto.substring(inicio));
        return partes;
    }

    private static String semBarraNoFim(String texto) {
        int fim = texto.length();
        while (fim > 0 && texto.charAt(fim - 1) == '/') fim--;
        return texto.substring(0, fim);
    }

    private static String tirarPrefixo(String texto, String prefixo) {
        // The text is returned unchanged when the prefix is absent.
        return texto.startsWith(prefixo) ? texto.substring(prefixo.length()) : texto;
    }

    /** Copia tudo de in pra out com um buffer de 1 MiB. */
    private static void copiar(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024 * 1024];
        int n;
        // Only -1 ends the loop; a read of 0 bytes simply continues.
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Separators go only between items, so an empty list gives "" and no separator is added at the
     * end.
     */
    private static String join(List<String> partes, String barra) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < partes.size(); i++) {
            if (i > 0) sb.append(barra);
            sb.append(partes.get(i));
        }
        return sb.toString();
    }
}
