/*
 * Renders the years screen body from state the caller owns, in a fixed top-to-bottom order: error
 * banner with retry, a warning when no age is known, a loading indicator, then the years list.
 * Each block is checked on its own, so several can show at once, such as the error banner above a
 * list loaded earlier. Retry only increments the shared reload counter.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SecondaryButton

/** Body of the years screen: error with retry, a birth-year hint, a loading indicator and the years list. */
@Composable
internal fun ColumnScope.YearsContent(
    age: Int?,
    posts: List<LifeApi.Post>?,
    birthYear: Int?,
    error: MutableState<String?>,
    reload: MutableState<Int>,
    onOpenYear: (Int) -> Unit,
    onOpenChapter: (Int, LifeApi.Post?) -> Unit,
    nav: FeatureNav?,
) {
    error.value?.let {
        Banner(it, BannerTone.Danger)
        SecondaryButton(stringResource(R.string.mobile_retry), { reload.value++ })
    }
    // The birth-date warning waits until posts have loaded, so it never shows during loading; with
    // age null and posts loaded, the list below is drawn without an age.
    if (age == null && posts != null) {
        Banner(stringResource(R.string.mobile_lifeSetBirth), BannerTone.Warn)
        // The settings shortcut appears only when a navigator is supplied; without one the warning
        // stands alone.
        nav?.let { SecondaryButton(stringResource(R.string.nav_settings), it::openSettings) }
    }
    // Loading shows only while posts are absent and no error is set; once an error is set, only
    // the banner and retry remain.
    if (posts == null && error.value == null) {
        Box(Modifier.fillMaxWidth().padding(S.xxl), contentAlignment = Alignment.Center) { GameLoading() }
    }
    // age and birthYear are passed through as they are, possibly null, and the list still renders
    // when the error banner is also shown.
    posts?.let { LifeYearsContent(age, birthYear, it, onOpenYear, onOpenChapter) }
}
