/*
 * Writes a track's bytes to alarm_sounds/<id>.audio in app files, replacing any earlier copy, and
 * returns the absolute path.
 */
package app.renvatia.ui

import android.content.Context
import app.renvatia.net.MusicApi
import java.io.File

internal suspend fun writeAlarmSound(ctx: Context, t: MusicApi.Track, bytes: ByteArray): String { val dir = File(ctx.filesDir, "alarm_sounds").apply { mkdirs() }; val f = File(dir, "${t.id}.audio"); f.writeBytes(bytes); return f.absolutePath }
