package jp.elteren.musicplayer;

import java.util.Locale;

// Decides which MediaStore rows are music and which container MIME type
// they are exposed with.
final class AudioFormats {
  private AudioFormats() {}

  /**
   * A row counts as music when MediaStore flags it as music or when its name or MIME maps to a
   * known container, so an unflagged "song.flac" is still included.
   */
  static boolean includeInLibrary(boolean registeredAsMusic, String fileName, String mimeType) {
    return registeredAsMusic || containerMimeType(fileName, mimeType) != null;
  }

  static String containerMimeType(String fileName, String mimeType) {
    // A known file extension wins; the registered MIME is only a fallback
    // for names whose extension is missing or not recognized.
    String extension = "";
    if (fileName != null) {
      // lastIndexOf makes "a.b.MP3" yield "mp3". A name with no dot, or one ending in a dot, gives
      // an empty extension and falls through to the MIME checks.
      int dot = fileName.lastIndexOf('.');
      extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
    switch (extension) {
      case "m4a":
        return "audio/mp4";
      case "aac":
      case "adts":
        return "audio/aac";
      case "ogg":
      case "oga":
      case "opus":
        return "audio/ogg";
      case "flac":
        return "audio/flac";
      case "wav":
      case "wave":
        return "audio/wav";
      case "mp3":
        return "audio/mpeg";
    }
    if (mimeType == null) {
      return null;
    }
    // Strip MIME parameters such as "; codecs=..." before normalizing.
    int parameter = mimeType.indexOf(';');
    String base = (parameter >= 0 ? mimeType.substring(0, parameter) : mimeType)
        .trim().toLowerCase(Locale.ROOT);
    switch (base) {
      case "audio/mp4":
      case "audio/x-m4a":
        return "audio/mp4";
      case "audio/aac":
      case "audio/aac-adts":
      case "audio/x-aac":
      case "audio/mp4a-latm":
        return "audio/aac";
      case "audio/ogg":
      case "application/ogg":
      case "audio/vorbis":
      case "audio/opus":
        return "audio/ogg";
      case "audio/flac":
      case "audio/x-flac":
        return "audio/flac";
      case "audio/wav":
      case "audio/wave":
      case "audio/x-wav":
      case "audio/vnd.wave":
        return "audio/wav";
      case "audio/mpeg":
      case "audio/mp3":
      case "audio/x-mp3":
        return "audio/mpeg";
    }
    // null means neither the extension nor the MIME maps to a known container.
    return null;
  }
}
