/*
 * Section colours: the accent each app section (shelf group or tab mark) takes while the theme
 * colours its sections (C.style.sectionColors).
 */
package app.renvatia.ui

import androidx.compose.ui.graphics.Color

data class SectionAccent(val main: Color)

object SectionAccents {
    private val all = listOf(
        SectionAccent(Color(0xFF2F6FEB)),
        SectionAccent(Color(0xFF16A34A)),
        SectionAccent(Color(0xFFE8590C)),
        SectionAccent(Color(0xFF9333EA)),
        SectionAccent(Color(0xFFDB2777)),
        SectionAccent(Color(0xFF0891B2)),
        SectionAccent(Color(0xFFCA8A04)),
    )

    /** The accent of shelf group [group], repeating after the last. */
    fun forGroup(group: Int): SectionAccent = all[Math.floorMod(group, all.size)]

    /** The accent of the section whose tab mark drawable is [markRes]; one mark always gets the same one. */
    fun forMark(markRes: Int): SectionAccent = all[Math.floorMod(markRes, all.size)]
}
