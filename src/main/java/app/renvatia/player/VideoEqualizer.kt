package app.renvatia.player

import org.videolan.libvlc.MediaPlayer

/**
 * Equalizer settings for the VLC engine: the pre-amp and each band's gain (dB), the preset they
 * came from if any, and the audio boost levels ([bass] and [virtualizer], 0 to 1000).
 */
data class VideoEqualizer(
    val preamp: Float = 0f,
    val bands: List<Float> = emptyList(),
    val bass: Int = 0,
    val virtualizer: Int = 0,
    val presetIndex: Int? = null,
) {
    /** The name of the preset these settings are, among [names]; null for settings of one's own. */
    fun preset(names: List<String>, frequencies: List<Float>): String? =
        presetIndex?.takeIf { bands.size == frequencies.size }?.let(names::getOrNull)

    companion object {
        /** VLC's preset [index] over [bandCount] bands. */
        fun forPreset(index: Int, bandCount: Int): VideoEqualizer {
            val eq = MediaPlayer.Equalizer.createFromPreset(index)
            return VideoEqualizer(eq.preAmp, (0 until bandCount).map(eq::getAmp), presetIndex = index)
        }
    }
}
