package com.lo.couple.ui

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** Lecture d'un message vocal dans l'app ; un seul à la fois. */
object VoicePlayer {
    /** Vrai pendant la lecture ; état Compose, les boutons suivent. */
    var playing by mutableStateOf(false)
        private set

    private var player: MediaPlayer? = null

    fun play(file: File) {
        // The previous player is released first, so at most one exists.
        stop()
        val next = MediaPlayer()
        try {
            next.setDataSource(file.path)
            // On completion, stop() releases this player and resets playing.
            next.setOnCompletionListener { stop() }
            next.prepare()
            next.start()
            // The player is stored only after start succeeds. On any failure it is released and
            // playing stays false, as set by stop() above.
            player = next
            playing = true
        } catch (e: Exception) {
            next.release()
        }
    }

    fun stop() {
        player?.release()
        player = null
        playing = false
    }
}
