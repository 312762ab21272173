/*
 * Checks how AudioFormats picks a container MIME type from a file name and a reported MIME type,
 * and how that choice decides whether a file joins the library.
 */
package jp.elteren.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioFormatsTest {
  @Test public void extensionWinsOverMime() {
    // The extension after the last dot wins, whatever its case: "a.b.MP3" gives audio/mpeg even
    // though the reported type says FLAC.
    assertEquals("audio/mpeg", AudioFormats.containerMimeType("a.b.MP3", "audio/flac"));
    assertEquals("audio/ogg", AudioFormats.containerMimeType("voice.opus", null));
  }

  @Test public void mimeIsTheFallbackWithoutParametersOrCase() {
    // The reported type is trimmed and lowercased, and anything after ';' is dropped, before it is
    // mapped.
    assertEquals("audio/wav", AudioFormats.containerMimeType("song", " Audio/X-WAV; codecs=1"));
    // A trailing dot gives an empty extension, so the reported type decides.
    assertEquals("audio/mp4", AudioFormats.containerMimeType("song.", "audio/x-m4a"));
    assertEquals("audio/aac", AudioFormats.containerMimeType(null, "audio/mp4a-latm"));
  }

  @Test public void unknownNameAndMimeIsNotMusic() {
    assertNull(AudioFormats.containerMimeType("notes.txt", "text/plain"));
    assertFalse(AudioFormats.includeInLibrary(false, "notes.txt", "text/plain"));
    // With the first argument true, even a file of unknown type joins the library.
    assertTrue(AudioFormats.includeInLibrary(true, "notes.txt", "text/plain"));
    assertTrue(AudioFormats.includeInLibrary(false, "song.flac", null));
  }
}
