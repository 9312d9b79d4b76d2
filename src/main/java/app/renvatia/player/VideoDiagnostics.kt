/*
 * Writes video playback diagnostics to LogBus under a label made from the engine name and a
 * counter. The source's local and protected flags are logged when an instance is created. audio()
 * adds the current media volume and the distinct output device types to a message.
 */
package app.renvatia.player

import android.content.Context
import android.media.AudioManager
import app.renvatia.LogBus
import java.util.concurrent.atomic.AtomicInteger

/**
 * 把视频播放诊断信息写入 LogBus。
 */
internal class VideoDiagnostics(private val ctx: Context, engine: String, source: VideoSource) {
    /**
     * The counter is shared by all instances, so labels run #1, #2, #3 in creation order.
     */
    private val label: String = "$engine#${next.incrementAndGet()}"

    init { write("init local=${source.local} protected=${source.`private`}") }

    fun write(message: String) = LogBus.log("VIDEO", "$label $message")

    fun audio(message: String) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .map { it.type }.distinct().joinToString(",")
        val volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        write("$message mediaVolume=$volume/$max outputs=$outputs")
    }

    companion object { private val next = AtomicInteger() }
}
