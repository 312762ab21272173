/*
 * Calls MediaLibrary's static helpers directly on tracks built by hand: the folder tree counts,
 * the folder ids and the search keys.
 */
package jp.elteren.musicplayer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MediaLibraryTest {
  /**
   * Only volume and path are set; the folder helpers here need nothing more.
   */
  private static MediaLibrary.Track track(String volume, String path) {
    MediaLibrary.Track track = new MediaLibrary.Track();
    track.volume = volume;
    track.path = path;
    return track;
  }

  private static List<String> folders(List<MediaLibrary.Track> tracks, String parent) {
    List<String> out = new ArrayList<>();
    for (MediaLibrary.Folder folder : MediaLibrary.childFolders(tracks, parent)) {
      // Each folder is flattened to "id|name|count" so a whole level compares as one list.
      out.add(folder.id + "|" + folder.name + "|" + folder.count);
    }
    return out;
  }

  @Test public void childFoldersCountDescendants() {
    List<MediaLibrary.Track> tracks = Arrays.asList(
        track("external_primary", "Music/"), track("external_primary", "Music/Rock/"),
        track("external_primary", "Music/Rock/Live/"), track("external_primary", "Music2/"),
        track("1a2b-3c4d", "Songs/"));
    // At the root each volume is a folder whose id and name are the volume itself. Its count is
    // every track below it, so external_primary holds 4. The list is sorted, putting "1a2b-3c4d"
    // first.
    assertEquals(Arrays.asList("1a2b-3c4d|1a2b-3c4d|1", "external_primary|external_primary|4"),
        folders(tracks, ""));
    // Music counts 3: its own track plus those in Rock and Rock/Live.
    assertEquals(Arrays.asList("external_primary/Music|Music|3", "external_primary/Music2|Music2|1"),
        folders(tracks, "external_primary"));
    // Rock/Live is a grandchild, so it is not listed here; it only adds to Rock's count of 2.
    assertEquals(Arrays.asList("external_primary/Music/Rock|Rock|2"),
        folders(tracks, "external_primary/Music"));
  }

  @Test public void folderIdDropsTrailingSlashes() {
    // Trailing slashes are dropped and the path is joined to the volume with "/". A path of "/" or
    // null leaves only the volume.
    assertEquals("external/Music/Rock", MediaLibrary.folderId("external", "Music/Rock//"));
    assertEquals("external", MediaLibrary.folderId("external", "/"));
    assertEquals("external", MediaLibrary.folderId("external", null));
  }

  @Test public void searchKeyFoldsWidthAndCase() {
    // Full-width letters, digits and the ideographic space fold to ASCII and then to lower case;
    // null gives "".
    assertEquals("abc 123", MediaLibrary.searchKey("ＡＢＣ　１２３"));
    assertEquals("", MediaLibrary.searchKey(null));
  }
}
