/*
 * Lets another app read a regular file stored under this app's files or cache directory through a
 * content Uri, such as an APK handed to the installer. uriFor puts the file's canonical path under
 * the authority made of the package name plus .apk, and fileOf maps a Uri back, accepting it only
 * inside those two directories. openFile and query both resolve through fileOf, and the write
 * operations refuse.
 */
package net.fenriza.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Expose un fichier sous files/ ou cache/ à l'installeur, qui ne peut pas
 * lire les fichiers privés d'une application.
 */
public class ApkProvider extends ContentProvider {

  /** L'Uri d'un fichier local. Rien n'est indexé ni énuméré. */
  static Uri uriFor (Context context, File file) throws IOException {
    return new Uri.Builder()
        .scheme ("content")
        .authority (context.getPackageName () + ".apk")
        .path (file.getCanonicalPath ())
        .build ();
  }

  private File fileOf (Uri uri) throws FileNotFoundException {
    try {
      // Canonicalising first resolves .. and symbolic links, so files/../shared_prefs/x is
      // rejected; the added separator keeps a sibling such as files2 from matching files, and the
      // directory itself fails isFile. Any IOException ends in the not-found error.
      final File file = new File (uri.getPath ()).getCanonicalFile ();
      final String path = file.getPath ();
      for (File dir : new File[] { getContext ().getFilesDir (),
                                   getContext ().getCacheDir () }) {
        if (path.startsWith (dir.getCanonicalPath () + File.separator) &&
            file.isFile ())
          return file;
      }
    } catch (IOException ignored) { }
    throw new FileNotFoundException (uri.toString ());
  }

  @Override
  public boolean onCreate () { return true; }

  @Override
  public ParcelFileDescriptor openFile (Uri uri, String mode)
      throws FileNotFoundException {
    // Only mode r passes; w or rw fail as not found.
    if (!"r".equals (mode)) throw new FileNotFoundException ("read only");
    return ParcelFileDescriptor.open (fileOf (uri),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType (Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override public Cursor query (Uri uri, String[] projection, String selection,
      String[] args, String order) {
    File file;
    // A rejected Uri yields a null cursor; otherwise one row of name and byte length, whatever
    // projection or selection was asked for.
    try { file = fileOf (uri); } catch (FileNotFoundException e) { return null; }
    final MatrixCursor cursor =
        new MatrixCursor (new String[] { OpenableColumns.DISPLAY_NAME,
                                         OpenableColumns.SIZE });
    cursor.addRow (new Object[] { file.getName (), file.length () });
    return cursor;
  }

  @Override public Uri insert (Uri uri, ContentValues values) {
    throw new UnsupportedOperationException ();
  }

  @Override public int delete (Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException ();
  }

  @Override public int update (Uri uri, ContentValues values, String selection,
      String[] args) {
    throw new UnsupportedOperationException ();
  }
}
