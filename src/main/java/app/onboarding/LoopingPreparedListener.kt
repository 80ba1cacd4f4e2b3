/*
 * Starts a prepared MediaPlayer and turns on looping, so a clip repeats endlessly.
 */
package app.onboarding

import android.media.MediaPlayer

/**
 * [MediaPlayer]のループ再生の処理
 */
internal object LoopingPreparedListener : MediaPlayer.OnPreparedListener
{
    override fun onPrepared(player: MediaPlayer) {
        player.start()
        player.setLooping(true)
    }
}
