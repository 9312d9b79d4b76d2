package app.renvatia.player

/** Track counts reported by VLC for audio, subtitles and video. */
data class VlcTracks(val audio: Int, val subtitles: Int, val video: Int)
