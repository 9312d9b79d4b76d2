/*
 * Renders a story's detail view inside a scrolling column, or an error banner, or a loading
 * indicator while the post is null. The caller owns the error and tab states and passes them in.
 * The tab value picks the body text: index 0 is the post's own content, and index n is section
 * n-1's articles joined as Markdown. The body feeds both the heading scan and the Markdown view,
 * so switching tabs rebuilds the table of contents.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SectionCard

/**
 * Story detail — cover, status, tags, Markdown (parts via chip bar) and a
 * table of contents.
 */
internal class ShelfScreen(private val post: LifeApi.Post?,
                          private val error: MutableState<String?>,
                          private val tab: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // An error message wins even when a post is loaded, and the return skips all other
        // content.
        error.value?.let { msg -> Banner(msg, BannerTone.Danger); return }
        val p = post ?: run { Box(Modifier.fillMaxWidth().padding(S.xxl), contentAlignment = Alignment.Center) { GameLoading() }; return }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.md),
            horizontalAlignment = Alignment.Start,
        ) {
            p.coverUrl?.let { url ->
                RemoteThumb(url, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(Radii.lg))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
                // Only the exact status "published" gets the published label and green color; any
                // other value shows as private.
                Text(stringResource(if (p.status == "published") R.string.mobile_published else R.string.mobile_private), color = if (p.status == "published") C.green else C.muted, style = Txt.label)
                p.tags.forEach { tag -> Text("#$tag", color = C.muted, style = Txt.label) }
            }
            p.excerpt?.let { Text(it, color = C.muted, style = Txt.body) }
            // listOfNotNull drops a missing location or date, so a post with only a trip date
            // joins two parts with one separator.
            Text(listOfNotNull(stringResource(R.string.mobile_lfViews, "${p.viewCount}"), p.locationName, p.tripDate).joinToString(" · "),
                color = C.muted, style = Txt.xs)
            // Tab-bar strip: the main content first, then one entry per section.
            val labels = listOf(stringResource(R.string.mobile_mdContent).substringBefore(" (")) + p.sections.map { it.title }
            // The chips appear only when sections exist. indexOf maps the chosen label back to a
            // tab, so duplicate titles always resolve to the first match.
            if (p.sections.isNotEmpty()) ChipBar(labels, labels[tab.value], { tab.value = labels.indexOf(it) })
            // With two sections, tab 2 reads sections[1]; the tab value must stay within
            // 0..sections.size.
            val body = if (tab.value == 0) p.content.orEmpty()
            else p.sections[tab.value - 1].articles.joinToString("\n\n") { a -> articleText(a) }
            // Collect level 1-3 Markdown headings of the body for the table of contents.
            val headings = remember(body) {
                // Each trimmed line is matched, so "## Intro" yields (2, "Intro"). "#### x" yields
                // nothing, because whitespace must follow at most three hashes.
                body.lineSequence().mapNotNull { line ->
                    Regex("^(#{1,3})\\s+(.+)$").find(line.trim())
                        ?.let { (it.groupValues[1].length) to it.groupValues[2].trim() }
                }.toList()
            }
            // A single heading produces no table of contents.
            if (headings.size > 1) {
                SectionCard(title = stringResource(R.string.mobile_lfToc)) { headings.forEach { h -> Text(h.second) } }
            }
            if (body.isBlank()) Text(stringResource(R.string.year_nothingWritten), color = C.muted, style = Txt.sm)
            else Markdown(body, Modifier.fillMaxWidth())
            Spacer(Modifier.height(S.xl))
        }
    }

    companion object {
        /**
         * A title "A" with content "B" gives "## A\n\nB", so article titles become level-2
         * headings in the contents; if both are null, the result is empty.
         */
        private fun articleText(a: LifeApi.Article): String =
            listOfNotNull(a.title?.let { "## $it" }, a.content).joinToString("\n\n")
    }
}
