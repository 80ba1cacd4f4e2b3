package app.frames

/** What the timeline marks while a clip, grip or keyframe is dragged. */
sealed class FrameEvent {
    /** No mark: the drag ended. */
    object EndMarker : FrameEvent()

    /** The clip's frames before the drag and where the drag has them now. */
    data class FrameChangeMarker(val fromFrames: Set<Int>, val toFrames: Set<Int>) : FrameEvent()

    /** The frame a keyframe is dragged to. */
    data class KeyframeMarker(val frame: Int) : FrameEvent()
}
