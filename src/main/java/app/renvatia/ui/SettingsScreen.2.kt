/*
 * Renders a settings screen with a fixed header above a body that scrolls vertically and shows the
 * content of the selected tab. The header holds the caller's toolbar and a tab strip that scrolls
 * horizontally. One remembered value holds the selected tab, and each tab item writes it through
 * its onSelect callback. The devices tab loads this device's id and the device list from
 * DeviceRegistry in a launched effect. It then draws one row per device, and each row's buttons
 * toggle or forget that device and reload the list on success. DevicesBody owns the busy and error
 * state and passes it down to the rows as values and setter lambdas.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.BuildConfig
import app.renvatia.core.design.R
import app.renvatia.net.DeviceRegistry
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The selection is held only by remember, so it returns to Connection whenever this screen leaves
 * composition and comes back.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    toolbar: @Composable () -> Unit,
    onNavigateToWizard: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    var activeTab by remember { mutableStateOf(SettingsTab.Connection) }
    Column(modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(C.surface),
        ) {
            // The toolbar is drawn first inside the same background column, so it sits above the
            // tab strip and stays put while only the lower column scrolls.
            toolbar()
            // Horizontal scroll lets the tab strip grow wider than a narrow screen instead of
            // squeezing the labels. Each label is also kept to one line with an ellipsis.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(
                        horizontal = S.sm,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SettingsTabItem(SettingsTab.Connection, activeTab) { activeTab = it }
                SettingsTabItem(SettingsTab.Profile, activeTab) { activeTab = it }
                // The BuyPremium tab is only added in free builds. Otherwise nothing sets
                // activeTab to that value, but the when below still needs its branch to stay
                // exhaustive.
                if (BuildConfig.FREE_BUILD) {
                    SettingsTabItem(SettingsTab.BuyPremium, activeTab) { activeTab = it }
                }
                SettingsTabItem(SettingsTab.Devices, activeTab) { activeTab = it }
                SettingsTabItem(SettingsTab.Database, activeTab) { activeTab = it }
                SettingsTabItem(SettingsTab.About, activeTab) { activeTab = it }
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // This when covers every enum entry, so a new SettingsTab value needs a branch here
            // and a label in SettingsTabItem.
            when (activeTab) {
                    SettingsTab.Connection -> ConnectionBody(onNavigateToWizard = onNavigateToWizard)
                    SettingsTab.Profile -> ProfileBody()
                    SettingsTab.Devices -> DevicesBody()
                    SettingsTab.BuyPremium -> BuyPremiumBody()
                    SettingsTab.Database -> DatabaseBody()
                    SettingsTab.About -> AboutBody()
                }
        }
    }
}

/**
 * The order of these entries does not decide the order of the strip, because the Row above lists
 * each tab explicitly.
 */
private enum class SettingsTab { Connection, Profile, BuyPremium, Devices, Database, About }

