/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks: only
 * the Downloads collection, with what PastaEscolhida calls (insert, query by relative path and name
 * or by id, update, delete, open a row's file). Rows live in memory; a row's file is
 * <external storage>/<relative_path><_display_name>. The example or test that plays Android's part
 * registers it.
 */
package stubs.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaStoreDownloads extends ContentProvider {

    private final Map<Long, ContentValues> linhas = new LinkedHashMap<>();
    private long ultimoId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues valores) {
        // The same path and name can be inserted twice here, whereas MediaStore renames the second
        // one.
        ContentValues linha = new ContentValues(valores);
        linha.put(MediaStore.MediaColumns._ID, ++ultimoId);
        linhas.put(ultimoId, linha);
        return ContentUris.withAppendedId(uri, ultimoId);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projecao, String selecao, String[] args, String ordem) {
        MatrixCursor c = new MatrixCursor(projecao);
        for (ContentValues linha : escolhidas(uri, selecao, args)) {
            Object[] valores = new Object[projecao.length];
            for (int i = 0; i < projecao.length; i++) valores[i] = linha.get(projecao[i]);
            c.addRow(valores);
        }
        return c;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues valores, String selecao, String[] args) {
        List<ContentValues> achadas = escolhidas(uri, selecao, args);
        // Only the row changes, so a new RELATIVE_PATH or DISPLAY_NAME leaves the file in place.
        // MediaStore would move the file.
        for (ContentValues linha : achadas) linha.putAll(valores);
        return achadas.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selecao, String[] args) {
        List<ContentValues> achadas = escolhidas(uri, selecao, args);
        for (ContentValues linha : achadas) {
            arquivo(linha).delete();
            linhas.remove(linha.getAsLong(MediaStore.MediaColumns._ID));
        }
        return achadas.size();
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        List<ContentValues> achadas = escolhidas(uri, null, null);
        if (achadas.isEmpty()) throw new FileNotFoundException(uri.toString());
        File f = arquivo(achadas.get(0));
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(modo));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static File arquivo(ContentValues linha) {
        // RELATIVE_PATH is joined as given, so it needs its trailing slash, which MediaStore adds
        // when it is missing.
        return new File(Environment.getExternalStorageDirectory(),
            linha.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + linha.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    /** As linhas do id da uri, ou as que batem com uma seleção "coluna=? AND coluna=?". */
    private List<ContentValues> escolhidas(Uri uri, String selecao, String[] args) {
        // Only selections of the form "a=? AND b=?" work, whereas MediaStore takes full SQL.
        String[] colunas = selecao == null ? new String[0] : selecao.split(" AND ");
        List<ContentValues> achadas = new ArrayList<>();
        for (ContentValues linha : linhas.values()) {
            boolean bate = !uri.getLastPathSegment().matches("\\d+")
                || uri.getLastPathSegment().equals(linha.getAsString(MediaStore.MediaColumns._ID));
            for (int i = 0; i < colunas.length; i++) {
                bate &= args[i].equals(linha.getAsString(colunas[i].replace("=?", "").trim()));
            }
            if (bate) achadas.add(linha);
        }
        return achadas;
    }
}
