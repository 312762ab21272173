/*
 * Loads audio rows from MediaStore into an in-memory track list, then answers folder browsing,
 * listing and search from that list as JSON. refresh() replaces both the list and the URI index
 * under the instance lock, and the query methods read them under the same lock. Query results
 * therefore reflect the last refresh. A folder id joins a track's volume name and relative path
 * with '/', so folders form a tree of string prefixes. scanStorage separately asks the system
 * media scanner to rescan each mounted storage root and reports once all of them have answered.
 */
package jp.elteren.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MediaLibrary {
  /**
   * One MediaStore audio row after refresh() has filled in defaults; only mimeType and composer
   * may remain null.
   */
  static final class Track {
    String uri;
    String volume;
    String path;
    String title;
    String fileName;
    String artist;
    String composer;
    String mimeType;
    long duration;

    /**
     * available is always true, because the list only holds rows returned by the last query.
     */
    JSONObject json() throws JSONException {
      JSONObject object = new JSONObject();
      object.put("uri", uri);
      object.put("volume", volume);
      object.put("path", path);
      object.put("title", title);
      object.put("artist", artist);
      object.put("composer", composer);
      object.put("mimeType", mimeType);
      object.put("fileName", fileName);
      object.put("durationMs", duration);
      object.put("available", true);
      return object;
    }
  }

  /**
   * One child node in a browse listing; count is the number of tracks below this node, or in this
   * volume at the root.
   */
  static final class Folder {
    String id;
    String name;
    int count;

    JSONObject json() throws JSONException {
      JSONObject object = new JSONObject();
      object.put("id", id);
      object.put("name", name);
      object.put("count", count);
      return object;
    }
  }

  /**
   * Built once per scan; failedStorageCount counts roots whose scan callback returned a null URI.
   */
  static final class ScanSummary {
    final int storageCount;
    final int failedStorageCount;

    ScanSummary(int storageCount, int failedStorageCount) {
      this.storageCount = storageCount;
      this.failedStorageCount = failedStorageCount;
    }
  }

  private final Context context;
  // Replaced together by refresh() and read under the instance lock.
  private List<Track> cache = Collections.emptyList();
  /**
   * Lookup by track URI string for find(); rebuilt from the same list as cache.
   */
  private Map<String, Track> byUri = Collections.emptyMap();

  MediaLibrary(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Throws IllegalStateException before any scan when no mounted root is found; otherwise
   * completed is called once, after every requested root has reported.
   */
  void scanStorage(Consumer<ScanSummary> completed) {
    // The linked set drops duplicate roots and keeps their order for the scan request.
    Set<String> directories = new LinkedHashSet<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      StorageManager storage = context.getSystemService(StorageManager.class);
      if (storage != null) {
        for (StorageVolume volume : storage.getStorageVolumes()) {
          String state = volume.getState();
          File directory = volume.getDirectory();
          // A read-only mount still counts, since scanning only reads.
          if (directory != null && isMounted(state)) {
            directories.add(directory.getAbsolutePath());
          }
        }
      }
    } else {
      // App-specific dirs sit four levels below the storage root.
      for (File base : context.getExternalFilesDirs(null)) {
        File root = base;
        // For example, /storage/emulated/0/Android/data/pkg/files climbs to pkg, data, Android and
        // then /storage/emulated/0; a null entry or a too-short path is skipped.
        for (int i = 0; i < 4 && root != null; i++) root = root.getParentFile();
        if (root != null
            && isMounted(Environment.getExternalStorageState(root))) {
          directories.add(root.getAbsolutePath());
        }
      }
    }

    if (directories.isEmpty()) {
      throw new IllegalStateException("スキャンできるストレージが見つかりません");
    }

    // Roots that have not reported yet; it also serves as the lock, so the failure count and the
    // final check stay consistent across callbacks.
    Set<String> pending = new HashSet<>(directories);
    int[] failed = {0};
    MediaScannerConnection.scanFile(
        context,
        directories.toArray(new String[0]),
        null,
        (path, uri) -> {
          ScanSummary summary = null;
          synchronized (pending) {
            // A path that was already reported or never requested is ignored, so each root counts
            // once.
            if (!pending.remove(path)) return;
            if (uri == null) failed[0]++;
            if (pending.isEmpty()) {
              summary = new ScanSummary(directories.size(), failed[0]);
            }
          }
          // The summary is delivered outside the lock, by whichever callback emptied the set.
          if (summary != null) completed.accept(summary);
        });
  }

  private static boolean isMounted(String state) {
    return Environment.MEDIA_MOUNTED.equals(state)
        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  synchronized int trackCount() {
    return cache.size();
  }

  /**
   * Only rows with size above zero are read, in case-insensitive title order; if the query throws,
   * the previous cache and index remain in place.
   */
  synchronized void refresh() {
    List<Track> result = new ArrayList<>();
    List<String> columns = new ArrayList<>(Arrays.asList(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.VOLUME_NAME,
        MediaStore.Audio.Media.RELATIVE_PATH,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.IS_MUSIC));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      columns.add(MediaStore.Audio.Media.COMPOSER);
    }
    String selection = MediaStore.Audio.Media.SIZE + " > 0";
    String order = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
    try (Cursor cursor = context.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        columns.toArray(new String[0]), selection, null, order)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          // Cursor indexes follow the order of the columns list above.
          String displayName = cursor.getString(7);
          String registeredMime = cursor.getString(8);
          // A row not flagged as music is kept when its extension or MIME maps to a known
          // container.
          if (!AudioFormats.includeInLibrary(
              cursor.getInt(9) != 0, displayName, registeredMime)) continue;

          Track track = new Track();
          // Prefer the normalized container type; keep the registered MIME
          // when it cannot be determined.
          track.mimeType = AudioFormats.containerMimeType(
              displayName, registeredMime);
          if (track.mimeType == null) track.mimeType = registeredMime;
          long id = cursor.getLong(0);
          track.volume = cursor.getString(1);
          // An empty volume falls back to the external volume, which then shapes both the URI and
          // the folder id.
          if (track.volume == null || track.volume.isEmpty()) {
            track.volume = MediaStore.VOLUME_EXTERNAL;
          }
          track.path = cursor.getString(2);
          if (track.path == null) track.path = "";
          // The URI is the volume's audio content URI with the _ID appended, so it is unique per
          // volume and row.
          track.uri = ContentUris
              .withAppendedId(
                  MediaStore.Audio.Media.getContentUri(track.volume), id)
              .toString();
          track.title = cursor.getString(3);
          if (track.title == null || track.title.isEmpty()) {
            // Title falls back to the display name, then to the _ID as text, so sorting never
            // meets a null title.
            track.title = displayName != null ? displayName : cursor.getString(0);
          }
          track.fileName = displayName;
          track.artist = cursor.getString(4);
          if (track.artist == null) track.artist = "";
          track.composer = columns.size() > 10
              ? cursor.getString(10)
              : null;
          if (track.composer == null || track.composer.isEmpty()) {
            // The composer column is only queried on API 30+; fall back to
            // the artist.
            track.composer = track.artist;
          }
          track.duration = cursor.getLong(5);
          result.add(track);
        }
      }
    }
    // A null cursor leaves result empty, so the cache is cleared instead of kept.
    cache = result;

    Map<String, Track> nextByUri = new HashMap<>();
    for (Track track : result) {
      nextByUri.put(track.uri, track);
    }
    byUri = nextByUri;
  }

  synchronized Track find(String uri) {
    return byUri.get(uri);
  }

  /**
   * NFKC folds compatibility forms, e.g. full-width "ＡＢＣ" becomes "abc" after lower-casing; null
   * gives "".
   */
  static String searchKey(String value) {
    return value == null ? "" : Normalizer
        .normalize(value, Normalizer.Form.NFKC)
        .toLowerCase(Locale.ROOT);
  }

  // Search always includes descendant folders; an empty query matches nothing.
  synchronized List<Track> searchTracks(String parent, String query) {
    // A whitespace-only query trims to empty and returns no tracks.
    String normalizedQuery = searchKey(query).trim();
    if (normalizedQuery.isEmpty()) return Collections.emptyList();
    return matchingTracks(parent, true, normalizedQuery);
  }

  synchronized List<Track> tracks(String parent, boolean includeDescendants) {
    return matchingTracks(parent, includeDescendants, "");
  }

  private List<Track> matchingTracks(
      String parent, boolean includeDescendants, String query) {
    boolean root = parent == null || parent.isEmpty();
    // At the root, no track has the root as its own folder, so only a descendant listing can
    // return anything.
    if (root && !includeDescendants) return Collections.emptyList();
    // The trailing '/' keeps parent "v/Music" from matching the folder "v/Music2".
    String prefix = root ? "" : parent + "/";
    List<Track> result = new ArrayList<>();
    for (Track track : cache) {
      if (!root) {
        String folder = folderId(track.volume, track.path);
        // With parent "v/Music", a track in "v/Music/Rock" passes only when includeDescendants is
        // true.
        if (!folder.equals(parent)
            && (!includeDescendants || !folder.startsWith(prefix))) {
          continue;
        }
      }
      // The query may match either the title or the file name.
      if (!query.isEmpty()
          && !searchKey(track.title).contains(query)
          && !searchKey(track.fileName).contains(query)) {
        continue;
      }
      result.add(track);
    }
    // Re-sorts by lower-cased title, because the filter above keeps cache order.
    result.sort(Comparator.comparing(item -> item.title.toLowerCase(Locale.ROOT)));
    return result;
  }

  synchronized JSONArray folders(String parent) throws JSONException {
    JSONArray array = new JSONArray();
    for (Folder folder : childFolders(cache, parent)) {
      array.put(folder.json());
    }
    return array;
  }

  /**
   * Groups tracks by the next path segment below parent; e.g. parent "v" with folder
   * "v/Music/Rock" gives node "v/Music", named "Music". Tracks directly in parent fail the prefix
   * test and are not counted.
   */
  static List<Folder> childFolders(List<Track> tracks, String parent) {
    boolean root = parent == null || parent.isEmpty();
    String prefix = root ? "" : parent + "/";
    Map<String, Folder> folders = new LinkedHashMap<>();
    for (Track track : tracks) {
      String nodeId = track.volume;
      if (!root) {
        String folderId = folderId(track.volume, track.path);
        if (!folderId.startsWith(prefix)) continue;
        int slash = folderId.indexOf('/', prefix.length());
        nodeId = slash < 0 ? folderId : folderId.substring(0, slash);
      }
      Folder folder = folders.get(nodeId);
      if (folder == null) {
        folder = new Folder();
        folder.id = nodeId;
        // At the root, the node id is the volume name, so it serves as the display name too.
        folder.name = root ? nodeId : nodeId.substring(prefix.length());
        folders.put(nodeId, folder);
      }
      folder.count++;
    }
    List<Folder> result = new ArrayList<>(folders.values());
    result.sort(Comparator.comparing(f -> f.name.toLowerCase(Locale.ROOT)));
    return result;
  }

  /**
   * Trailing slashes are stripped, e.g. ("v", "Music/Rock/") gives "v/Music/Rock"; a null or
   * all-slash path gives the volume alone.
   */
  static String folderId(String volume, String path) {
    int end = path == null ? 0 : path.length();
    while (end > 0 && path.charAt(end - 1) == '/') end--;
    return end == 0 ? volume : volume + '/' + path.substring(0, end);
  }

  /**
   * Keeps the order of the given list.
   */
  static JSONArray jsonTracks(List<Track> tracks) throws JSONException {
    JSONArray array = new JSONArray();
    for (Track track : tracks) {
      array.put(track.json());
    }
    return array;
  }
}
