/*
 * Plays one looping music track from a raw resource while the mc3Music preference is on. resume
 * builds a MediaPlayer on first use and prepares it asynchronously, and the wanted flag records
 * whether playback is still requested, so the prepared listener starts it only if no pause or
 * release came in between. release drops the player, so the next resume builds a new one, and
 * every player error or caught IllegalStateException ends in release.
 */
package com.renrivio.haku_x.mc3

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.renrivio.haku_x.data.AppPrefs

class Mc3Music(context: Context) {

    private val app = context.applicationContext

    private var player: MediaPlayer? = null

    /**
     * Stays false until the prepared listener runs; resume and pause skip start and pause before
     * then.
     */
    private var prepared = false

    private var wanted = false

    fun resume() {
        // With the preference off, the player is released rather than just paused.
        if (!AppPrefs(app).mc3Music) {
            release()
            return
        }
        wanted = true
        val current = player
        if (current == null) {
            create()
            return
        }
        // Still preparing; the prepared listener will start playback because wanted is now true.
        if (!prepared) return
        try {
            if (!current.isPlaying) current.start()
        } catch (_: IllegalStateException) {
            release()
        }
    }

    fun pause() {
        wanted = false
        val current = player ?: return
        if (!prepared) return
        try {
            if (current.isPlaying) current.pause()
        } catch (_: IllegalStateException) {
            release()
        }
    }

    fun release() {
        wanted = false
        prepared = false
        val current = player ?: return
        player = null
        try {
            current.release()
        } catch (cause: Exception) {
            Log.w("hakuX-mc3", "music release", cause)
        }
    }

    private fun create() {
        val id = Mc3Assets.rawId(app, "mc3_music")
        // An id of 0 is taken as no track, so no player is created.
        if (id == 0) return
        val created = MediaPlayer()
        try {
            val descriptor = app.resources.openRawResourceFd(id) ?: run {
                created.release()
                return
            }
            descriptor.use {
                created.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            created.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            created.isLooping = true
            created.setOnPreparedListener { mp ->
                prepared = true
                if (wanted) {
                    try {
                        mp.start()
                    } catch (_: IllegalStateException) {
                        release()
                    }
                }
            }
            created.setOnErrorListener { _, what, extra ->
                Log.w("hakuX-mc3", "music error $what/$extra")
                release()
                true
            }
            // The player is stored before prepareAsync so a later resume finds it and waits on
            // prepared instead of creating a second player.
            player = created
            prepared = false
            created.prepareAsync()
        } catch (cause: Exception) {
            Log.w("hakuX-mc3", "music could not start", cause)
            try {
                created.release()
            } catch (_: Exception) {
            }
            player = null
            prepared = false
        }
    }
}
