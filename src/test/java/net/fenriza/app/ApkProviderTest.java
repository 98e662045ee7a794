/*
 * Checks through the app's ContentResolver, as any client would, that ApkProvider serves the
 * bytes, display name and size of files under files/ and cache/, and refuses everything else. Each
 * file holds its own relative name as content, so every read is compared against a distinct
 * payload.
 */
package net.fenriza.app;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** Le fournisseur : lecture seule, et rien hors de files/ et cache/. */
@RunWith (RobolectricTestRunner.class)
public class ApkProviderTest {
  private final Application app = RuntimeEnvironment.getApplication ();
  private final ContentResolver resolver = app.getContentResolver ();

  // Creates parent folders as needed and writes the name itself as UTF-8, so "a/game.apk" under
  // files/ holds the 10 bytes of that string.
  private static File file (File dir, String name) throws Exception {
    final File file = new File (dir, name);
    file.getParentFile ().mkdirs ();
    Files.write (file.toPath (), name.getBytes ("UTF-8"));
    return file;
  }

  // Builds a URI by hand on the provider's authority instead of through uriFor, so the refusal
  // test can aim at any path, including absolute paths outside the folders and paths with "..".
  private Uri uri (String path) {
    return Uri.parse ("content://net.fenriza.app.apk" + path);
  }

  @Test
  public void servesFilesInsideFilesAndCache () throws Exception {
    // One file nested in a subfolder of files/ and one directly in cache/, so both roots and
    // nested paths are covered; DISPLAY_NAME must be the last path segment only.
    for (File file : new File[] { file (app.getFilesDir (), "a/game.apk"),
                                  file (app.getCacheDir (), "game.apk") }) {
      final Uri uri = ApkProvider.uriFor (app, file);
      try (InputStream in = resolver.openInputStream (uri)) {
        assertArrayEquals (Files.readAllBytes (file.toPath ()), in.readAllBytes ());
      }
      try (Cursor cursor = resolver.query (uri, null, null, null, null)) {
        assertTrue (cursor.moveToFirst ());
        assertEquals ("game.apk", cursor.getString (cursor.getColumnIndex (OpenableColumns.DISPLAY_NAME)));
        assertEquals (file.length (), cursor.getLong (cursor.getColumnIndex (OpenableColumns.SIZE)));
      }
    }
  }

  @Test
  public void refusesWhatLiesOutsideFoldersAndWrites () throws Exception {
    // data is the parent of files/. files2/ starts with the same characters as files, so a plain
    // string-prefix check would let it through. "/../" climbs out of files/. files itself is a
    // folder, and none.apk does not exist.
    final File data = app.getFilesDir ().getParentFile ();
    final String files = app.getFilesDir ().getPath ();
    file (data, "files2/game.apk");
    file (data, "outside.apk");
    file (app.getFilesDir (), "game.apk");
    for (Uri uri : new Uri[] { uri (data + "/outside.apk"), uri (data + "/files2/game.apk"),
                               uri (files + "/../outside.apk"), uri (files), uri (files + "/none.apk") }) {
      try {
        resolver.openInputStream (uri).close ();
        fail (uri + " served");
      } catch (FileNotFoundException expected) { }
      // A refused URI must give a null cursor from query, not an empty one.
      assertNull (uri.toString (), resolver.query (uri, null, null, null, null));
    }
    // Any mode but plain read, rt included, must fail with FileNotFoundException, even on a file
    // that exists.
    for (String mode : new String[] { "w", "rw", "rt" }) {
      try {
        resolver.openFileDescriptor (uri (files + "/game.apk"), mode).close ();
        fail (mode + " opened");
      } catch (FileNotFoundException expected) { }
    }
  }
}
