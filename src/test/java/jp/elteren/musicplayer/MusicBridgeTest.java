/*
 * Drives MusicBridge through the host one JSON call at a time and checks what it sends back. It
 * covers attaching and detaching, saved settings, storage scans, folder and track queries,
 * thumbnails, playlist edits and library-change notices.
 */
package jp.elteren.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import host.Host;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MusicBridgeTest extends Fixture {
  @Test public void connectsShowsTheStatusBarAndDetaches() throws Exception {
    host = new Host().open(temp.newFolder("A"));
    Window window = host.activity.getWindow();
    // Puts the window in fullscreen first, so that the test can show initialize clearing
    // FLAG_FULLSCREEN and the fullscreen UI flag while keeping LAYOUT_STABLE.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    host.run("['initialize', 'Receiver']");
    // Initialize sends one snapshot on its own.
    assertEquals(1, host.messages("snapshot").size());
    assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, window.getDecorView().getSystemUiVisibility());
    host.run("['snapshot']");
    assertEquals(2, host.messages("snapshot").size());
    host.run("['detach']");
    host.run("['snapshot']");
    host.run("['query', 1, 'refresh', '', false]");
    // After detach, neither the snapshot nor the query sends anything: the two messages are the
    // two snapshots from before, and request 1 gets no answer.
    assertEquals(2, UnityPlayer.messages.size());
    // Detach and initialize made back to back attach again and send a fresh snapshot.
    host.run("[['detach'], ['initialize', 'Receiver']]");
    assertEquals(3, host.messages("snapshot").size());
  }

  @Test public void settingsAreSaved() throws Exception {
    host = new Host().open(temp.newFolder("A"));
    host.run("['initialize', 'Receiver']");
    // The defaults are repeat mode 0, notification artwork on and artist names off.
    assertEquals(0, host.run("['savedRepeatMode']"));
    assertEquals(true, host.run("['notificationArtworkEnabled']"));
    host.run("['setNotificationArtworkEnabled', false]");
    assertEquals(false, host.run("['notificationArtworkEnabled']"));
    // PlaybackService reads the same saved setting that the bridge writes.
    assertFalse(PlaybackService.artistNamesEnabled(host.activity));
    host.run("['setArtistNamesEnabled', true]");
    assertTrue(PlaybackService.artistNamesEnabled(host.activity));
  }

  @Test public void scanCountsStoragesAndRefusesASecondScan() throws Exception {
    File a = temp.newFolder("A");
    MusicFiles.wav(new File(a, "Music"), "Alpha.wav", 1);
    MusicFiles.wav(a, "top.wav", 1);
    // The third folder was never created, so its volume is counted but fails to scan. The two
    // tracks are Music/Alpha and top.wav at the root of volume A; B is empty.
    host = new Host().open(a, temp.newFolder("B"), new File(temp.getRoot(), "unreadable"));
    host.run("['initialize', 'Receiver']");
    // Both scans are called before anything else runs, so the second one finds the first still
    // running and is refused.
    host.run("[['scanStorage', 1], ['scanStorage', 2]]");
    JSONObject counts = host.result(1).getJSONObject("data");
    assertEquals(2, counts.getInt("trackCount"));
    assertEquals(3, counts.getInt("storageCount"));
    assertEquals(1, counts.getInt("failedStorageCount"));
    assertEquals("音楽のスキャンは既に実行中です", host.result(2).getString("error"));
  }

  @Test public void scanWithoutStorageFails() throws Exception {
    // No folders means no storage volume is mounted.
    host = new Host().open();
    host.run("['initialize', 'Receiver']");
    assertEquals("スキャンできるストレージが見つかりません", error("['scanStorage', 1]"));
  }

  @Test public void libraryListsFoldersAndTracks() throws Exception {
    library();
    data("['query', 2, 'refresh', '', false]");
    JSONArray volumes = data("['query', 3, 'folders', '', false]");
    // The second volume's id comes from the host's "%04X-0000" label with index 1, and it sorts
    // before external_primary. Each count covers all tracks on that volume: 1 on B and 3 on A.
    assertEquals("[{\"id\":\"0001-0000\",\"name\":\"0001-0000\",\"count\":1},"
        + "{\"id\":\"external_primary\",\"name\":\"external_primary\",\"count\":3}]", volumes.toString());
    JSONArray music = data("['query', 4, 'folders', 'external_primary', false]");
    assertEquals("external_primary/Music|Music|3", music.getJSONObject(0).getString("id") + "|"
        + music.getJSONObject(0).getString("name") + "|" + music.getJSONObject(0).getInt("count"));
    // Without the recursive flag only tracks directly in Music are listed. The order ignores case,
    // so beta comes after Alpha.
    JSONArray direct = data("['query', 5, 'tracks', 'external_primary/Music', false]");
    assertEquals("Alpha,beta", titles(direct));
    JSONObject alpha = direct.getJSONObject(0);
    // The 2-second WAV gives 2000 ms. The path is the folder relative to the volume, with a
    // trailing slash.
    assertEquals("Alpha.wav|audio/wav|2000|Music/", alpha.getString("fileName") + "|"
        + alpha.getString("mimeType") + "|" + alpha.getLong("durationMs") + "|" + alpha.getString("path"));
    // The recursive flag adds Gamma from Music/Rock. It sorts after beta, which a case-sensitive
    // order would not do.
    assertEquals("Alpha,beta,Gamma", titles(data("['query', 6, 'tracks', 'external_primary/Music', true]")));
  }

  @Test public void thumbnailIsTheCoverBesideTheTrack() throws Exception {
    library();
    JSONObject cover = data("['query', 2, 'thumbnail', '" + uri("Alpha") + "', false]");
    byte[] png = Base64.decode(cover.getString("base64"), Base64.DEFAULT);
    // Bytes 1 to 3 of a PNG file's signature spell "PNG", which shows that the cover's bytes came
    // back through Base64.
    assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    JSONObject none = data("['query', 3, 'thumbnail', '" + uri("Gamma") + "', false]");
    // Gamma sits in Rock, which has no cover of its own; the cover in Music is not used for it, so
    // the answer is an empty string.
    assertEquals("", none.getString("base64"));
  }

  @Test public void playlistsAreEditedAndRead() throws Exception {
    library();
    String alpha = uri("Alpha"), beta = uri("beta"), gamma = uri("Gamma");
    // A name of only spaces is refused.
    assertEquals("プレイリスト名を入力してください", error("['playlist', 2, 'create', {'name': ' '}]"));
    String id = this.<JSONObject>data("['playlist', 3, 'create', {'name': 'Mix'}]").getString("id");
    data("['playlist', 4, 'rename', {'id': '" + id + "', 'name': 'Drive'}]");
    data("['playlist', 5, 'add', {'id': '" + id + "', 'uri': '" + alpha + "', 'title': 'Alpha'}]");
    JSONObject many = data("['playlist', 6, 'addMany', {'id': '" + id + "', 'tracks': [{'uri': '" + alpha
        + "'}, {'uri': '" + beta + "'}, {'uri': '" + gamma + "'}]}]");
    // Alpha is already in the list, so addMany skips it and adds only beta and Gamma.
    assertEquals(2, many.getInt("added"));
    data("['playlist', 7, 'remove', {'id': '" + id + "', 'uri': '" + beta + "'}]");
    // Move takes the whole new order of the playlist's URIs.
    data("['playlist', 8, 'move', {'id': '" + id + "', 'uris': ['" + gamma + "', '" + alpha + "']}]");
    assertEquals("Gamma,Alpha", titles(data("['query', 9, 'entries', '" + id + "', false]")));
    JSONObject listed = this.<JSONArray>data("['query', 10, 'playlists', '', false]").getJSONObject(0);
    // After beta is removed, two entries remain: Gamma at 3 s plus Alpha at 2 s gives 5000 ms.
    assertEquals("Drive|2|5000", listed.getString("name") + "|" + listed.getInt("count") + "|" + listed.getLong("durationMs"));
    data("['playlist', 11, 'delete', {'id': '" + id + "'}]");
    assertEquals(0, this.<JSONArray>data("['query', 12, 'playlists', '', false]").length());
  }

  @Test public void aChangeOutsideAScanIsSentOnceUntilTheNextRefresh() throws Exception {
    library();
    data("['query', 2, 'refresh', '', false]");
    // A refresh by itself sends no change notice.
    assertEquals(0, host.messages("libraryChanged").size());
    host.run("['delete', '" + uri("Alpha") + "']");
    host.run("['delete', '" + uri("beta") + "']");
    // Two deletes by another app after a refresh send a single notice.
    assertEquals(1, host.messages("libraryChanged").size());
    data("['query', 3, 'refresh', '', false]");
    host.run("['delete', '" + uri("Gamma") + "']");
    // The next refresh allows one more notice for the next change.
    assertEquals(2, host.messages("libraryChanged").size());
  }
}
