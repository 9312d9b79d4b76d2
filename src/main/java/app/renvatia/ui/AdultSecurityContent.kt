/*
 * Draws the adult security screen from state holders that the caller owns and passes in, so any
 * write to them, here or elsewhere, recomposes this content. The column stacks a thin colour
 * strip, a title row with a close button, an optional error banner and a scrolling list. The list
 * holds this device's key, the other registered keys, the access entries and, while a next cursor
 * exists, a load-more row. Removal and paging go through removeKey and loadMoreAccess, which
 * receive the same state objects that this screen reads.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the adult security screen: top bar, error banner and the lists of keys and accesses.
 */
internal class AdultSecurityContent(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onClose: () -> Unit,
    private val error: MutableState<String?>,
    private val available: Boolean,
    private val mine: MutableState<String?>,
    private val askPin: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val keys: MutableState<List<AdultApi.BioKey>?>,
    private val entries: MutableState<List<AdultApi.Access>>,
    private val next: MutableState<String?>,
    private val loadingMore: MutableState<Boolean>
) {
    /**
     * Reads error, mine, busy, keys, entries, next and loadingMore during composition, so a change
     * to any of them redraws the screen.
     */
    @Composable
    fun Content() {
        Column(
            modifier = adultTouch(
                Modifier
                    .fillMaxSize()
                    .background(C.bg)
            )
        ) {
            // 顶部金库色条
            Box(Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(C.vault))
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = S.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The close icon has no content description and relies on the button around it.
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = null) }
                Text(stringResource(R.string.adult_security), style = Txt.h3, color = C.ink, modifier = Modifier.weight(1f))
            }
            // Copying the value into a local lets the null check smart-cast it, which a delegated
            // state property would not allow.
            val err = error.value
            if (err != null) Banner(err, BannerTone.Danger)
            // The weight makes the list fill the height left below the strip, the title row and
            // the banner.
            LazyColumn(contentPadding = PaddingValues(S.md), verticalArrangement = Arrangement.spacedBy(S.sm), modifier = Modifier.weight(1f)) {
                // 本机密钥
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionHeader(stringResource(R.string.adult_section_mykeys))
                        // Null means this device has no key yet, so the card offers registration
                        // instead of the current key.
                        val my = mine.value
                        TermCard {
                            if (my == null) {
                                // The row is clickable only while available is true and busy is
                                // false; otherwise onClick is null. Tapping it only sets askPin,
                                // and the PIN step is handled by whatever observes that flag.
                                TermRow(stringResource(R.string.adult_key_register), trailing = "", onClick = if (available && !busy.value) ({ askPin.value = true }) else null)
                            } else {
                                // take(10) shows at most the first ten characters, and a shorter
                                // id is shown whole.
                                TermRow(stringResource(R.string.adult_key_current), body = "#" + my.take(10), trailing = "")
                                TermHairline()
                                // Removes this device's key by its id, passing busy, error and
                                // refresh so the call can report its progress and result.
                                TermRow(stringResource(R.string.adult_key_remove), danger = true, trailing = "", onClick = { removeKey(scope, ctx, busy, error, refresh, my) })
                            }
                        }
                    }
                }
                // 其他已登记密钥（不含本机密钥）
                val others = keys.value.orEmpty().filter { it.id != mine.value }
                // Other keys are those whose id differs from mine. A null keys list counts as
                // empty, so the header and items are skipped.
                if (others.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.adult_verikeys_header)) }
                    // The "k" and "a" prefixes keep key ids and access ids from colliding, because
                    // LazyColumn needs keys that are unique across all items.
                    items(others, key = { "k" + it.id }) { k ->
                        TermCard {
                            TermRow(k.meta, body = "#" + k.id.take(10) + " · " + relTime(k.addedMs), trailing = "")
                            TermHairline()
                            // Uses the same removal path as this device's key, but with the id of
                            // the listed key.
                            TermRow(stringResource(R.string.adult_key_remove), danger = true, trailing = "", onClick = { removeKey(scope, ctx, busy, error, refresh, k.id) })
                        }
                    }
                }
                // 访问记录
                item { SectionHeader(stringResource(R.string.adult_section_accessors)) }
                // Entries are listed without a null guard because this state is a non-null list.
                items(entries.value, key = { "a" + it.id }) { x -> AccessorRow(x) }
                // 分页加载
                if (next.value != null) {
                    item {
                        // The row gets loadingMore for its spinner state. next and entries are
                        // passed so loadMoreAccess can append results and move the cursor, and the
                        // row disappears once next becomes null.
                        LoadMoreRow(loadingMore.value, onClick = { loadMoreAccess(scope, ctx, busy, loadingMore, next, entries) })
                    }
                }
            }
        }

    }
}
