// Stand-in for the phone's document storage behind the system file pickers, which Robolectric
// lacks: a documents provider over one folder, each file a document whose id is its name. It answers
// the document queries (name, size, type), opens, and deletes that the plugins make.
package uk.org.mimeren.mylifemysay.preview;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

public final class FolderDocumentsProvider extends DocumentsProvider {
  static final String AUTHORITY = "com.android.externalstorage.documents";
  private File folder;

  /** Registers the provider over the folder, as the phone's storage is there before the app starts. */
  static FolderDocumentsProvider register(File folder) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    FolderDocumentsProvider provider =
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
    provider.folder = folder;
    folder.mkdirs();
    return provider;
  }

  /** The document that the open picker answers when the person chooses this name. */
  Uri existing(String name) throws FileNotFoundException {
    if (!file(name).isFile()) throw new FileNotFoundException(name);
    return DocumentsContract.buildDocumentUri(AUTHORITY, name);
  }

  /** The document that the save picker answers: the system makes it empty unless it is there. */
  Uri create(String name) throws IOException {
    File file = file(name);
    if (!file.isFile() && !file.createNewFile()) throw new IOException("Could not create " + name);
    return DocumentsContract.buildDocumentUri(AUTHORITY, name);
  }

  private File file(String documentId) throws FileNotFoundException {
    if (documentId.isEmpty() || documentId.contains("/")) throw new FileNotFoundException(documentId);
    return new File(folder, documentId);
  }

  @Override public boolean onCreate() {
    return true;
  }

  /** Robolectric's resolver asks in this older form; the phone's resolver uses the Bundle form. */
  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder, CancellationSignal signal) {
    return query(uri, projection, (Bundle) null, signal);
  }

  @Override public Cursor queryDocument(String documentId, String[] projection)
      throws FileNotFoundException {
    File file = file(documentId);
    if (!file.isFile()) throw new FileNotFoundException(documentId);
    String[] columns = projection != null ? projection : new String[] {
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
        Document.COLUMN_MIME_TYPE};
    MatrixCursor cursor = new MatrixCursor(columns);
    MatrixCursor.RowBuilder row = cursor.newRow();
    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
    row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
    row.add(Document.COLUMN_SIZE, file.length());
    row.add(Document.COLUMN_MIME_TYPE, type(file.getName()));
    return cursor;
  }

  private static String type(String name) {
    String guessed = URLConnection.guessContentTypeFromName(name);
    return guessed != null ? guessed : "application/octet-stream";
  }

  @Override public ParcelFileDescriptor openDocument(String documentId, String mode,
      CancellationSignal signal) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public void deleteDocument(String documentId) throws FileNotFoundException {
    if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
  }

  @Override public Cursor queryRoots(String[] projection) {
    throw new UnsupportedOperationException("The plugins do not browse roots.");
  }

  @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
      String sortOrder) {
    throw new UnsupportedOperationException("The plugins do not browse folders.");
  }
}
