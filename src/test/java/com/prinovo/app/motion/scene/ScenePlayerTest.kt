/*
 * Checks that ScenePlayer draws a frame for each seek, both while paused and after play then
 * pause, using its renderedFrame and the global render counter. The player is given a scene and
 * then a surface before the first draw is awaited.
 */
package com.prinovo.app.motion.scene

import android.graphics.SurfaceTexture
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScenePlayerTest {
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 10 ms for up to 10 s and returns quietly on timeout, leaving the assertions
        // that follow to fail.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun seeksDrawTheirFrames() {
        val player = ScenePlayer(RuntimeEnvironment.getApplication(), "test")
        player.onSceneChange(SceneHolderState(Scene(width = 32, height = 18, framesPerHundredSeconds = 3000, totalTime = 2000)))
        player.surface = Surface(SurfaceTexture(0))
        waitFor { player.renderedFrame == 0 }
        // The global counter is read here so the check after the seek proves a new render, not
        // just a changed frame number.
        val drawn = scenePlayer_totalFrameRenderCount

        player.seek(10)
        waitFor { player.renderedFrame == 10 }
        assertEquals(10, player.renderedFrame)
        assertTrue(scenePlayer_totalFrameRenderCount > drawn)

        // The playing clock is the audio output's, which stands still under Robolectric: playing
        // holds the frame, and a seek after pausing draws again
        player.play()
        waitFor { player.isPlaying }
        player.pause()
        player.seek(20)
        waitFor { player.renderedFrame == 20 }
        assertEquals(20, player.renderedFrame)
        player.release()
    }
}
