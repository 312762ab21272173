/*
 * Plays queues through MusicBridge and reads the results from the last snapshot sent, from queue
 * queries and from a second media controller that stands in for the system's media controls. It
 * covers transport commands, repeat, queues that follow a playlist, failing items and superseded
 * queue requests.
 */
package jp.elteren.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class PlaybackTest extends Fixture {
  /** Plays the tracks with these titles, starting at start, and pauses once they are loaded. */
  private void playPaused(String kind, String id, String start, String... titles) throws Exception {
    StringBuilder items = new StringBuilder();
    // Each item is the track object from the library query with an artist "<title> A" added, which
    // the controls test expects to see shown.
    for (String title : titles) items.append(items.length() == 0 ? "" : ",").append(track(title).put("artist", title + " A"));
    // Request id 90 is safe to reuse because each test calls this once.
    data("['playQueue', 90, '" + kind + "', '" + id + "', 'label', [" + items + "], '" + uri(start) + "']");
    host.run("['control', 'pause', 0]");
    // Gives the player 100 ms of looper time to load the tracks while paused.
    host.run("['wait', 100]");
  }

  private String state() throws Exception {
    JSONObject s = snapshot();
    // Packs index/count, title, playback state, a playing mark and the repeat mode into one
    // string. The tests compare prefixes of it.
    return s.getInt("index") + "/" + s.getInt("count") + " " + s.getString("title") + " " + s.getInt("playbackState")
        + (s.getBoolean("isPlaying") ? " playing" : "") + " repeat " + s.getInt("repeatMode");
  }

  @Test public void playsAQueue() throws Exception {
    library();
    String items = "[" + track("Alpha") + "," + track("beta") + "," + track("Gamma") + ",{'uri': 'gone', 'available': false}]";
    data("['playQueue', 2, 'FOLDER', 'external_primary/Music', 'Music', " + items + ", '" + uri("beta") + "']");
    // The unavailable item is dropped, so the queue holds 3 items, and starting at beta puts it at
    // index 1.
    assertEquals("1/3 beta", state().substring(0, 8));
    // The snapshot's error reports the item that was left out.
    assertEquals("1曲を除外しました", snapshot().getString("error"));
    host.run("['wait', 100]");
    host.run("['snapshot']");
    // Any snapshot is searched, since a later one may already show the next track.
    assertTrue(host.messages("snapshot").stream().anyMatch(s -> s.optBoolean("isPlaying") && s.optInt("index") == 1));
    // Robolectric's audio output takes a track's data at once, so it may have played to its end.
    assertTrue(snapshot().getLong("positionMs") > 0 || snapshot().getInt("index") > 1);
    assertEquals("Alpha,beta,Gamma", titles(data("['query', 3, 'queue', '', false]")));
    // A queue with no available item is refused outright.
    assertEquals("再生できる曲がありません", error("['playQueue', 4, 'FOLDER', 'x', 'x', [{'uri': 'gone', 'available': false}], '']"));
  }

  @Test public void transportCommands() throws Exception {
    library();
    playPaused("FOLDER", "f", "Alpha", "Alpha", "beta", "Gamma");
    // Loaded and paused at the first track: state 3, not playing, repeat mode 0.
    assertEquals("0/3 Alpha 3 repeat 0", state());
    host.run("['control', 'next', 0]");
    assertEquals("1/3 beta", state().substring(0, 8));
    host.run("['control', 'previous', 0]");
    assertEquals("0/3 Alpha", state().substring(0, 9));
    host.run("['control', 'jump', 2]");
    // Index 9 lies outside the 3-item queue, so this jump is ignored and Gamma stays current.
    host.run("['control', 'jump', 9]");
    host.run("['control', 'seek', 1500]");
    assertEquals("2/3 Gamma", state().substring(0, 9));
    assertEquals(1500, snapshot().getLong("positionMs"));
    host.run("['control', 'repeat', 2]");
    host.run("['control', 'play', 0]");
    assertTrue(state().endsWith("playing repeat 2"));
    host.run("['control', 'pause', 0]");
    assertFalse(snapshot().getBoolean("isPlaying"));
    host.run("['control', 'stop', 0]");
    // Stop brings the playback state down to 1.
    assertEquals(1, snapshot().getInt("playbackState"));
  }

  @Test public void thePlayingPlaylistsQueueFollowsIt() throws Exception {
    library();
    String id = this.<JSONObject>data("['playlist', 2, 'create', {'name': 'P'}]").getString("id");
    data("['playlist', 3, 'addMany', {'id': '" + id + "', 'tracks': [" + track("Alpha") + "," + track("beta") + "," + track("Gamma") + "]}]");
    playPaused("PLAYLIST", id, "beta", "Alpha", "beta", "Gamma");
    host.run("['control', 'seek', 500]");
    // The queue is reordered around the current item: beta stays current, now at index 1, and
    // keeps its 500 ms position.
    data("['reorderPlaylistQueue', 4, '" + id + "', ['" + uri("Gamma") + "', '" + uri("beta") + "', '" + uri("Alpha") + "']]");
    assertEquals("Gamma,beta,Alpha", titles(data("['query', 5, 'queue', '', false]")));
    assertEquals("1/3 beta", state().substring(0, 8));
    assertEquals(500, snapshot().getLong("positionMs"));
    data("['playlist', 6, 'removeFromQueue', {'id': '" + id + "', 'uri': '" + uri("Gamma") + "'}]");
    assertEquals("beta,Alpha", titles(data("['query', 7, 'queue', '', false]")));
    // Removing Gamma from the queue also removes it from the playlist. The stored entries keep
    // their own order, since the queue reorder did not change them.
    assertEquals("Alpha,beta", titles(data("['query', 8, 'entries', '" + id + "', false]")));
  }

  @Test public void mediaControlButtonsRepeatAndNext() throws Exception {
    library();
    playPaused("FOLDER", "f", "beta", "Alpha", "beta");
    // The controls offer a next button and a repeat button, whose label shows the current repeat
    // mode.
    assertEquals("[\"次の曲\",\"ループなし\"]", ((JSONObject) host.run("['controls']")).getJSONArray("buttons").toString());
    host.run("['press', 'NEXT']");
    // beta is last of two and repeat is off, so NEXT stays put.
    assertEquals("1/2 beta", state().substring(0, 8));
    String[] cycle = {"1曲ループ", "全曲ループ"};
    // Each REPEAT press moves the mode one step, 0 to 1 to 2, relabels the button and saves the
    // mode.
    for (int mode = 1; mode <= 2; mode++) {
      host.run("['press', 'REPEAT']");
      assertEquals(cycle[mode - 1], ((JSONObject) host.run("['controls']")).getJSONArray("buttons").getString(1));
      assertEquals(mode, host.run("['savedRepeatMode']"));
    }
    host.run("['press', 'NEXT']");
    // With repeat mode 2, NEXT from the last item wraps to the first.
    assertEquals("0/2 Alpha", state().substring(0, 9));
    host.run("['press', 'REPEAT']");
    // One more press from mode 2 comes back to 0.
    assertEquals(0, host.run("['savedRepeatMode']"));
  }

  @Test public void controlsShowArtistNamesAndArtworkAsSet() throws Exception {
    library();
    playPaused("FOLDER", "f", "Alpha", "Alpha");
    JSONObject shown = (JSONObject) host.run("['controls']");
    // By default the artist is left out of the controls and the artwork is sent.
    assertEquals("Alpha|true|false", shown.getString("title") + "|" + shown.getBoolean("artwork") + "|" + shown.has("artist"));
    host.run("['setArtistNamesEnabled', true]");
    host.run("['setNotificationArtworkEnabled', false]");
    shown = (JSONObject) host.run("['controls']");
    assertEquals("Alpha A|false", shown.getString("artist") + "|" + shown.getBoolean("artwork"));
  }

  @Test public void aFailingItemIsSkippedAndPlaybackStopsWhenEveryItemFailed() throws Exception {
    library();
    for (String name : new String[] {"Bad.wav", "Worse.wav"}) {
      // Files that are not audio are written into volume A, then rescanned so they get library
      // URIs.
      Files.write(new File(temp.getRoot(), "A/Music/" + name).toPath(), "not audio".getBytes());
    }
    data("['scanStorage', 2]");
    data("['playQueue', 3, 'FOLDER', 'f', 'x', [" + track("Bad") + "," + track("Alpha") + "], '']");
    host.run("['wait', 100]");
    assertFalse(snapshot().getString("error").isEmpty());
    // Bad fails to play; the error is shown and playback moves on to Alpha.
    assertEquals("1/2 Alpha", state().substring(0, 9));
    assertTrue(snapshot().getInt("playbackState") > 1);
    host.run("['control', 'repeat', 2]");
    data("['playQueue', 4, 'FOLDER', 'f', 'x', [" + track("Bad") + "," + track("Worse") + "], '']");
    host.run("['wait', 1000]");
    // When every item fails, playback stops at state 1 even with repeat mode 2 on, rather than
    // cycling through the failures.
    assertEquals(1, snapshot().getInt("playbackState"));
    assertFalse(snapshot().getString("error").isEmpty());
  }

  @Test public void aSupersededQueueIsAnsweredWithAnEmptySuccess() throws Exception {
    library();
    // Both queue requests are made before anything else runs, so the second one supersedes the
    // first.
    host.run("[['playQueue', 2, 'FOLDER', 'f', 'x', [" + track("Alpha") + "], ''], ['playQueue', 3, 'FOLDER', 'g', 'y', [" + track("beta") + "], '']]");
    // The superseded request still succeeds, but with empty data.
    assertEquals("{}", host.result(2).getJSONObject("data").toString());
    assertTrue(host.result(3).getBoolean("ok"));
    assertEquals("beta", titles(data("['query', 4, 'queue', '', false]")));
  }
}
