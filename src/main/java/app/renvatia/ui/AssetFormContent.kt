package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.net.VehicleApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.ChipBar
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * A null asset means a new entry. When an asset is given, its id, occurredAt, repair fields and
 * meta pass unchanged into the saved draft, because the form has no inputs for them.
 */
@Composable
internal fun ColumnScope.AssetFormContent(
    scope: CoroutineScope,
    context: Context,
    asset: ThingsApi.Asset?,
    onSaved: () -> Unit,
    error: MutableState<String?>,
    name: MutableState<String>,
    category: MutableState<String>,
    kind: MutableState<String>,
    location: MutableState<String>,
    brand: MutableState<String>,
    model: MutableState<String>,
    price: MutableState<String>,
    date: MutableState<String>,
    status: MutableState<String>,
    serial: MutableState<String>,
    condition: MutableState<String>,
    dep: MutableState<String>,
    curValue: MutableState<String>,
    odo: MutableState<String>,
    warranty: MutableState<String>,
    soldPrice: MutableState<String>,
    soldOn: MutableState<String>,
    desc: MutableState<String>,
    notes: MutableState<String>,
    tags: MutableState<String>,
    vehicle: MutableState<String>,
) {
    // The banner reads the same state that a failed save writes, so the failure message appears
    // here on the next recomposition.
    if (error.value != null) {
        Banner(error.value!!, BannerTone.Danger)
    }
    Field(name.value, { name.value = it }, stringResource(R.string.mobile_thName))
    // Changing the category also changes the depreciation placeholder and hint further down, since
    // both call depreciationFor(category.value) on every recomposition.
    AssetCategoryPicker(category.value, { category.value = it })
    // Vehicle assets pick a vehicle kind.
    if (category.value == "vehicles") {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            for (k in VehicleApi.KINDS) {
                // Any KINDS entry other than the four matched strings falls to the generic "other"
                // label. The selected chip is the one whose value equals kind.value.
                val label = when (k) {
                    "bicycle" -> R.string.mobile_trvKindBicycle
                    "car" -> R.string.mobile_trvKindCar
                    "boat" -> R.string.mobile_trvKindBoat
                    "motorcycle" -> R.string.mobile_trvKindMotorcycle
                    else -> R.string.mobile_trvKindOther
                }
                Chip(stringResource(label), kind.value == k, { kind.value = k })
            }
        }
    }
    Field(location.value, { location.value = it }, stringResource(R.string.mobile_thLocation))
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Field(brand.value, { brand.value = it }, stringResource(R.string.mobile_thBrand), Modifier.weight(1f))
        Field(model.value, { model.value = it }, stringResource(R.string.mobile_thModel), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Field(
            price.value, { price.value = it }, stringResource(R.string.mobile_thPurchasePrice),
            Modifier.weight(1f), true,
        )
        DateField(date.value, { date.value = it }, stringResource(R.string.mobile_thPurchaseDate), Modifier.weight(1f))
    }
    // The status values are raw strings, and the chosen one is stored in status.value exactly as
    // listed.
    ChipBar(listOf("active", "maintenance", "stored", "disposed"), status.value, { status.value = it })
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Field(serial.value, { serial.value = it }, stringResource(R.string.mobile_thSerial), Modifier.weight(1f))
        Field(
            condition.value, { condition.value = it }, stringResource(R.string.mobile_thCondition),
            Modifier.weight(1f),
        )
    }
    // Empty fields fall back to the category's rate; the hint below shows it.
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Field(
            dep.value, { dep.value = it }, stringResource(R.string.mobile_thDepRate),
            Modifier.weight(1f), true,
            placeholder = "${ThingsApi.depreciationFor(category.value)}%",
        )
        Field(
            curValue.value, { curValue.value = it }, stringResource(R.string.mobile_thCurrentValue),
            Modifier.weight(1f), true,
        )
        Field(
            odo.value, { odo.value = it }, stringResource(R.string.mobile_thOdometer),
            Modifier.weight(1f), true,
        )
    }
    if (dep.value.isBlank()) {
        Text(
            stringResource(R.string.things_depAutoHint, ThingsApi.depreciationFor(category.value).toString()),
            color = C.muted,
            style = Txt.xs,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
        DateField(warranty.value, { warranty.value = it }, stringResource(R.string.things_warranty), Modifier.weight(1f))
        // The clear mark appears only once a warranty date is set. Tapping it writes "", which
        // removes the mark on recomposition and sends an empty warrantyUntil.
        if (warranty.value.isNotBlank()) {
            Text(
                "\u2715",
                Modifier.clickable { warranty.value = "" }.padding(S.xs),
                color = C.muted,
                style = Txt.sm,
            )
        }
    }
    Text(stringResource(R.string.things_warrantyHint), color = C.muted, style = Txt.xs)
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
        Field(
            soldPrice.value, { soldPrice.value = it }, stringResource(R.string.things_soldPrice),
            Modifier.weight(1f), true,
        )
        DateField(soldOn.value, { soldOn.value = it }, stringResource(R.string.things_soldOn), Modifier.weight(1f))
        // Clearing the sale date works the same way; the sale price has no clear mark and becomes
        // null on save when blank or unparsable.
        if (soldOn.value.isNotBlank()) {
            Text(
                "\u2715",
                Modifier.clickable { soldOn.value = "" }.padding(S.xs),
                color = C.muted,
                style = Txt.sm,
            )
        }
    }
    Field(desc.value, { desc.value = it }, stringResource(R.string.mobile_calNote), minLines = 2)
    Field(notes.value, { notes.value = it }, stringResource(R.string.mobile_thNotes), minLines = 2)
    Field(tags.value, { tags.value = it }, stringResource(R.string.mobile_thTags))
    // The third argument is true only when the name holds non-whitespace text, tying the button to
    // a non-blank content value.
    PrimaryButton(
        stringResource(R.string.common_save),
        {
            // The save runs in the caller's scope, so it stops if that scope is cancelled before
            // the request finishes.
            scope.launch {
                // runCatching reduces any thrown error to a plain failure, and its details are
                // discarded. Only success or failure decides the branch below.
                val saved = runCatching {
                    // A new asset has no id yet. The description falls back to the name when
                    // blank: for name "Bike" and description "  ", description is "Bike".
                    ThingsApi.saveAsset(
                        context, id = asset?.id, name = name.value, category = category.value,
                        purchasePrice = price.value.toDoubleOrNull(), purchaseDate = date.value,
                        brand = brand.value, model = model.value, location = location.value,
                        status = status.value, description = desc.value.ifBlank { name.value },
                        serialNumber = serial.value, condition = condition.value,
                        depreciationRate = dep.value.toDoubleOrNull(),
                        currentValue = curValue.value.toDoubleOrNull(),
                        currentOdometer = odo.value.toDoubleOrNull(), notes = notes.value,
                        tags = tags.value.split(',', ' ').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() },
                        warrantyUntil = warranty.value,
                        // A sale date given, or one taken back, goes out with its price.
                        sold = if (soldOn.value.isNotBlank() || asset?.soldOn != null) soldOn.value to soldPrice.value.toDoubleOrNull() else null,
                        kind = kind.value,
                    )
                }.isSuccess
                ensureActive()
                // onSaved runs only after saveAsset returns without throwing. On failure the form
                // stays open with every entered value kept.
                if (saved) { onSaved() } else {
                    // 失败留在表单，把错误原因显示在顶部横幅。
                    error.value = context.getString(R.string.things_saveFailed)
                        .ifBlank { "Failed to save" }
                    // The toast uses the raw resource string, without the English fallback that
                    // the banner text gets.
                    android.widget.Toast.makeText(
                        context, context.getString(R.string.things_saveFailed), android.widget.Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        },
        name.value.isNotBlank(),
    )
}
