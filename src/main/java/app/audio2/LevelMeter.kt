/*
 * Measures audio levels. Each buffer is rendered by the single upstream connection, and its
 * largest absolute sample is stored in a bounded history keyed by sample position. It is also
 * folded into a running peak that readPeak returns and resets.
 */
package app.audio2

import app.net.logDebug
import com.google.common.util.concurrent.AtomicDouble
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class LevelMeter(
  connection: MediaDecoders.AudioConnection,
  val sampleRate: Double,
) : MediaDecoders.ProcessingNode(1, connection) {
  private val peak = AtomicDouble(0.0)
  // Peak values keyed by the sample position of each processed buffer
  private val history = KeyedRingBuffer((sampleRate/2f).roundToInt().coerceAtLeast(5))
  private val sampleInterval = 1.0 / sampleRate
  override fun process(dst: FloatArray, time: Double, graph: MediaDecoders) {
    connections().single().process(dst, time, graph)
    var currentPeak = 0f
    val maxIndex = graph.framesPerBuffer * graph.channelCount
    for (x in 0..<maxIndex) {
      val v = abs(dst[x])
      currentPeak = max(currentPeak, v)
    }
    // Converts buffer time to a sample position, e.g. 0.5 s at 48000 Hz gives key 24000, the key
    // peakFor looks up.
    val historyKey = (time / sampleInterval).roundToInt()
    synchronized(history) {
      history.update(historyKey) { max(it, currentPeak) }
    }
    // Raise the shared peak without locking
    var p:Double
    do {
      p = peak.get()
    } while (!peak.compareAndSet(p, max(p, currentPeak.toDouble())))
  }

  fun peakFor(key: Int): Float {
    return synchronized(history) { history[key] }
  }

  fun readPeak():Float {
    // getAndSet reads and clears in one atomic step, so a peak raised by process in between is not
    // lost.
    return peak.getAndSet(0.0).toFloat().also {
      logDebug(this) {"LevelMeter: peak=$it"}
    }
  }
}
