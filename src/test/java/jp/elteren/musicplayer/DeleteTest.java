package jp.elteren.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DeleteTest extends Fixture {
  /**
   * Packs the deleted count, the cancelled flag and the error of a request's answer into one
   * string, so a single assertEquals checks all three.
   */
  private String outcome(long requestId) throws Exception {
    JSONObject data = host.result(requestId).getJSONObject("data");
    return data.getJSONArray("deleted").length() + " deleted, cancelled " + data.getBoolean("cancelled") + ", " + data.getString("error");
  }

  /**
   * Counts every result sent for this id, rather than taking the first one as host.result does, so
   * the tests can show that a request is answered at most once.
   */
  private long answers(long requestId) throws Exception {
    return host.messages("result").stream().filter(result -> result.optLong("requestId") == requestId).count();
  }

  @Test public void deletesTracksOnceTheSystemApproves() throws Exception {
    library();
    String alpha = uri("Alpha"), beta = uri("beta");
    // Only Alpha and Gamma are queued, so deleting Alpha must also take it out of the queue, while
    // beta is not queued.
    data("['playQueue', 2, 'FOLDER', 'f', 'x', [" + track("Alpha") + "," + track("Gamma") + "], '']");
    host.run("['control', 'pause', 0]");
    host.run("['deleteTracks', 3, {'uris': ['" + alpha + "', '" + beta + "']}]");
    host.run("['approve']");
    assertEquals("2 deleted, cancelled false, ", outcome(3));
    assertEquals(alpha, host.result(3).getJSONObject("data").getJSONArray("deleted").getString(0));
    assertFalse(new File(temp.getRoot(), "A/Music/Alpha.wav").exists());
    // Only Delta and Gamma are left in the recursive track list across both volumes.
    assertEquals("Delta,Gamma", titles(data("['query', 4, 'tracks', '', true]")));
    assertEquals("Gamma", titles(data("['query', 5, 'queue', '', false]")));
    // Two tracks went in one delete, yet the library change is sent once.
    assertEquals(1, host.messages("libraryChanged").size());
  }

  @Test public void denyingOrGoingBackCancelsAndIsAnsweredOnce() throws Exception {
    library();
    host.run("['deleteTracks', 2, {'uris': ['" + uri("Alpha") + "']}]");
    host.run("['deny']");
    assertEquals("0 deleted, cancelled true, ", outcome(2));
    host.run("['deleteTracks', 3, {'uris': ['" + uri("Alpha") + "']}]");
    host.run("['back']");
    // Going back from the dialog sends no answer by itself.
    assertEquals(0, answers(3));
    host.run("['approve']");
    // The dialog still deletes Alpha when approved later, but the request was already cancelled by
    // going back, so the answer reports one deletion with cancelled true.
    assertEquals("1 deleted, cancelled true, ", outcome(3));
    host.run("['back']");
    // A second back sends no second answer.
    assertEquals(1, answers(3));
  }

  @Test public void onlyTracksInTheLibraryCountTowardsTheLimit() throws Exception {
    library();
    String limit = "削除する曲を1〜2,000曲選んでください";
    // The URI is in no volume's library, so it counts as zero tracks and gets the same limit error
    // as an empty list.
    assertEquals(limit, error("['deleteTracks', 2, {'uris': ['content://media/external_primary/audio/media/99']}]"));
    assertEquals(limit, error("['deleteTracks', 3, {'uris': []}]"));
    // Neither refused request opened a dialog, so there is nothing to approve.
    assertThrows(IllegalStateException.class, () -> host.run("['approve']"));
    String beta = uri("beta");
    StringBuilder uris = new StringBuilder("'content://media/external_primary/audio/media/99'");
    // Adds 2001 copies of one library URI after the unknown one. They count as one track, so the
    // request stays within the limit and only beta is deleted.
    for (int index = 0; index < 2001; index++) uris.append(", '").append(beta).append("'");
    host.run("['deleteTracks', 4, {'uris': [" + uris + "]}]");
    host.run("['approve']");
    assertEquals("1 deleted, cancelled false, ", outcome(4));
  }

  @Test public void onlyTracksReallyGoneAreReportedDeleted() throws Exception {
    library();
    String alpha = uri("Alpha"), beta = uri("beta");
    host.run("['delete', '" + alpha + "']");
    // Reports both URIs as deleted with no error, straight to the bridge. Another app has already
    // deleted Alpha, but beta still exists.
    MusicBridge.finishDelete(5, List.of(alpha, beta), false, "");
    // Lets the work the call posted run, so that its answer is sent.
    host.settle();
    // Only Alpha is really gone, so only it is listed, and an error is added because beta is still
    // there.
    assertEquals("1 deleted, cancelled false, 一部またはすべての曲を削除できませんでした", outcome(5));
    assertEquals(alpha, host.result(5).getJSONObject("data").getJSONArray("deleted").getString(0));
  }
}
