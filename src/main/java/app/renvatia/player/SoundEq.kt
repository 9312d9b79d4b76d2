/*
 * Holds one 10-band equaliser setting and applies it to audio. UI calls to choose, setBand and
 * setEnabled all go through apply, which updates the observable settings, publishes a volatile
 * gain snapshot for the audio thread, bumps version and saves the setting to preferences. load
 * must run once first, or nothing is saved. Each Processor compares the shared version against the
 * one it last built. On a mismatch it redesigns the band filters and the input attenuation before
 * filtering the next buffer, so gain changes take effect at buffer boundaries.
 */
package app.renvatia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 10-band tone control (EQ) applied in software as a Media3 AudioProcessor.
 * Pure Kotlin biquads (RBJ cookbook peaking / low-shelf / high-shelf), with
 * pre-attenuation and a soft clipper so boosts don't push the signal into
 * digital clipping.
 */
object SoundEq {

    /** The 10 band centre frequencies (Hz). */
    val FREQS = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)
    /**
     * setBand clamps every band to ±MAX_DB, and all preset gains lie inside that range.
     */
    const val MAX_DB = 12f

    /**
     * Each gains array holds one dB value per entry of FREQS, in the same order, so it must have
     * exactly FREQS.size values.
     */
    enum class Preset(val gains: FloatArray) {
        Flat(floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
        Bass(floatArrayOf(8f, 7f, 5f, 2.5f, 0f, -0.5f, 0f, 0f, 0f, 0f)),
        Treble(floatArrayOf(-1f, -1f, 0f, 0f, 0f, 1f, 3f, 5f, 6.5f, 7f)),
        Vocal(floatArrayOf(-3f, -2.5f, -1f, 1f, 3f, 4f, 3.5f, 1.5f, 0f, -1f)),
        Rock(floatArrayOf(5f, 4f, 2.5f, -1f, -2f, -1f, 1.5f, 3.5f, 4.5f, 5f)),
        Dance(floatArrayOf(6.5f, 5.5f, 2.5f, 0f, -1f, 0.5f, 1.5f, 3f, 4f, 4.5f)),
        Soft(floatArrayOf(-1f, 0f, 1f, 1.5f, 1f, 0.5f, -0.5f, -2f, -3.5f, -4.5f)),
    }

    /**
     * A null preset means the gains match no preset. The gains list is indexed like FREQS.
     */
    data class Settings(val enabled: Boolean, val preset: Preset?, val gains: List<Float>)

    /** UI-observable state (never-equal, so every apply notifies observers). */
    val settings: MutableState<Settings> = mutableStateOf(Settings(false, Preset.Flat, Preset.Flat.gains.toList()), neverEqualPolicy())

    /** Audio-thread snapshot: bumped on change; the processor rebuilds coefs lazily. */
    @Volatile internal var live = FloatArray(10)
    /**
     * Processor compares this against its own built counter to decide when to redesign its
     * filters.
     */
    @Volatile internal var version = 0
    /**
     * Stays false when disabled or when every gain is within 0.05 dB of zero, which makes the
     * processor copy audio through untouched.
     */
    @Volatile internal var on = false

    /**
     * Stays null until load runs, so earlier calls to apply change state but save nothing.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Runs only once, because a non-null prefs makes later calls return immediately.
     */
    fun load(ctx: Context) {
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences("sound_eq", Context.MODE_PRIVATE)
        prefs = p
        // Stored gains are comma-joined floats. Unparsable entries are dropped, and any count
        // other than 10 falls back to Flat.
        val gains = p.getString("gains", null)?.split(',')
            ?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == FREQS.size }
            ?: Preset.Flat.gains.toList()
        // An empty or unknown stored name yields a null preset. persist = false avoids writing
        // back the values just read.
        apply(Settings(p.getBoolean("enabled", false),
            p.getString("preset", "Flat")?.let { n -> Preset.entries.firstOrNull { it.name == n } },
            gains), persist = false)
    }

    /**
     * Choosing a preset always turns the equaliser on.
     */
    fun choose(p: Preset) = apply(Settings(true, p, p.gains.toList()))

    fun setBand(band: Int, value: Float) {
        val g = settings.value.gains.toMutableList()
        // band must be 0..9 or the list access throws. Setting any band also enables the
        // equaliser.
        g[band] = value.coerceIn(-MAX_DB, MAX_DB)
        // Keep the preset only while the gains still match it, else none.
        val match = Preset.entries.firstOrNull { p -> p.gains.indices.all { kotlin.math.abs(p.gains[it] - g[it]) < 0.05f } }
        apply(Settings(true, match, g))
    }

    /**
     * Only the enabled flag changes; the preset and gains are kept.
     */
    fun setEnabled(v: Boolean) = apply(settings.value.copy(enabled = v))

    private fun apply(s: Settings, persist: Boolean = true) {
        settings.value = s
        // A fresh array is assigned before version is bumped, and the audio thread never mutates
        // it.
        live = s.gains.toFloatArray()
        on = s.enabled && s.gains.any { kotlin.math.abs(it) >= 0.05f }
        version++
        if (persist) prefs?.edit()
            ?.putBoolean("enabled", s.enabled)
            ?.putString("preset", s.preset?.name.orEmpty())
            ?.putString("gains", s.gains.joinToString(","))
            ?.apply()
    }

    /**
     * Each call returns a new instance with its own filter state and build counter.
     */
    fun processor(): AudioProcessor = Processor()

    /** Combined magnitude response (dB) of [gains] at [freq]Hz. */
    fun responseDb(gains: List<Float>, freq: Float, rate: Int = 48000): Float {
        // Normalised angular frequency. For example, 1 kHz at 48 kHz gives about 0.131 rad per
        // sample.
        val w = 2.0 * Math.PI * freq / rate
        var re = 1.0; var im = 0.0
        for (b in FREQS.indices) {
            // Uses the same skip rule as Processor.rebuild, so the plotted curve matches the bands
            // actually filtered.
            if (kotlin.math.abs(gains[b]) < 0.05f || FREQS[b] >= rate * 0.45f) continue
            val c = Biquad.design(b, FREQS[b], gains[b], rate)
            // H = (b0 + b1 z^-1 + b2 z^-2) / (a0 + a1 z^-1 + a2 z^-2), a0 == 1.
            val nr = c[0] + c[1] * Math.cos(-w) + c[2] * Math.cos(-2 * w)
            val ni = c[1] * Math.sin(-w) + c[2] * Math.sin(-2 * w)
            val dr = 1 + c[3] * Math.cos(-w) + c[4] * Math.cos(-2 * w)
            val di = c[3] * Math.sin(-w) + c[4] * Math.sin(-2 * w)
            // Complex division of numerator by denominator: multiply by the conjugate and divide
            // by |den|².
            val d = dr * dr + di * di
            val hr = (nr * dr + ni * di) / d
            val hi = (ni * dr - nr * di) / d
            val (pr, pi) = re to im
            // The cascade response is the complex product of all band responses.
            re = pr * hr - pi * hi; im = pr * hi + pi * hr
        }
        // With every band skipped the product stays 1, so the result is 0 dB.
        return (20 * log10(sqrt(re * re + im * im))).toFloat()
    }

    /** RBJ cookbook biquad coefficients: b0, b1, b2, a1, a2, normalised by a0. */
    object Biquad {
        fun design(band: Int, freq: Float, gainDb: Float, rate: Int): DoubleArray {
            // The cookbook amplitude term. +12 dB gives 10^(0.3), which is about 1.995.
            val a = 10.0.pow(gainDb / 40.0)
            val w = 2.0 * Math.PI * freq / rate
            val cosw = Math.cos(w); val sinw = Math.sin(w)
            val isShelf = band == 0 || band == FREQS.size - 1
            val s = if (isShelf) {
                // Shelves use 2·√A·alpha, with alpha = sin w/2·√2, the cookbook's shelf slope of
                // 1. Peaking bands use alpha = sin w/(2·1.2).
                val q2 = 0.5 * sinw * sqrt(2.0)      // slope ~ 1.0
                sqrt(a) * 2.0 * q2
            } else sinw / (2.0 * 1.2)   // Q ~ 1.2 peaking
            // Six's data-class component functions supply the destructuring into the six raw
            // coefficients.
            val (b0, b1, b2, a0, a1, a2) = when (band) {
                0 -> { // low shelf
                    Six(a * ((a + 1) - (a - 1) * cosw + s), 2 * a * ((a - 1) - (a + 1) * cosw),
                        a * ((a + 1) - (a - 1) * cosw - s), (a + 1) + (a - 1) * cosw + s,
                        -2 * ((a - 1) + (a + 1) * cosw), (a + 1) + (a - 1) * cosw - s)
                }
                FREQS.size - 1 -> { // high shelf
                    Six(a * ((a + 1) + (a - 1) * cosw + s), -2 * a * ((a - 1) + (a + 1) * cosw),
                        a * ((a + 1) + (a - 1) * cosw - s), (a + 1) - (a - 1) * cosw + s,
                        2 * ((a - 1) - (a + 1) * cosw), (a + 1) - (a - 1) * cosw - s)
                }
                else -> { // peaking
                    Six(1 + s * a, -2 * cosw, 1 - s * a, 1 + s / a, -2 * cosw, 1 - s / a)
                }
            }
            // Dividing by a0 makes the leading denominator coefficient 1, so it is omitted from
            // the returned array.
            return doubleArrayOf(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
        data class Six(val a: Double, val b: Double, val c: Double,
                       val d: Double, val e: Double, val f: Double)
    }

    /** Audio-thread biquad bank. One instance per pipeline — state is per-channel. */
    class Processor : BaseAudioProcessor() {
        /**
         * Per-band coefficients in design's order: b0, b1, b2, a1, a2.
         */
        private var coef = Array(FREQS.size) { DoubleArray(5) }
        private var active = BooleanArray(FREQS.size)
        /**
         * Transposed direct-form II delay states, indexed [channel][band] and sized in
         * onConfigure.
         */
        private var z1 = emptyArray<DoubleArray>()
        private var z2 = emptyArray<DoubleArray>()
        /**
         * -1 never equals version (which starts at 0), so the first filtered buffer always
         * triggers a rebuild.
         */
        private var built = -1
        /**
         * Linear input gain set by rebuild; 1.0 means no attenuation.
         */
        private var pre = 1.0

        /**
         * Filtering neither adds nor removes samples, so duration is unchanged.
         */
        override fun getDurationAfterProcessorApplied(durationUs: Long): Long = durationUs

        public override fun onConfigure(input: AudioFormat): AudioFormat {
            // Only 16-bit PCM and float PCM are handled. Any other encoding is rejected, and the
            // pipeline must not use this processor for it.
            if (input.encoding != C.ENCODING_PCM_16BIT &&
                input.encoding != C.ENCODING_PCM_FLOAT)
                throw UnhandledAudioFormatException(input)
            z1 = Array(input.channelCount) { DoubleArray(FREQS.size) }
            z2 = Array(input.channelCount) { DoubleArray(FREQS.size) }
            // The sample rate or channel count may have changed, so coefficients are forced to
            // rebuild.
            built = -1
            return input
        }

        /**
         * Clearing the delay lines stops the previous audio's filter tail from ringing into the
         * next stream.
         */
        override fun onFlush() { z1.forEach { it.fill(0.0) }; z2.forEach { it.fill(0.0) } }

        private fun rebuild(rate: Int) {
            val v = version
            val g = live
            for (b in FREQS.indices) {
                // A band is skipped when its gain is negligible or it sits above 0.45·rate. For
                // example, at 32 kHz the 16 kHz band is skipped, since 16000 ≥ 14400.
                active[b] = kotlin.math.abs(g[b]) >= 0.05f && FREQS[b] < rate * 0.45f
                if (active[b]) coef[b] = Biquad.design(b, FREQS[b], g[b], rate)
            }
            // Pre-attenuate by half of the worst boost found on a 20 Hz–20 kHz sweep.
            val peak = (0..48).maxOf { i -> responseDb(g.toList(), 20f * (1000.0).pow((i / 48f).toDouble()).toFloat(), rate) }
            val comp = max(0f, peak)
            // Half the peak boost is removed. A peak of 8 dB gives 10^(−0.2), about 0.631 (−4 dB);
            // cuts only leave pre at 1.0.
            pre = 10.0.pow(-comp * 0.5 / 20.0)
            built = v
        }

        public override fun queueInput(input: ByteBuffer) {
            val n = input.remaining()
            if (n == 0) return
            val out = replaceOutputBuffer(n)
            // Bypass still goes through the output buffer, so the output is a straight copy of the
            // input.
            if (!on) { out.put(input); out.flip(); return }
            val fmt = inputAudioFormat
            val rate = fmt.sampleRate
            val ch = fmt.channelCount
            val isFloat = fmt.encoding == C.ENCODING_PCM_FLOAT
            // The rate comes from the configured input format, so coefficients match the stream
            // currently playing.
            if (built != version) rebuild(rate)
            // Samples are interleaved by channel, so one frame holds one sample per channel.
            val frameBytes = (if (isFloat) 4 else 2) * ch
            while (input.remaining() >= frameBytes) {
                for (c in 0 until ch) {
                    // 16-bit samples are scaled into [-1, 1) by dividing by 32768.
                    var x = if (isFloat) input.float.toDouble()
                            else input.short / 32768.0
                    x *= pre  // attenuate ahead of the potentially-boosting band sum
                    val z1c = z1[c]; val z2c = z2[c]
                    for (b in coef.indices) {
                        if (!active[b]) continue
                        val k = coef[b]
                        // Transposed direct-form II step. Each active band's output becomes the
                        // next band's input, forming a series cascade.
                        val y = k[0] * x + z1c[b]
                        z1c[b] = k[1] * x - k[3] * y + z2c[b]
                        z2c[b] = k[2] * x - k[4] * y
                        x = y
                    }
                    // Backstop soft clipper: starts about 1.4 dB below full scale
                    // and rounds peaks off smoothly towards ±1.
                    val tr = 0.85
                    val ax = kotlin.math.abs(x)
                    // Above 0.85 the magnitude is compressed towards 1. For example, 1.0 becomes
                    // 0.85 + 0.15·tanh(1), about 0.964.
                    if (ax > tr) x = (if (x < 0) -1.0 else 1.0) * (tr + 0.15 * kotlin.math.tanh((ax - tr) / 0.15))
                    // Float output stays as is. 16-bit output is scaled by 32767 and clamped to
                    // the short range.
                    if (isFloat) out.putFloat(x.toFloat())
                    else out.putShort((x * 32767.0).toInt().coerceIn(-32768, 32767).toShort())
                }
            }
            // Trailing bytes that do not fill a whole frame are copied unfiltered, so the output
            // size matches the input.
            while (input.hasRemaining()) out.put(input.get())
            // Flipping readies the output buffer for the next processor to read.
            out.flip()
        }
    }
}
