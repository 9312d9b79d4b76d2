/*
 * Builds the share dialog body: a heading and note, then an error with retry, a loading state, an
 * empty-friends message or a searchable list of people. The caller owns all state. Retry only
 * increments a counter, so whatever loads people must watch it. Choosing a person passes their
 * handle to onSelect.
 */
package app.renvatia.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.net.AdultApi
import kotlinx.coroutines.CancellationException
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SecondaryButton

@Composable
private fun ColumnScope.ShareDialogContent(
    error: MutableState<String?>,
    people: MutableState<List<ChatApi.Person>?>,
    search: MutableState<String>,
    retry: MutableIntState,
    onSelect: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().adultTouch()
            .verticalScroll(rememberScrollState()).padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.md),
    ) {
        Text(stringResource(R.string.adult_share), style = Txt.h3, color = C.ink)
        Text(stringResource(R.string.adult_shareNote), style = Txt.sm, color = C.muted)
        // Error and people are checked separately, so the error banner and retry can show
        // alongside a list that is already loaded.
        error.value?.let {
            Banner(it, BannerTone.Danger)
            SecondaryButton(stringResource(R.string.mobile_retry), { retry.intValue++ })
        }
        // The loader shows only while people is null and no error is set, so a failure replaces
        // it.
        if (people.value == null && error.value == null) LoadingVault()
        if (people.value?.isEmpty() == true) Text(
            stringResource(R.string.adult_noFriends),
            style = Txt.sm,
            color = C.muted,
        )
        // Plain scrolling Column; the search field narrows long friend lists.
        if (people.value?.isNotEmpty() == true) SearchField(
            search.value,
            { search.value = it },
            stringResource(R.string.adult_search),
            Modifier.fillMaxWidth(),
        )
        (people.value ?: emptyList()).filter { p ->
            val q = search.value
            // A blank query keeps everyone. Names match anywhere without regard to case. For
            // handles a leading @ is stripped first, so the query "@ann" matches the handle
            // "annie".
            q.isBlank() ||
                p.name.contains(q, ignoreCase = true) ||
                p.handle.contains(q.removePrefix("@"), ignoreCase = true)
        }.forEach { p ->
            SecondaryButton(
                "${p.name} · @${p.handle}",
                { onSelect(p.handle) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Space after the last item. spacedBy also puts S.md before this spacer, so the list ends
        // with two S.md gaps plus the padding.
        Spacer(Modifier.height(S.md))
    }
}

/**
 * The secure sheet that shares vault [file] with a friend: loads the friends (again on retry) and
 * hands the chosen handle to [onPick].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdultShareDialog(file: AdultApi.File, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val ctx = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    val people = remember { mutableStateOf<List<ChatApi.Person>?>(null) }
    val search = remember { mutableStateOf("") }
    val retry = remember { mutableIntStateOf(0) }
    LaunchedEffect(file.id, retry.intValue) {
        error.value = null
        try {
            people.value = ChatApi.recipients(ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = C.bg,
        contentColor = C.ink,
        properties = ModalBottomSheetProperties(SecureFlagPolicy.SecureOn),
    ) {
        ShareDialogContent(error, people, search, retry, onPick)
    }
}
