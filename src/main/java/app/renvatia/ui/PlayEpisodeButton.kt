/*
 * Draws a full-width primary button that starts or resumes the given episode and passes that same
 * movie to the callback when tapped.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.PrimaryButton

internal data class PlayEpisodeButton(private val next: MusicApi.Movie, private val onPlay: (MusicApi.Movie) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Any positive resume position switches the verb to the resume string, while zero or a
        // negative value uses play. The verb is joined to the episode label by a middle dot,
        // giving the resume text, then " · ", then the label.
        val label = androidx.compose.ui.res.stringResource(
            if (next.resumeMs > 0) R.string.mobile_mdResume
            else R.string.mobile_mdPlay,
        ) + " \u00B7 " + episodeLabel(next)
        PrimaryButton(text = label, onClick = { onPlay(next) }, modifier = Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.sm))
    }
}
