/*
 * Exercises PlaylistStore directly on the test application's context, together with a MediaLibrary
 * that has scanned nothing. ordered reads the entries table with raw SQL, so the tests can check
 * stored ordinals as well as the store's own answers.
 */
package jp.elteren.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final PlaylistStore store = new PlaylistStore(context);
  /**
   * This library holds no tracks, so every entry counts as unavailable.
   */
  private final MediaLibrary library = new MediaLibrary(context);

  private JSONObject mutate(String action, String json) throws Exception {
    return store.mutate(action, new JSONObject(json));
  }

  /**
   * Lists a playlist's rows as "ordinal:uri", sorted by ordinal, straight from the database.
   */
  private List<String> ordered(String id) {
    List<String> out = new ArrayList<>();
    try (Cursor c = store.getReadableDatabase().rawQuery(
        "SELECT ordinal, media_uri FROM entries WHERE playlist_id=? ORDER BY ordinal", new String[] {id})) {
      while (c.moveToNext()) out.add(c.getInt(0) + ":" + c.getString(1));
    }
    return out;
  }

  @Test public void createAndRenameRefuseAnEmptyName() throws Exception {
    String id = mutate("create", "{\"name\":\" Mix \"}").getString("id");
    IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
        () -> mutate("rename", "{\"id\":\"" + id + "\",\"name\":\"  \"}"));
    assertEquals("プレイリスト名を入力してください", empty.getMessage());
    mutate("rename", "{\"id\":\"" + id + "\",\"name\":\"Drive\"}");
    JSONObject listed = store.playlists(library).getJSONObject(0);
    assertEquals("Drive", listed.getString("name"));
    // Renaming a playlist that does not exist is refused.
    assertThrows(IllegalArgumentException.class, () -> mutate("rename", "{\"id\":\"none\",\"name\":\"x\"}"));
  }

  @Test public void entriesAreAddedRemovedAndMoved() throws Exception {
    String id = mutate("create", "{\"name\":\"Mix\"}").getString("id");
    String a = "{\"id\":\"" + id + "\",\"uri\":\"content://media/external/audio/media/1\",\"title\":\"A\"}";
    mutate("add", a);
    // Adding the same URI twice to one playlist throws.
    assertThrows(Exception.class, () -> mutate("add", a));
    JSONObject many = mutate("addMany", "{\"id\":\"" + id + "\",\"tracks\":["
        + "{\"uri\":\"content://media/external/audio/media/1\"},{\"uri\":\"b\",\"title\":\"B\"},{\"uri\":\"c\"}]}");
    // The first track is already in the playlist, so only b and c are added.
    assertEquals(2, many.getInt("added"));
    mutate("remove", "{\"id\":\"" + id + "\",\"uri\":\"b\"}");
    // Removing b closes the gap: c moves from ordinal 2 to ordinal 1.
    assertEquals(List.of("0:content://media/external/audio/media/1", "1:c"), ordered(id));

    IllegalArgumentException count = assertThrows(IllegalArgumentException.class,
        () -> mutate("move", "{\"id\":\"" + id + "\",\"uris\":[\"c\"]}"));
    assertEquals("曲順の件数が一致しません", count.getMessage());
    IllegalArgumentException repeated = assertThrows(IllegalArgumentException.class,
        () -> mutate("move", "{\"id\":\"" + id + "\",\"uris\":[\"c\",\"c\"]}"));
    assertEquals("曲順に同じ曲が含まれています", repeated.getMessage());
    mutate("move", "{\"id\":\"" + id + "\",\"uris\":[\"c\",\"content://media/external/audio/media/1\"]}");
    assertEquals(List.of("0:c", "1:content://media/external/audio/media/1"), ordered(id));

    JSONArray entries = store.entries(id, library);
    assertEquals(2, entries.length());
    JSONObject missing = entries.getJSONObject(1);
    // The entry's URI is not in the library, so the title saved by add is kept and the artist is
    // replaced by a placeholder.
    assertEquals("A", missing.getString("title"));
    assertEquals("利用不可", missing.getString("artist"));
    assertEquals(false, missing.getBoolean("available"));
    JSONObject listed = store.playlists(library).getJSONObject(0);
    assertEquals(2, listed.getInt("count"));
    // Unavailable entries are counted but add nothing to the duration.
    assertEquals(0, listed.getLong("durationMs"));

    mutate("delete", "{\"id\":\"" + id + "\"}");
    assertEquals(0, store.playlists(library).length());
    // Deleting the playlist removes its entry rows too.
    assertEquals(List.of(), ordered(id));
  }
}
