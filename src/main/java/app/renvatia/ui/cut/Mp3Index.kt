/*
 * The frames of an MP3 file (MPEG-1, 2 or 2.5 audio, layer III), found by walking the frame
 * headers after any ID3v2 tag: where each starts and when it plays. A clip is cut on frame bounds
 * (from the first frame that starts at or after the start mark to the last that ends by the end
 * mark) and written with an ID3v2.4 tag holding its title and artist.
 */
package app.renvatia.ui.cut

import java.io.File
import java.io.RandomAccessFile

class Mp3Index private constructor(
    /** Byte offset of each frame, and the end of the last one. */
    private val offsets: LongArray,
    /** Play time of each frame's start in ms, and the end of the last one. */
    private val times: LongArray,
) {
    val durationMs: Long get() = times.last()

    /** Writes the frames between [startMs] and [endMs] of [src] to [out], tagged [title] and [artist]. */
    fun cut(src: File, startMs: Long, endMs: Long, out: File, title: String, artist: String?) {
        val first = times.indexOfFirst { it >= startMs }.takeIf { it in 0 until offsets.size - 1 }
            ?: error("The clip starts after the track ends")
        val last = (times.indexOfLast { it <= endMs }).coerceAtMost(offsets.size - 1)
        require(last > first) { "The clip is shorter than one frame" }
        out.outputStream().use { o ->
            o.write(tag(title, artist))
            RandomAccessFile(src, "r").use { f ->
                val buf = ByteArray(64 * 1024)
                f.seek(offsets[first])
                var left = offsets[last] - offsets[first]
                while (left > 0) {
                    val n = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    o.write(buf, 0, n)
                    left -= n
                }
            }
        }
    }

    companion object {
        private val RATES = arrayOf(intArrayOf(11025, 12000, 8000), intArrayOf(0, 0, 0), intArrayOf(22050, 24000, 16000), intArrayOf(44100, 48000, 32000))
        private val KBPS_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val KBPS_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

        /** Indexes [file], telling [progress] the share of it read so far. Fails when it holds no MP3 frame. */
        fun load(file: File, progress: (Float) -> Unit): Mp3Index {
            val data = file.readBytes()
            val offsets = ArrayList<Long>()
            val times = ArrayList<Long>()
            var at = skipTag(data)
            var us = 0L
            while (at + 4 <= data.size) {
                val h = ((data[at].toInt() and 0xFF) shl 24) or ((data[at + 1].toInt() and 0xFF) shl 16) or
                    ((data[at + 2].toInt() and 0xFF) shl 8) or (data[at + 3].toInt() and 0xFF)
                val version = (h ushr 19) and 3
                val bitrate = (h ushr 12) and 15
                val rate = (h ushr 10) and 3
                if (h ushr 21 != 0x7FF || version == 1 || (h ushr 17) and 3 != 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                    if (offsets.isNotEmpty()) break
                    at++
                    continue
                }
                val sampleRate = RATES[version][rate]
                val v1 = version == 3
                val length = (if (v1) 144 else 72) * 1000 * (if (v1) KBPS_V1 else KBPS_V2)[bitrate] / sampleRate + ((h ushr 9) and 1)
                if (at + length > data.size) break
                offsets += at.toLong()
                times += us / 1000
                us += (if (v1) 1152 else 576) * 1_000_000L / sampleRate
                at += length
                if (offsets.size % 256 == 0) progress(at.toFloat() / data.size)
            }
            check(offsets.isNotEmpty()) { "Not an MP3 file" }
            offsets += at.toLong()
            times += us / 1000
            progress(1f)
            return Mp3Index(offsets.toLongArray(), times.toLongArray())
        }

        /** Where the audio starts: after an ID3v2 tag (its size is a syncsafe integer), or at 0. */
        private fun skipTag(d: ByteArray): Int =
            if (d.size >= 10 && d[0] == 'I'.code.toByte() && d[1] == 'D'.code.toByte() && d[2] == '3'.code.toByte())
                10 + (6..9).fold(0) { n, i -> (n shl 7) or (d[i].toInt() and 0x7F) } else 0

        /** An ID3v2.4 tag with the title (TIT2) and the artist (TPE1), UTF-8. */
        private fun tag(title: String, artist: String?): ByteArray {
            fun frame(id: String, text: String): ByteArray {
                val body = byteArrayOf(3) + text.toByteArray()
                return id.toByteArray() + syncsafe(body.size) + byteArrayOf(0, 0) + body
            }
            val frames = frame("TIT2", title) + (artist?.let { frame("TPE1", it) } ?: ByteArray(0))
            return "ID3".toByteArray() + byteArrayOf(4, 0, 0) + syncsafe(frames.size) + frames
        }

        private fun syncsafe(n: Int) = byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte())
    }
}
