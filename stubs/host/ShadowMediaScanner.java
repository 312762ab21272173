// Stand-in for Android's media scanner: Robolectric's MediaScannerConnection.scanFile never calls
// back. This walks each root, registers its audio files in the media provider stand-in (title from
// the file name, size, MIME from the extension, duration from a WAV header), and calls back once
// per root through the main looper, with a null uri for a root that it could not read.
package host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaFile;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
  @Implementation
  protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
      MediaScannerConnection.OnScanCompletedListener callback) {
    StorageManager storage = context.getSystemService(StorageManager.class);
    Handler main = new Handler(Looper.getMainLooper());
    for (String path : paths) {
      File root = new File(path);
      StorageVolume volume = storage.getStorageVolume(root);
      Uri uri = null;
      if (volume != null && root.list() != null) {
        String name = volume.getMediaStoreVolumeName();
        register(context.getContentResolver(), name, root, root);
        uri = Media.getContentUri(name);
      }
      Uri scanned = uri;
      if (callback != null) main.post(() -> callback.onScanCompleted(path, scanned));
    }
  }

  private static void register(ContentResolver resolver, String volume, File root, File folder) {
    File[] files = folder.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isDirectory()) {
        register(resolver, volume, root, file);
        continue;
      }
      String name = file.getName();
      String mime = MediaFile.getMimeTypeForFile(name);
      if (mime == null || !mime.startsWith("audio/")) continue;
      int dot = name.lastIndexOf('.');
      ContentValues row = new ContentValues();
      row.put(Media.DATA, file.getAbsolutePath());
      row.put(Media.VOLUME_NAME, volume);
      row.put(Media.RELATIVE_PATH, root.toURI().relativize(folder.toURI()).getPath());
      row.put(Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
      row.put(Media.DISPLAY_NAME, name);
      row.put(Media.SIZE, file.length());
      row.put(Media.MIME_TYPE, mime);
      row.put(Media.IS_MUSIC, 1);
      row.put(Media.DURATION, wavDuration(file));
      resolver.insert(Media.getContentUri(volume), row);
    }
  }

  /** A WAV's length in ms from its fmt chunk's byte rate and its data chunk's size; 0 otherwise. */
  private static long wavDuration(File file) {
    byte[] head = new byte[4096];
    int length;
    try (InputStream in = new FileInputStream(file)) {
      length = in.readNBytes(head, 0, head.length);
    } catch (IOException e) {
      return 0;
    }
    ByteBuffer bytes = ByteBuffer.wrap(head, 0, length).order(ByteOrder.LITTLE_ENDIAN);
    if (length < 12 || !"RIFF".equals(chunk(head, 0)) || !"WAVE".equals(chunk(head, 8))) return 0;
    long byteRate = 0;
    for (int at = 12; at + 8 <= length; at += 8 + ((bytes.getInt(at + 4) + 1) & ~1)) {
      if ("fmt ".equals(chunk(head, at)) && at + 20 <= length) byteRate = bytes.getInt(at + 16);
      if ("data".equals(chunk(head, at))) {
        return byteRate > 0 ? Integer.toUnsignedLong(bytes.getInt(at + 4)) * 1000 / byteRate : 0;
      }
    }
    return 0;
  }

  private static String chunk(byte[] head, int at) {
    return new String(head, at, 4, StandardCharsets.US_ASCII);
  }
}
