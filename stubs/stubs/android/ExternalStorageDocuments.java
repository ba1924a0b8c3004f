/*
 * Stand-in for the phone's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks. A document id "primary:ROMs/GBA"
 * is the folder ROMs/GBA of the external storage. Only what PastaEscolhida calls: list a document's
 * children, create a document (DocumentsContract.createDocument) and open one. The example or test
 * that plays Android's part registers it.
 */
package stubs.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public final class ExternalStorageDocuments extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Os filhos do documento da uri (buildChildDocumentsUriUsingTree). */
    @Override
    public Cursor query(Uri uri, String[] projecao, String selecao, String[] args, String ordem) {
        String pai = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projecao);
        File[] filhos = arquivo(pai).listFiles();
        for (File f : filhos == null ? new File[0] : filhos) {
            // Every file gets application/octet-stream, and columns other than id, name and type
            // come back null. The phone's provider fills those columns and guesses the type from
            // the file extension.
            Map<String, String> linha = Map.of(Document.COLUMN_DOCUMENT_ID, pai + "/" + f.getName(),
                Document.COLUMN_DISPLAY_NAME, f.getName(),
                Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            Object[] valores = new Object[projecao.length];
            for (int i = 0; i < projecao.length; i++) valores[i] = linha.get(projecao[i]);
            c.addRow(valores);
        }
        return c;
    }

    @Override
    public Bundle call(String metodo, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(metodo)) return super.call(metodo, arg, extras);
        Uri pai = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String id = DocumentsContract.getDocumentId(pai) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        File f = arquivo(id);
        try {
            boolean criou = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                ? f.mkdirs() : f.createNewFile();
            // A taken name fails here, whereas the phone's provider picks a free name such as "a
            // (1)".
            if (!criou) throw new IOException("já existe: " + id);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle saida = new Bundle();
        saida.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(pai, id));
        return saida;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        return ParcelFileDescriptor.open(arquivo(DocumentsContract.getDocumentId(uri)),
            ParcelFileDescriptor.parseMode(modo));
    }

    private static File arquivo(String documento) {
        return new File(Environment.getExternalStorageDirectory(), documento.substring(documento.indexOf(':') + 1));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues valores, String selecao, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selecao, String[] args) {
        throw new UnsupportedOperationException();
    }
}
