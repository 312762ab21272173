/*
 * Writes the files the test volumes hold. The length given to each WAV decides the durations that
 * the queries report.
 */
package jp.elteren.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Music folders made for a test: silent PCM WAV tracks and cover pictures. */
final class MusicFiles {
  private MusicFiles() {}

  static File wav(File folder, String name, int seconds) throws IOException {
    folder.mkdirs();
    // Mono 16-bit samples at 8000 Hz take 16000 bytes a second, so 2 seconds give 32000 data bytes
    // and a duration of 2000 ms.
    int data = 16000 * seconds;
    // A 44-byte header comes before the samples. The rest of the buffer stays zero-filled, which
    // is silence.
    ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is the file length minus 8, that is 36 + data. Then come the 16-byte fmt chunk
    // (PCM format 1, one channel, 8000 Hz, 16000 bytes a second, 2-byte frames, 16 bits) and the
    // data chunk's length.
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
    File file = new File(folder, name);
    Files.write(file.toPath(), wav.array());
    return file;
  }

  static void cover(File folder) throws IOException {
    // A 4×4 plain red bitmap is enough for the thumbnail tests, which only check that a PNG comes
    // back.
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (OutputStream out = new FileOutputStream(new File(folder, "cover.png"))) {
      // PNG is lossless, so the quality argument has no effect here.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
