/*
 * Defines a fixed set of chat wallpaper presets and maps each key to a label string resource and a
 * remote image URL. keys is the list that url checks a key against, while labelRes keeps its own
 * when table, so a new preset must be added to both for both lookups to work. Both lookups return
 * null for an unknown key. As an example, url("assets/", "ocean", dark = true, wide = true) trims
 * the trailing slash and builds "assets/graphics/chat-bg-ocean-dark-wide.webp". With dark = false
 * and wide left at false, the same call gives "assets/graphics/chat-bg-ocean-light.webp".
 */
package app.renvatia.ui

import app.renvatia.core.design.R

/** Chat wallpaper preset keys, with their labels and remote image URLs. */
object ChatWallpapers {
    /**
     * Callers that iterate keys see the presets in this order. url accepts a key only if it
     * appears here exactly, found by a linear scan of these thirty entries. The key text goes into
     * the file name unchanged, hyphens included.
     */
    val keys = listOf(
        "topo", "road", "camp",
        "forest", "mountains", "ocean", "stars", "rice", "postcards", "leaves",
        "mist-lake", "bamboo-trail", "island-bay", "mountain-pass",
        "lantern-camp", "desert-dunes", "sakura-river", "alpine-cabin",
        "waterfall-valley", "coastal-village", "lavender-hills", "rainy-window",
        "firefly-creek", "autumn-lane", "snow-lake", "sunflower-road",
        "terraced-valley", "star-observatory", "river-cafe", "canyon-river",
    )

    /**
     * Matching is exact and case-sensitive, so "Ocean", an empty string, or a key with stray
     * spaces all fall through to null, the same as any unlisted key.
     */
    fun labelRes(key: String): Int? = when (key) {
        "topo" -> R.string.chat_wallpaperTopo
        "road" -> R.string.chat_wallpaperRoad
        "camp" -> R.string.chat_wallpaperCamp
        "forest" -> R.string.chat_wallpaperForest
        "mountains" -> R.string.chat_wallpaperMountains
        "ocean" -> R.string.chat_wallpaperOcean
        "stars" -> R.string.chat_wallpaperStars
        "rice" -> R.string.chat_wallpaperRice
        "postcards" -> R.string.chat_wallpaperPostcards
        "leaves" -> R.string.chat_wallpaperLeaves
        "mist-lake" -> R.string.chat_wallpaperMistLake
        "bamboo-trail" -> R.string.chat_wallpaperBambooTrail
        "island-bay" -> R.string.chat_wallpaperIslandBay
        "mountain-pass" -> R.string.chat_wallpaperMountainPass
        "lantern-camp" -> R.string.chat_wallpaperLanternCamp
        "desert-dunes" -> R.string.chat_wallpaperDesertDunes
        "sakura-river" -> R.string.chat_wallpaperSakuraRiver
        "alpine-cabin" -> R.string.chat_wallpaperAlpineCabin
        "waterfall-valley" -> R.string.chat_wallpaperWaterfallValley
        "coastal-village" -> R.string.chat_wallpaperCoastalVillage
        "lavender-hills" -> R.string.chat_wallpaperLavenderHills
        "rainy-window" -> R.string.chat_wallpaperRainyWindow
        "firefly-creek" -> R.string.chat_wallpaperFireflyCreek
        "autumn-lane" -> R.string.chat_wallpaperAutumnLane
        "snow-lake" -> R.string.chat_wallpaperSnowLake
        "sunflower-road" -> R.string.chat_wallpaperSunflowerRoad
        "terraced-valley" -> R.string.chat_wallpaperTerracedValley
        "star-observatory" -> R.string.chat_wallpaperStarObservatory
        "river-cafe" -> R.string.chat_wallpaperRiverCafe
        "canyon-river" -> R.string.chat_wallpaperCanyonRiver
        else -> null
    }

    /** Remote preset URL under [base], or null when [key] is not a known
     * preset. [wide] selects the wide variant. */
    fun url(base: String, key: String, dark: Boolean, wide: Boolean = false): String? =
        if (key in keys)
            "${base.trimEnd('/')}/graphics/chat-bg-$key-${if (dark) "dark" else "light"}${if (wide) "-wide" else ""}.webp"
        else null
}
