package jp.co.renbezo.jml.start;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.renbezo.stub.media.MediaStoreProvider;

/**
 * Robolectric 上の MediaStore: 代用品の MediaStoreProvider を "media" に登録し、曲を足す.
 */
public final class MediaStoreFixture {

    /**
     * Frames per second, used for both the WAV header and the extractor's MediaFormat, so the file
     * and the decoded track match in length.
     */
    private static final int SAMPLE_RATE = 8000;

    private MediaStoreFixture() {
    }

    /** MediaStoreProvider を authority "media" に登録する. */
    public static MediaStoreProvider register() {
        // Returns the provider instance Robolectric created for it.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
    }

    /**
     * 短い WAV ファイル(ステレオ 16bit、440Hz)を dir に書き、MediaStore に曲として登録する。
     * MediaPlayer と MediaMetadataRetriever の影に長さと曲情報を、MediaExtractor の影に PCM を教える。
     *
     * @return 曲ファイル
     */
    public static File addSong(Context context, File dir, String title, String artist, String album,
            int durationMs) throws IOException {
        dir.mkdirs();
        // The file is named after the title, so adding the same title twice rewrites the same
        // file.
        File file = new File(dir, title + ".wav");
        byte[] pcm = writeWav(file, durationMs);
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // An insert that returns no URI fails the song with IOException.
        if (uri == null) {
            throw new IOException("not inserted: " + path);
        }

        // Every shadow below is keyed by this path's DataSource, so it answers only when the app
        // opens the song by this same path.
        DataSource source = DataSource.toDataSource(path);
        // The second argument is the preparation delay; zero lets prepare finish at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        // VocalOff(MinusOnePlayer)のデコード用: PCM のトラックとそのまま通すデコーダ
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, SAMPLE_RATE, 2);
        // MediaFormat durations are in microseconds: 185000 ms gives 185000000.
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        ShadowMediaExtractor.addTrack(source, format, pcm);
        // The raw-audio decoder copies each input buffer to the output unchanged, with 4096-byte
        // buffers; it is registered again on every addSong.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        return file;
    }

    /** 長さ durationMs の WAV (PCM 16bit ステレオ) を書き、PCM 部分を返す. */
    private static byte[] writeWav(File file, int durationMs) throws IOException {
        // Long arithmetic keeps the product from overflowing int for long songs; 185000 ms gives
        // 8000 × 185000 / 1000 = 1480000 frames.
        int frames = (int) ((long) SAMPLE_RATE * durationMs / 1000);
        // Four bytes a frame, two channels of two bytes: 1480000 frames make 5920000 bytes of PCM.
        int dataSize = frames * 4;
        byte[] data = new byte[44 + dataSize];
        putAscii(data, 0, "RIFF");
        // The RIFF size counts everything after its own eight bytes: 44 + dataSize − 8.
        putInt(data, 4, 36 + dataSize);
        putAscii(data, 8, "WAVE");
        putAscii(data, 12, "fmt ");
        // A PCM format chunk is 16 bytes long.
        putInt(data, 16, 16);
        putShort(data, 20, 1);                // PCM
        putShort(data, 22, 2);                // ステレオ
        putInt(data, 24, SAMPLE_RATE);
        // Byte rate is frames per second times four bytes: 32000; block align is 4 and bits per
        // sample 16.
        putInt(data, 28, SAMPLE_RATE * 4);
        putShort(data, 32, 4);
        putShort(data, 34, 16);
        putAscii(data, 36, "data");
        putInt(data, 40, dataSize);
        for (int i = 0; i < frames; i++) {
            // The same sample goes to both channels, a 440 Hz sine with a peak of 8000.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            putShort(data, 44 + i * 4, sample);
            putShort(data, 46 + i * 4, sample);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // Returns only the PCM after the 44-byte header, as the extractor track expects.
        return Arrays.copyOfRange(data, 44, data.length);
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, low half first: 0x12345678 is written as 78 56 34 12.
     */
    private static void putInt(byte[] b, int off, int v) {
        putShort(b, off, v);
        putShort(b, off + 2, v >> 16);
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
