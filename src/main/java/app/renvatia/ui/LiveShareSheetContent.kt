package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.net.GpsWebApi
import app.renvatia.net.HomeApi
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the live-share sheet from state holders passed in by the caller, so every write here
 * (tab, error, busy, duration, label, reload) lands in state the caller also holds and triggers
 * recomposition wherever it is read.
 */
internal class LiveShareSheetContent(
    private val selected: String, private val durationLabels: Map<String, String>,
    private val deviceId: MutableState<String?>, private val scope: CoroutineScope,
    private val ctx: Context, private val tab: MutableState<Int>,
    private val error: MutableState<String?>, private val shares: MutableState<List<GpsWebApi.Share>>,
    private val paused: MutableState<Set<String>>, private val duration: MutableState<String>,
    private val label: MutableState<String>, private val busy: MutableState<Boolean>,
    private val reload: MutableState<Int>, private val now: MutableState<Long>,
    private val confirmEndAll: MutableState<Boolean>, private val friends: MutableState<List<ChatApi.Person>>,
    private val grants: MutableState<List<HomeApi.Given>>, private val selectedFriends: MutableState<Set<String>>,
) {
    /**
     * Being an operator invoke, an instance is called like a composable function, for example
     * content(scope) from a ColumnScope lambda.
     */
    @Composable
    operator fun invoke(it: ColumnScope) {
        // The vertical scroll lets the whole sheet scroll as one column when the links form and
        // banners exceed the available height.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight().verticalScroll(rememberScrollState())
                .padding(horizontal = S.md).padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text(stringResource(R.string.gps_shareLiveTitle), style = Txt.h3, color = C.ink)
            val linksTab = stringResource(R.string.mobile_gpLinks)
            val peopleTab = stringResource(R.string.mobile_gpPeople)
            // Tab state is an index, 0 for links and 1 for people: the segment that was picked is
            // compared by its localized label, and any label other than the links one maps to 1.
            Segmented(listOf(linksTab, peopleTab), if (tab.value == 0) linksTab else peopleTab, { picked -> tab.value = if (picked == linksTab) 0 else 1 })
            error.value?.let { msg -> Banner(text = msg, tone = BannerTone.Danger) }
            // Link creation and pausing both need a device, so the warning replaces the
            // selected-device caption while deviceId is null.
            if (deviceId.value == null) Banner(text = stringResource(R.string.friends_sourceRequired), tone = BannerTone.Warn)
            else Text(selected, style = Txt.sm, color = C.muted)

            // With no device chosen the filter keeps every share; with device "d1" only shares
            // whose deviceId is "d1" remain.
            val forDevice = shares.value.filter { deviceId.value == null || it.deviceId == deviceId.value }
            val dev = deviceId.value
            // Pause state is keyed by device id, so with no device this is always false and the
            // live-now banner is shown.
            val isPaused = dev != null && dev in paused.value
            if (forDevice.isNotEmpty()) {
                Banner(
                    if (isPaused) stringResource(R.string.mobile_gpStopped) else stringResource(R.string.mobile_gpLiveNow),
                    tone = if (isPaused) BannerTone.Warn else BannerTone.Info,
                )
            }

            if (tab.value == 0) {
                Text(stringResource(R.string.gps_shareFor), style = Txt.label, color = C.muted)
                // Each duration key falls back to itself when durationLabels has no entry, so the
                // control still shows a choice for it.
                val labels = GpsWebApi.DURATIONS.map { durationLabels[it] ?: it }
                val sel = durationLabels[duration.value] ?: duration.value
                // Map the picked label back to its duration key
                Segmented(labels, sel, { picked -> duration.value = durationLabels.entries.firstOrNull { it.value == picked }?.key ?: picked })
                OutlinedTextField(label.value, { label.value = it },
                    singleLine = true, textStyle = Txt.body, label = { Text(stringResource(R.string.gps_shareLabelHint)) },
                    modifier = Modifier.fillMaxWidth(), colors = fieldColors())
                PrimaryButton(stringResource(R.string.gps_shareCreate), {
                    // The device id is read again at click time, and the click does nothing if it
                    // has become null.
                    val device = deviceId.value ?: return@PrimaryButton
                    busy.value = true; error.value = null
                    // busy is set before launching and cleared only after createLink returns
                    // inside the coroutine, which keeps the button disabled meanwhile; the
                    // callback stores any error and increments reload.
                    scope.launch { createLink(ctx, device, duration.value, label.value.ifBlank { null }) { error.value = it; reload.value++ }; busy.value = false }
                }, enabled = deviceId.value != null && !busy.value)

                SectionCard(
                    title = stringResource(R.string.gps_shareActive),
                    trailing = {
                        val device = deviceId.value
                        if (device != null && forDevice.isNotEmpty()) {
                            // Shown only when a device is chosen and it has at least one share,
                            // since pausing applies per device.
                            TextButton({
                                // isPaused is captured from this composition, so the click
                                // requests the opposite of the state currently displayed, then the
                                // callback records any error and increments reload.
                                scope.launch { setPaused(ctx, device, !isPaused) { error.value = it; reload.value++ } }
                            }) {
                                Text(stringResource(if (isPaused) R.string.gps_shareResume else R.string.gps_sharePause))
                            }
                        }
                    },
                ) {
                    // The device's links with their time left, or a line saying there are none.
                    with(LiveShareSectionContent(forDevice, now, ctx, scope, reload, error, confirmEndAll)) { Content() }
                }
            }
            if (tab.value == 1) {
                // The people tab: friends to offer the device to, then the offers made.
                SectionCard(title = stringResource(R.string.mobile_gpPeople)) {
                    LiveShareSheetSection(friends, grants, busy, selectedFriends, deviceId, reload, error, scope, ctx)
                }
            }
        }
    }
}
