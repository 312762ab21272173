// Stand-in for Android's media provider (authority "media"), which Robolectric does not have. It
// holds the audio rows that the media scanner stand-in registers, answers MediaStore queries,
// deletes rows with their files, opens a track's file and the picture beside it, and answers
// MediaStore.createDeleteRequest with a PendingIntent for the system's delete dialog.
package host;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MediaProvider extends ContentProvider {
  /** Names of a track's picture, as Android's audio thumbnails fall back to. */
  private static final List<String> PICTURES = List.of("cover", "folder", "albumart");
  private SQLiteDatabase db;
  /** What the last delete request asks the system's dialog to delete. */
  ArrayList<Uri> deleteRequest = new ArrayList<>();

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
        + " volume_name TEXT, relative_path TEXT, title TEXT, artist TEXT, composer TEXT,"
        + " duration INTEGER, _size INTEGER, _display_name TEXT, mime_type TEXT, is_music INTEGER)");
    return true;
  }

  /** content://media/VOLUME/audio/media[/ID]; the volume "external" holds every volume. */
  private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
    List<String> segments = uri.getPathSegments();
    List<String> clauses = new ArrayList<>();
    if (!MediaStore.VOLUME_EXTERNAL.equals(segments.get(0))) {
      clauses.add("volume_name=?");
      args.add(segments.get(0));
    }
    if (segments.size() > 3) {
      clauses.add("_id=?");
      args.add(segments.get(3));
    }
    if (selection != null) clauses.add("(" + selection + ")");
    if (selectionArgs != null) args.addAll(List.of(selectionArgs));
    return clauses.isEmpty() ? null : String.join(" AND ", clauses);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    List<String> args = new ArrayList<>();
    String where = where(uri, selection, selectionArgs, args);
    return db.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder);
  }

  @Override public String getType(Uri uri) {
    try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /** Registers a file, or updates its row when the file is already registered. */
  @Override public Uri insert(Uri uri, ContentValues values) {
    String[] path = {values.getAsString("_data")};
    if (db.update("audio", values, "_data=?", path) == 0) db.insertOrThrow("audio", null, values);
    try (Cursor c = db.query("audio", new String[] {"_id"}, "_data=?", path, null, null, null)) {
      c.moveToFirst();
      changed();
      return MediaStore.Audio.Media.getContentUri(values.getAsString("volume_name"), c.getLong(0));
    }
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    List<String> args = new ArrayList<>();
    int count = db.update("audio", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    if (count > 0) changed();
    return count;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    List<String> args = new ArrayList<>();
    String where = where(uri, selection, selectionArgs, args);
    String[] values = args.toArray(new String[0]);
    try (Cursor c = db.query("audio", new String[] {"_data"}, where, values, null, null, null)) {
      while (c.moveToNext()) new File(c.getString(0)).delete();
    }
    int count = db.delete("audio", where, values);
    if (count > 0) changed();
    return count;
  }

  private void changed() {
    getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
  }

  private File file(Uri uri) throws FileNotFoundException {
    try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
      if (!c.moveToFirst()) throw new FileNotFoundException("No media row for " + uri);
      return new File(c.getString(0));
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** An image asked for a track is the picture beside it, named like cover, folder or albumart. */
  @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
      throws FileNotFoundException {
    if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    File track = file(uri);
    File[] siblings = track.getParentFile().listFiles();
    for (File picture : siblings == null ? new File[0] : siblings) {
      String name = picture.getName().toLowerCase(Locale.ROOT);
      int dot = name.lastIndexOf('.');
      if (dot > 0 && PICTURES.contains(name.substring(0, dot))
          && List.of("jpg", "jpeg", "png").contains(name.substring(dot + 1))) {
        return new AssetFileDescriptor(ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY),
            0, AssetFileDescriptor.UNKNOWN_LENGTH);
      }
    }
    throw new FileNotFoundException("No picture beside " + track);
  }

  /** MediaStore.createDeleteRequest: the answer is the PendingIntent of the system's dialog. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) return super.call(method, arg, extras);
    ClipData uris = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData.class);
    deleteRequest = new ArrayList<>();
    for (int index = 0; index < uris.getItemCount(); index++) deleteRequest.add(uris.getItemAt(index).getUri());
    Bundle result = new Bundle();
    result.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0,
        new Intent("host.DELETE_DIALOG"), PendingIntent.FLAG_IMMUTABLE));
    return result;
  }
}
