/*
 * Backs the media store with an in-memory SQLite database for Robolectric tests, and lets tests
 * add images, videos, songs and a playable WAV as real files in the cache directory, with rows
 * that point at them. install registers the provider under the "media" authority and makes the
 * extractor shadow know a file descriptor by its first four bytes. Each add method that registers
 * an extractor track keys it by those bytes, so the app finds the track again when it opens the
 * file. The add methods insert through the app's content resolver, so install must run first;
 * query and openFile then serve the rows back by uri path.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * The device's media store for tests: a provider under the "media" authority over one SQLite
 * table per kind (images, video, audio, file), whose rows name files the test has made.
 */
class MediaStoreFake : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path makes the database live in memory, so its rows last only as long as this
        // provider.
        db = SQLiteDatabase.create(null)
        // All four tables share one set of columns, so row() and the kind-specific puts work in
        // any of them, and query picks the table by the name taken from the uri.
        for (t in listOf("images", "video", "audio", "file")) db.execSQL("CREATE TABLE $t (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, " +
            "title TEXT, mime_type TEXT, description TEXT, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER, _size INTEGER, " +
            "width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER, album TEXT, album_id INTEGER, artist TEXT, " +
            "is_music INTEGER, genre_id INTEGER, genre_name TEXT)")
        return true
    }

    /** content://media/external/<kind>/media[/id[/genres]] */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val s = uri.pathSegments
        if (s.size == 5 && s[4] == "genres")
            // A song holds at most one genre in its own columns, so its genres are zero or one
            // row, renamed to _id and name.
            return db.rawQuery("SELECT genre_id AS _id, genre_name AS name FROM audio WHERE _id = ? AND genre_id IS NOT NULL", arrayOf(s[3]))
        // The caller's selection and the uri's id are joined with AND; with neither, where stays
        // null and the whole table is returned. For example, "bucket_id = ?" on .../video/media/7
        // gives "bucket_id = ? AND _id = 7". toLong throws NumberFormatException on a non-numeric
        // id.
        val where = listOfNotNull(selection, if (s.size > 3) "_id = ${s[3].toLong()}" else null).joinToString(" AND ").ifEmpty { null }
        // sortOrder and args pass through unchanged.
        return db.query(s[1], projection, where, args, null, null, sortOrder)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val s = uri.pathSegments
        // _data holds the path the add methods wrote, a file in the cache directory.
        val path = db.rawQuery("SELECT _data FROM ${s[1]} WHERE _id = ?", arrayOf(s[3])).use { it.moveToFirst(); it.getString(0) }
        // The file is opened read-only whatever [mode] asks for.
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Appends the row id SQLite gave the new row, so on .../media the returned uri has the id as
     * segment 3, where query and openFile look for it.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert(uri.pathSegments[1], null, values).toString())
    /**
     * Nothing is ever deleted or updated; both report 0 rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * A getter, so it is read anew on each use and always gives the application of the test
         * now running.
         */
        private val app get() = RuntimeEnvironment.getApplication()

        /**
         * Must run before any add method, because they all insert through the content resolver
         * into this provider.
         */
        fun install(): MediaStoreFake = Robolectric.setupContentProvider(MediaStoreFake::class.java, "media").also {
            // the shadow extractor knows a file by its first four bytes
            DataSource.setFileDescriptorTransform { fd, offset ->
                String(ByteArray(4).also { FileInputStream(fd).channel.read(ByteBuffer.wrap(it), offset) }, Charsets.ISO_8859_1)
            }
        }

        /** A PNG of the given size in the media store; its content uri. */
        fun addImage(name: String, bucket: String, dateTaken: Long, width: Int = 64, height: Int = 48, description: String? = null): Uri {
            // A real PNG of a fresh, fully transparent bitmap, so decoding it gives back the width
            // and height asked for.
            val file = File(app.cacheDir, name)
            file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // width, height and description go only into the image's row; row() fills the columns
            // every kind shares.
            return app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row(file, name, "image/png", bucket, dateTaken).apply {
                put("width", width); put("height", height); put("description", description)
            })!!
        }

        /**
         * A file the shadow extractor reads as an MP4 with a video track of this size and length
         * ([magic] tells the files apart), in the media store.
         */
        fun addVideo(name: String, bucket: String, dateTaken: Long, magic: String, durationUs: Long, width: Int = 640, height: Int = 360, withVideo: Boolean = true): Uri {
            // The extractor finds the track only if the file's first four bytes equal [magic], so
            // [magic] needs exactly four ISO-8859-1 characters; 60 zero bytes follow.
            val file = File(app.cacheDir, name).apply { writeBytes(magic.toByteArray(Charsets.ISO_8859_1) + ByteArray(60)) }
            // With withVideo false, the track is 44.1 kHz stereo AAC only, so a video file without
            // a video track can be tested.
            val format = if (withVideo) MediaFormat.createVideoFormat("video/avc", width, height).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 30) }
                else MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
            // The track has no sample bytes; only its format and duration are served.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(magic), format.apply { setLong(MediaFormat.KEY_DURATION, durationUs) }, ByteArray(0))
            return app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row(file, name, "video/mp4", bucket, dateTaken).apply {
                // The store's duration is in milliseconds: a durationUs of 2_500_000 is stored as
                // 2500.
                put("width", width); put("height", height); put("duration", durationUs / 1000)
            })!!
        }

        /**
         * A 64-byte zero file with no extractor track, so only the store's columns describe the
         * song.
         */
        fun addSong(name: String, title: String, album: String, albumId: Long, artist: String, genreId: Long, genre: String): Uri {
            val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(64)) }
            // Every song goes in the bucket Music with date 0; album, artist and genre fill the
            // audio-only columns that the genres query reads.
            return app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row(file, name, "audio/mpeg", "Music", 0).apply {
                put("title", title); put("album", album); put("album_id", albumId); put("artist", artist); put("is_music", 1)
                put("genre_id", genreId); put("genre_name", genre)
            })!!
        }

        /**
         * A 1 s, 48 kHz mono WAV of a 1 kHz sine at about half volume, as a song in the media store: the shadow
         * extractor serves it (by its "RIFF" start) and a pass-through decoder decodes it.
         */
        fun addWav(name: String, title: String, artist: String): Uri {
            // 48000 mono 16-bit samples take 96000 bytes, which is one second at 48 kHz.
            val pcm = ByteBuffer.allocate(96000).order(ByteOrder.LITTLE_ENDIAN)
            // An amplitude of 16000 out of the 32767 a short holds is about half volume. Sample n
            // has phase 2π·1000·n/48000, so every 48 samples make one 1 kHz period.
            repeat(48000) { pcm.putShort((16000 * sin(2 * PI * 1000 * it / 48000)).toInt().toShort()) }
            // The 44-byte header gives a RIFF size of 36 plus the data size, a 16-byte fmt chunk
            // with PCM format 1, one channel, 48000 Hz, a byte rate of 96000 (48000 × 2), block
            // align 2 and 16 bits, then a 96000-byte data chunk.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 96000)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(48000).putInt(96000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(96000)
            // Keyed by "RIFF", the first four bytes of the file written below, which is how
            // install's transform finds it.
            val wav = DataSource.toDataSource("RIFF")
            // The track serves the PCM without the header, as audio/raw with a duration of
            // 1_000_000 µs.
            ShadowMediaExtractor.addTrack(wav, MediaFormat.createAudioFormat("audio/raw", 48000, 1).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }, pcm.array())
            ShadowMediaMetadataRetriever.addMetadata(wav, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
            // Lists a codec named test.raw.decoder for audio/raw at 48 kHz mono, so a codec lookup
            // for the track's format finds it.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 48000, 1)).build()).build())
            // The decoder copies each input buffer to its output unchanged, with 4096-byte buffers
            // both ways, so the decoded PCM equals the samples.
            ShadowMediaCodec.addDecoder("test.raw.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
            // The file on disk is the header followed by the PCM; the extractor takes only its
            // first four bytes from it and serves the registered samples.
            val file = File(app.cacheDir, name).apply { writeBytes(header.array() + pcm.array()) }
            // Like addSong, the row goes in the bucket Music with date 0, here typed audio/x-wav.
            return app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row(file, name, "audio/x-wav", "Music", 0).apply {
                put("title", title); put("artist", artist); put("is_music", 1)
            })!!
        }

        /** A row under [id] in the table of [kind] (a media store content uri) naming the file at [path]. */
        fun addRow(kind: Uri, id: Long, mime: String, name: String, path: String): Uri = app.contentResolver.insert(kind, ContentValues().apply {
            // The caller chooses _id, so the returned uri ends in that id; no file is made, and
            // [path] is stored as given.
            put("_id", id); put("_data", path); put("_display_name", name); put("mime_type", mime)
        })!!

        /**
         * These are the columns every add method shares. The title is the name up to its first
         * dot, and bucket_id is the bucket name's hashCode as text, so one bucket name always
         * gives one id.
         */
        private fun row(file: File, name: String, mime: String, bucket: String, dateTaken: Long) = ContentValues().apply {
            put("_data", file.path); put("_display_name", name); put("title", name.substringBefore('.')); put("mime_type", mime)
            put("bucket_id", bucket.hashCode().toString()); put("bucket_display_name", bucket); put("datetaken", dateTaken)
            // Read after the file is written, so it is the size on disk.
            put("_size", file.length())
        }
    }
}
