/*
 * Groups four immutable data classes under one object as value holders with no logic; equality,
 * hashing and copy come from the generated data-class members.
 */
package app.renvatia.net

object MusicApi {

    /**
     * latestAt is held as a String, so any date parsing or ordering happens outside this class.
     */
    data class NewsCategory(
        val grantId: String, val handle: String, val folder: String?,
        val count: Int, val latestAt: String
    )

    data class Person(val name: String, val role: String?, val photoUrl: String?)

    data class Playlist(val id: String, val title: String, val description: String?, val trackIds: List<String>)

    data class Season(
        val season: Int, val name: String, val episodes: Int,
        val posterUrl: String?, val year: Int?
    )

}
