package jp.elteren.musicplayer;

import host.Host;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A host started on music folders made for the test, and its calls in the start's line format. */
@RunWith(RobolectricTestRunner.class)
abstract class Fixture {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  Host host;
  private int nextId = 1000;

  @After public void closeHost() {
    if (host != null) host.close();
  }

  /**
   * Volume A: Music/Alpha (2 s) and Music/beta (1 s) with a cover beside them, Music/Rock/Gamma
   * (3 s); volume B: Songs/Delta (1 s). Initialized and scanned.
   */
  Host library() throws Exception {
    File a = temp.newFolder("A"), b = temp.newFolder("B"), music = new File(a, "Music");
    MusicFiles.wav(music, "Alpha.wav", 2);
    MusicFiles.wav(music, "beta.wav", 1);
    MusicFiles.cover(music);
    MusicFiles.wav(new File(music, "Rock"), "Gamma.wav", 3);
    MusicFiles.wav(new File(b, "Songs"), "Delta.wav", 1);
    host = new Host().open(a, b);
    host.run("['initialize', 'Receiver']");
    data("['scanStorage', 1]");
    return host;
  }

  JSONObject answer(String call) throws Exception {
    host.run(call);
    return host.result(new JSONArray(call).getLong(1));
  }

  /** A request's data; an error answer fails the test. */
  @SuppressWarnings("unchecked")
  <T> T data(String call) throws Exception {
    JSONObject result = answer(call);
    if (!result.getBoolean("ok")) throw new AssertionError(result.getString("error"));
    return (T) result.opt("data");
  }

  String error(String call) throws Exception {
    return answer(call).getString("error");
  }

  /** The library's track with this title, as query tracks lists it. */
  JSONObject track(String title) throws Exception {
    JSONArray tracks = data("['query', " + nextId++ + ", 'tracks', '', true]");
    for (int index = 0; index < tracks.length(); index++) {
      if (tracks.getJSONObject(index).getString("title").equals(title)) return tracks.getJSONObject(index);
    }
    throw new AssertionError("No track " + title);
  }

  JSONObject snapshot() throws Exception {
    List<JSONObject> snapshots = host.messages("snapshot");
    return snapshots.get(snapshots.size() - 1);
  }

  String uri(String title) throws Exception {
    return track(title).getString("uri");
  }

  static String titles(JSONArray tracks) throws Exception {
    StringBuilder out = new StringBuilder();
    for (int index = 0; index < tracks.length(); index++) {
      out.append(index == 0 ? "" : ",").append(tracks.getJSONObject(index).getString("title"));
    }
    return out.toString();
  }
}
