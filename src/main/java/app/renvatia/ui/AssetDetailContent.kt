/*
 * Renders the detail body for one asset: an error banner, a photo strip, tags, key facts, renewal
 * countdowns, value and cost tiles, sale result, loan, running costs, purchase attribution,
 * section cards and edit/delete buttons. The class keeps no state of its own. Each picker or
 * dialog opens by setting one of the MutableState flags passed in, which the caller reads. Network
 * actions run on the supplied CoroutineScope, send failures to errorState, and call onChanged so
 * the caller can reload. Delete also calls onDismiss.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.StatTile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every constructor argument comes from the caller, so the caller owns all state. Writing to a
 * flag such as pickPhotos or editing only asks the caller to show its UI. The class reads perKm
 * and errorState but never computes perKm.
 */
internal class AssetDetailContent(
    private val asset: ThingsApi.Asset,
    private val context: Context,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val pickPhotos: MutableState<Boolean>,
    private val perKm: MutableState<Double?>,
    private val pickLoan: MutableState<Boolean>,
    private val addService: MutableState<Boolean>,
    private val addAccessory: MutableState<Boolean>,
    private val pickFor: MutableState<String?>,
    private val addDoc: MutableState<Boolean>,
    private val viewingDoc: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
) {

    /**
     * As an operator invoke, an instance is drawn by calling it like a function. It reads asset
     * fresh on each recomposition.
     */
    @Composable
    operator fun invoke(toolSheet: ColumnScope) {
        // The banner appears only while errorState is non-null. Both photo deletion and asset
        // deletion can write to errorState.
        errorState.value?.let { Banner(it, BannerTone.Danger) }

        // photo strip: remote thumb + ✕ to delete, then the add-photo tile
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
            // Each image gets a thumbnail with a ✕ overlay. The ✕ runs dropImage for this asset id
            // and image id through scope.act, passing onChanged and errorState so that a refresh
            // or an error follows.
            for (i in asset.images) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The thumbnail's fixed 96dp size matches the add-photo tile, so the strip
                    // lines up.
                    RemoteThumb(i.url, Modifier
                        .size(96.dp)
                        .clip(Radii.md))
                    Text("✕", color = C.onBlue, style = Txt.xs, modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .background(C.navy.copy(alpha = 0.6f), CircleShape)
                        .clickable { scope.act(onChanged, errorState) { ThingsApi.deleteAssetImage(context, asset.id, i.id) } }
                        .padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }

            // add-photo tile: tap to pick photos
            Box(Modifier
                .size(96.dp)
                .background(C.hover, RectangleShape)
                .border(1.dp, C.border, RectangleShape)
                .pressable { pickPhotos.value = true }, contentAlignment = Alignment.Center) {
                // The add-photo tile only sets pickPhotos. Choosing and uploading photos happens
                // wherever that flag is observed.
                Text("+ ${stringResource(R.string.mobile_thAddPhoto)}", color = C.blueText, style = Txt.xs)
            }
        }

        // tags
        if (asset.tags.isNotEmpty()) Text(asset.tags.joinToString(" ") { "#$it" }, color = C.muted, style = Txt.xs)

        // key facts
        val fillYr = stringResource(R.string.plan_perYear); val autoCaption = stringResource(R.string.things_depAuto)
        // listOfNotNull drops missing facts, and takeIf hides the line when none remain. For
        // example, serial "A1", no condition and a rate of 12.6 give "SN A1 · 13% " plus the
        // per-year text. The auto caption is added only when depreciationAuto is set.
        listOfNotNull(
            asset.serialNumber?.let { "SN $it" },
            asset.condition,
            asset.depreciationRate?.let { "${"%.0f%%".format(it.toDouble())} $fillYr${if (asset.depreciationAuto) " · $autoCaption" else ""}" },
        ).takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" · "), color = C.muted, style = Txt.xs)
        }

        // renewal-due countdowns: overdue red, within 30 days warning
        assetDues(asset, today(context)).forEach { (text, days) ->
            val dueColor = when { days < 0 -> C.redText; days <= 30 -> C.meaning(C.warning); else -> C.muted }
            Text(text, color = dueColor, style = Txt.xs)
        }

        // value + TCO strip
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
            // The three tiles have equal weight, so they split the row into thirds.
            StatTile(value = baht(asset.currentValue), label = stringResource(R.string.mobile_thValue), modifier = Modifier.weight(1f))
            StatTile(value = baht(asset.totalCost), label = stringResource(R.string.mobile_thCost), modifier = Modifier.weight(1f))
            // An odometer of 12345.6 shows as "12,346" with the default locale's grouping. A
            // missing reading shows "—".
            StatTile(value = asset.currentOdometer?.let { "%,.0f".format(it.toDouble()) } ?: "—", label = stringResource(R.string.mobile_thOdometer), modifier = Modifier.weight(1f))
        }
        // The second row appears only when there is a positive monthly total or a per-km value.
        // Either tile can appear alone and then takes the full width.
        if (asset.monthlyTotal > 0 || perKm.value != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                if (asset.monthlyTotal > 0) StatTile(value = baht(asset.monthlyTotal), label = stringResource(R.string.things_colMonthly), modifier = Modifier.weight(1f))
                perKm.value?.let { StatTile(value = "%,.2f".format(it), label = stringResource(R.string.things_colPerKm), modifier = Modifier.weight(1f)) }
            }
            // The hint explains the monthly figure, so it only shows when that tile does.
            if (asset.monthlyTotal > 0) {
                Text(stringResource(R.string.things_monthlyHint), color = C.muted, style = Txt.xs)
            }
        }

        // sale: price, date and gain or loss
        asset.soldPrice?.let { price ->
            Text("${stringResource(R.string.things_sold)} ${baht(price.toDouble())}${asset.soldOn?.let { " · ${dmy(it)}" }.orEmpty()}", color = C.ink, style = Txt.label)
            // The sign of saleGain picks the wording and colour. A gain of 2000 shows the gain
            // text in green. A value of -5000 shows the loss text with baht(5000) in red, because
            // the amount is negated to stay positive.
            asset.saleGain?.toDouble()?.let { g ->
                Text(
                    if (g >= 0) stringResource(R.string.things_saleGain, baht(g)) else stringResource(R.string.things_saleLoss, baht(-g)),
                    color = if (g >= 0) C.meaning(C.green) else C.redText,
                    style = Txt.label
                )
            }
        }

        // The loan card always shows for the "vehicles" category, even with no loan, so that one
        // can be added through Edit. Without a loan its body shows "—".
        if (asset.loan != null || asset.category == "vehicles") {
            SectionCard(
                title = stringResource(R.string.things_colLoan),
                trailing = { Text(stringResource(R.string.common_edit), color = C.blueText, style = Txt.xs, modifier = Modifier.pressable { pickLoan.value = true }) }
            ) {
                with(AssetLoanContent(pickLoan, asset)) { Content() }
            }
        }
        // The running-costs line appears only if fuel or wash spending is positive. Both amounts
        // go into a single string resource.
        if (asset.fuelSpent > 0.0 || asset.washSpent > 0.0) {
            Text(stringResource(R.string.mobile_thRunningCosts, baht(asset.fuelSpent), baht(asset.washSpent)), color = C.muted, style = Txt.xs)
        }
        asset.description?.let { Text(it, color = C.muted, style = Txt.sm) }

        // purchase attribution
        if (asset.purchases.isNotEmpty() || asset.suggestions.isNotEmpty()) {
            // Confirmed purchases use the ink colour and suggestions use the muted colour, so the
            // two stay distinguishable in the same card.
            SectionCard(title = stringResource(R.string.mobile_thPaidWith)) {
                AssetDetailPurchases(asset, scope, onChanged, context, errorState)(this)
            }
        }
        // This summary line is always shown. The purchase date is added only when it exists, and
        // status always ends the line.
        Text("${stringResource(R.string.mobile_thPurchasePrice)} ${baht(asset.purchasePrice)}${asset.purchaseDate?.let { " · $it" }.orEmpty()} · ${asset.status}", color = C.muted, style = Txt.xs)

        // service log
        SectionCard(
            title = stringResource(R.string.mobile_thService),
            trailing = { Text("+", color = C.blueText, style = Txt.label, modifier = Modifier.pressable { addService.value = true }) }
        ) { AssetDetailServices(asset, scope, onChanged, context, errorState)(this) }
        // accessories
        SectionCard(
            title = stringResource(R.string.mobile_thAccessory),
            trailing = { Text("+", color = C.blueText, style = Txt.label, modifier = Modifier.pressable { addAccessory.value = true }) }
        ) { AssetDetailAccessories(asset, context, onChanged, scope, errorState, pickFor) }
        // documents
        SectionCard(
            title = stringResource(R.string.things_documents),
            trailing = { Text("+", color = C.blueText, style = Txt.label, modifier = Modifier.pressable { addDoc.value = true }) }
        ) { AssetDocuments(asset, context, scope, onChanged, errorState) }

        // Edit only sets the editing flag. Delete works directly, calling the API itself.
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { SecondaryButton(stringResource(R.string.common_edit), { editing.value = true }) }
            Box(Modifier.weight(1f)) {
                DangerButton(stringResource(R.string.common_delete), {
                    // onChanged and onDismiss run only after deleteAsset returns. If deleteAsset
                    // throws, both are skipped, the sheet stays open, and the exception message
                    // goes to errorState for the banner.
                    scope.launch {
                        try {
                            ThingsApi.deleteAsset(context, asset.id)
                            onChanged()
                            onDismiss()
                        } catch (e: Exception) {
                            errorState.value = e.message
                        }
                    }
                })
            }
        }
    }

}