@Composable
private fun SettingsTabItem(
    tab: SettingsTab,
    active: SettingsTab,
    onSelect: (SettingsTab) -> Unit,
) {
    // This single comparison drives both colour and weight. Because the clickable has no
    // indication, these are the only visible signs of selection.
    val isActive = tab == active
    Text(
        text = when (tab) {
            SettingsTab.Connection -> stringResource(id = R.string.settings_tabs_connection)
            SettingsTab.Profile -> stringResource(id = R.string.settings_tabs_profile)
            SettingsTab.BuyPremium -> stringResource(id = R.string.mobile_tabBuyPremium)
            SettingsTab.Devices -> stringResource(id = R.string.settings_tabs_devices)
            SettingsTab.Database -> stringResource(id = R.string.settings_tabs_database)
            SettingsTab.About -> stringResource(id = R.string.settings_tabs_about)
        },
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onSelect(tab) }
            .padding(horizontal = S.md, vertical = S.sm),
        color = if (isActive) C.fg else C.muted,
        style =
            if (isActive) {
                // The active label uses Txt.xs unchanged, while inactive labels force
                // FontWeight.Normal. Any difference in weight therefore comes from the weight that
                // Txt.xs carries.
                Txt.xs
            } else {
                Txt.xs.copy(fontWeight = FontWeight.Normal)
            },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Lists the devices known to DeviceRegistry, marks this device and the default one, and lets each
 * row toggle, forget or act on a device. Loading, busy and error state stay local here.
 */
@Composable
internal fun DevicesBody() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<DeviceRegistry.Device>>(emptyList()) }
    // This is seeded synchronously so the this-device tag can match before the effect finishes. A
    // successful ownDeviceId call replaces it.
    var myDeviceId by remember { mutableStateOf(DeviceRegistry.thisDeviceId(ctx)) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val reloadKey by remember { mutableStateOf(0) }
    // Re-query this list whenever the synced data version changes.
    val dataVersion = DataVersionGps.dataVersion()
    // Refreshes only the device list. It does not touch loading, so rows stay on screen while a
    // row action reloads. On failure the previous devices stay and err is set.
    suspend fun reload() {
        DeviceRegistry
            .list(ctx)
            .onSuccess { devices = it }
            .onFailure { err = it.message }
    }
    // Changing either key cancels the running block and starts it again. It clears err first,
    // fetches the own id before the list, and a list failure message replaces an id failure
    // message.
    LaunchedEffect(reloadKey, dataVersion) {
        loading = true
        err = null
        DeviceRegistry
            .ownDeviceId(ctx)
            .onSuccess { myDeviceId = it }
            .onFailure { err = it.message }
        DeviceRegistry
            .list(ctx)
            .onSuccess { devices = it }
            .onFailure { err = it.message }
        // Failures come through the Result callbacks rather than stopping the block. This line
        // therefore runs after both calls, whether they succeeded or failed.
        loading = false
    }
    Column(
        Modifier
            .padding(bottom = S.sm),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(
            text = stringResource(id = R.string.mobile_gpsSourceNote),
            modifier =
                Modifier.padding(
                    horizontal = S.md,
                ),
            color = C.muted,
            style = Txt.sm,
        )
        // Ask the user to pick a default source when none of the devices is the default.
        if (!loading &&
            devices.none(DeviceRegistry.Device::isDefault)
        ) {
            // The banner waits until loading is done, so it does not flash during the first fetch.
            // none() is true for an empty list, so it also appears next to the no-devices text.
            Banner(
                stringResource(id = R.string.mobile_gpsSourceRequired),
                toneIcon = BannerTone.Warn,
                extraModifier =
                    Modifier.padding(
                        horizontal = S.md,
                    ),
            )
        }
        // While loading, this text replaces the rows. The no-devices text appears only once
        // loading has finished with an empty list.
        if (loading) {
            Text(
                text = stringResource(R.string.common_loading),
                modifier =
                    Modifier.padding(
                        horizontal = S.md,
                    ),
                color = C.muted,
                style = Txt.sm,
            )
        } else if (devices.isEmpty()) {
            Text(
                text = stringResource(id = R.string.mobile_setDevicesNone),
                modifier =
                    Modifier.padding(
                        horizontal = S.md,
                    ),
                color = C.muted,
                style = Txt.sm,
            )
        } else {
            devices.forEach { d ->
                val displayName = d.displayName
                // The tag appears only when the row's id equals myDeviceId, which comes from
                // thisDeviceId or, after the effect runs, from ownDeviceId.
                val thisDeviceTag =
                    if (d.id == myDeviceId) stringResource(R.string.mobile_gpsThisDevice) else null
                val ago = agoLabel(d.lastSeenAt)
                // When agoLabel returns null there is no seen tag, and filterNotNull below drops
                // it.
                val seenTag = ago?.let { stringResource(R.string.mobile_gpSeenAgo, it) }
                // For example, a device that is not this one and has no ago label gets a detail of
                // just its id. Otherwise the present parts are joined with a middle dot.
                val tags =
                    arrayOf(d.id, thisDeviceTag, seenTag).filterNotNull().joinToString(" \u00b7 ")
                ListRow(
                    primary = displayName,
                    detail = tags,
                    leading = {
                        Icon(
                            if (d.isDefault) Ink.check else Ink.call,
                            null,
                            tint = if (d.isDefault) C.blue else C.muted,
                        )
                    },
                    trailing = {
                        ListRowTrailing(d, scope, ctx, busy, { b -> busy = b }, { reload() }, { err = it })
                    },
                    onClick = {
                        onDeviceClick(d, scope, busy, { b -> busy = b }, ctx, { reload() }, { err = it })
                    },
                )
            }
        }
        // Only row actions that call setBusy change busy. It is shared by every row, so one
        // running forget disables the buttons of all rows.
        if (busy) {
            Text(
                text = stringResource(R.string.common_loading),
                modifier = Modifier.padding(horizontal = S.md),
                color = C.muted,
                style = Txt.xs,
            )
        }
        // An error stays visible until the effect runs again and clears it at its start. Later
        // successes do not clear it.
        err?.let { Banner(it, toneIcon = BannerTone.Danger, extraModifier = Modifier.padding(S.md)) }
        Text(
            text = stringResource(id = R.string.mobile_gpsIdentityNote),
            modifier =
                Modifier.padding(
                    horizontal = S.md,
                ),
            color = C.muted,
            style = Txt.xs,
        )
    }
}

/**
 * Draws the per-row toggle and forget buttons. Both are disabled while the shared busy flag is
 * set, and they report back to DevicesBody only through the passed lambdas.
 */
@Composable
private fun ListRowTrailing(
    d: DeviceRegistry.Device,
    scope: CoroutineScope,
    ctx: Context,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    reload: suspend () -> Unit,
    setErr: (String?) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = {
                scope.launch {
                    // Passing disabled = d.isEnabled sends the opposite of the current state. An
                    // enabled device gets disabled = true, and a disabled one gets false. A
                    // success reloads the list, which is what flips the label.
                    DeviceRegistry.setEnabled(ctx, d.id, disabled = d.isEnabled)
                        .onFailure { setErr(it.message) }
                        .onSuccess { reload() }
                }
            },
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = S.sm, vertical = 0.dp),
        ) {
            // The label follows d as captured, so it changes only after reload supplies a new
            // Device for this row.
            Text(
                if (d.isEnabled) stringResource(R.string.mobile_disable) else stringResource(R.string.mobile_gpsEnable),
                style = Txt.xs,
            )
        }
        TextButton(
            onClick = {
                scope.launch {
                    // Busy is set before the call and cleared after it. Result.onSuccess is
                    // inline, so the suspend reload runs inside it and is awaited before busy goes
                    // false.
                    setBusy(true)
                    // A failure message is handed to setErr and appears in the danger banner. A
                    // success reloads the list, so the forgotten device disappears once the
                    // registry stops returning it.
                    DeviceRegistry.revoke(ctx, d.id)
                        .onFailure { setErr(it.message) }
                        .onSuccess { reload() }
                    setBusy(false)
                }
            },
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = S.sm, vertical = 0.dp),
        ) {
            Text(stringResource(R.string.mobile_gpsForget), style = Txt.xs)
        }
    }
}
