package media.codec

/** A sample was read into the caller's buffer, which now ends where the sample does. */
class Sample(val ptsUs: Long) : ReadResult()

/** The track has no more samples. */
object EndOfStream : ReadResult()
