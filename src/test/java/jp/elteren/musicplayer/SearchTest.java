/*
 * Runs searchTracks on the fixture library, with a query and an optional folder to search within.
 */
package jp.elteren.musicplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SearchTest extends Fixture {
  @Test public void searchFindsTracksAcrossTheLibrary() throws Exception {
    library();
    assertEquals("Alpha", titles(data("['searchTracks', 2, 'alpha', '']")));
  }

  @Test public void searchRules() throws Exception {
    library();
    // File names are searched as well, and case is ignored, so ".WAV" matches every track.
    assertEquals("Alpha,beta,Delta,Gamma", titles(data("['searchTracks', 2, '.WAV', '']")));
    // The query is folded like the stored keys, so full-width text matches.
    assertEquals("beta", titles(data("['searchTracks', 3, 'ＢＥＴ', '']")));
    assertEquals("Alpha,beta,Gamma", titles(data("['searchTracks', 4, 'a', 'external_primary/Music']")));
    // The folder scope includes subfolders; only Gamma is under Rock.
    assertEquals("Gamma", titles(data("['searchTracks', 5, 'a', 'external_primary/Music/Rock']")));
    // A query of only spaces finds nothing.
    assertEquals("", titles(data("['searchTracks', 6, '  ', '']")));
    host.run("['delete', '" + uri("Alpha") + "']");
    // A track that another app deleted drops out of the search.
    assertEquals("", titles(data("['searchTracks', 7, 'alpha', '']")));
  }
}
