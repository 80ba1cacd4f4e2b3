/*
 * Defines the closed set of events in a frame stream: a change from one set of frames to another,
 * a single frame, a keyframe, and the end of the stream. Each data-carrying event compares and
 * hashes by its fields, so equal events are interchangeable in sets and maps.
 */
package app.frames

internal sealed class FrameEvent {
    /**
     * Set equality ignores order, so {1,2} to {3} equals {2,1} to {3}.
     */
    class FrameChangeMarker(val oldFrames: Set<Int>, val newFrames: Set<Int>) : FrameEvent() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FrameChangeMarker) return false

            if (oldFrames != other.oldFrames) return false
            if (newFrames != other.newFrames) return false

            return true
        }

        override fun hashCode(): Int {
            var result = oldFrames.hashCode()
            result = 31 * result + newFrames.hashCode()
            return result
        }

        override fun toString(): String {
            return "FrameChangeMarker(oldFrames=$oldFrames, newFrames=$newFrames)"
        }
    }

    class FrameMarker protected constructor(): FrameEvent() {
        /**
         * Starts at 0, and only code inside FrameMarker can assign it.
         */
        var frame: Int = 0
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FrameMarker) return false

            if (frame != other.frame) return false

            return true
        }

        override fun hashCode(): Int {
            // The frame number itself serves as the hash, matching equals, which compares only the
            // frame.
            return frame
        }

        override fun toString(): String {
            return "FrameMarker(frame=$frame)"
        }
    }

    class KeyframeMarker(val frame: Int): FrameEvent() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is KeyframeMarker) return false

            if (frame != other.frame) return false

            return true
        }

        override fun hashCode(): Int {
            return frame
        }

        override fun toString(): String {
            return "KeyframeMarker(frame=$frame)"
        }
    }

    /**
     * A single shared instance, so identity equality is enough.
     */
    object EndMarker: FrameEvent()
}
