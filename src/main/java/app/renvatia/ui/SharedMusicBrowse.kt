/*
 * Encodes shared targets as synthetic Browse group keys and decodes them back. sharedMusicGroup
 * builds a key, isSharedMusicGroup recognizes one, and sharedMusicTracks filters an already loaded
 * track list by it.
 */
package app.renvatia.ui

import app.renvatia.net.MusicApi

// Pure helpers for browsing Music sharing groups as search-style pages.
//
// A shared grant or shared song is represented by a synthetic Browse group key
// rather than a real artist. The keys start with a NUL character.
internal const val SHARED_GRANT_PREFIX = "\u0000grant:"
internal const val SHARED_SONG_PREFIX = "\u0000song:"

/**
 * A null group is never shared.
 */
internal fun isSharedMusicGroup(group: String?): Boolean =
    group != null && (group.startsWith(SHARED_GRANT_PREFIX) || group.startsWith(SHARED_SONG_PREFIX))

/** Browse group key for a shared target: a song key when a song target id is present, otherwise a grant key. */
internal fun sharedMusicGroup(target: TabRequests.SharedTarget): String = when {
    // A song target without a targetId falls back to a grant key.
    target.type == "song" && target.targetId != null -> SHARED_SONG_PREFIX + target.targetId
    else -> SHARED_GRANT_PREFIX + target.grantId
}

/**
 * The subset of the caller's loaded shared-track index that belongs to one
 * synthetic Music share group.
 */
internal fun sharedMusicTracks(
    tracks: List<MusicApi.Track>,
    group: String,
): List<MusicApi.Track> = when {
    group.startsWith(SHARED_SONG_PREFIX) -> {
        val targetId = group.removePrefix(SHARED_SONG_PREFIX)
        // Requiring a non-null sharedFrom keeps a track with the same id but no sharing source out
        // of the result.
        tracks.filter { it.sharedFrom != null && it.id == targetId }
    }
    group.startsWith(SHARED_GRANT_PREFIX) -> {
        val grantId = group.removePrefix(SHARED_GRANT_PREFIX)
        // A track whose sharedGrantId is null never matches, because the decoded grantId is never
        // null.
        tracks.filter { it.sharedGrantId == grantId }
    }
    else -> emptyList()
}
