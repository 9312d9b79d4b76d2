/*
 * The songs kept on the device for offline play, by track id. Music.play keeps only these when
 * the device is offline.
 */
package app.renvatia.player

import androidx.compose.runtime.mutableStateOf

/** Offline music. */
object Offline {
    private val downloaded = mutableStateOf<Set<String>>(emptySet())

    /** Whether the track with [id] is stored on the device. */
    fun isDownloaded(id: String): Boolean = id in downloaded.value
}
