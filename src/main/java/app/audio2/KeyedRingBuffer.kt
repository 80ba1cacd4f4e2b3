package app.audio2

// A Ring Buffer that keeps track of values and the key they are associated with
class KeyedRingBuffer(private val capacity: Int) {
  private val keys = IntArray(capacity)
  private val values = FloatArray(capacity)
  private var initial = 0f
  private var head = 0
  private var count = 0

  operator fun get(key:Int): Float {
    // Scans newest to oldest; a missing key yields initial, 0f.
    repeat(count) {
      if (keys[(head + it) % capacity] == key) return values[(head + it) % capacity]
    }
    return initial
  }

  fun update(key: Int, modifier: (Float)->Float) {
    val currentHead = head
    repeat(count) {
      if (keys[(currentHead+it) % capacity] == key) {
        values[(currentHead+it) % capacity] = modifier(values[(currentHead+it) % capacity])
        return
      }
    }
    // Insert the value if it doesn't exist.
    head = (head + capacity - 1) % capacity
    keys[head] = key
    count = (count + 1).coerceAtMost(capacity)
    values[head] = modifier(initial)
  }
}
