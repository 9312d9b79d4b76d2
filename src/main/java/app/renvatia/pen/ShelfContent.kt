/*
 * Chooses one of four views from the nullable list and the failure flag, where null without
 * failure means the load is still in progress. User actions don't go through callbacks except
 * opening a notebook. Instead they write into state holders the caller owns: the retry button
 * bumps a counter and the create button raises a flag, so any reload or dialog happens wherever
 * the caller reads them.
 */
package app.renvatia.pen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.PenApi
import app.renvatia.ui.C
import app.renvatia.ui.Ph
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.CatPose
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.GameTone
import app.renvatia.ui.kit.Mascot

/** 书架正文：加载中 / 失败重试 / 空书架 / 网格。 */
@Composable
internal fun ColumnScope.ShelfContent(
    books: List<PenApi.Notebook>?,
    failed: Boolean,
    reload: MutableIntState,
    creating: MutableState<Boolean>,
    onOpen: (PenApi.Notebook) -> Unit,
    editing: MutableState<PenApi.Notebook?>,
) {
    // Branch order matters because the first two branches take every null case. That lets Kotlin
    // smart-cast books to non-null for isEmpty and items below. For example, books = null with
    // failed = true skips the loading branch and lands on the retry view.
    when {
        books == null && !failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            GameLoading()
        }
        books == null -> Column(
            Modifier.fillMaxSize().padding(S.xl),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Mascot(CatPose.Oops, size = 120.dp)
            Text(stringResource(R.string.pen_loadFail), style = Txt.body, color = C.muted)
            Spacer(Modifier.height(S.md))
            // Retry only changes the counter, for example from 0 to 1, so the change itself, not
            // any particular value, is what tells the caller to reload.
            GameButton(
                stringResource(R.string.pen_next),
                icon = Ph.arrowsClockwise, onClick = { reload.intValue = reload.intValue + 1 },
            )
        }
        books.isEmpty() -> Column(
            Modifier.fillMaxSize().padding(S.xl),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Mascot(CatPose.Hello, size = 140.dp)
            Text(stringResource(R.string.pen_empty), style = Txt.body, color = C.muted)
            Spacer(Modifier.height(S.md))
            // This sets the flag to true and nothing here ever resets it.
            GameButton(
                stringResource(R.string.pen_new),
                icon = Ph.plus, onClick = { creating.value = true }, tone = GameTone.Primary,
            )
        }
        else -> LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(S.lg),
            horizontalArrangement = Arrangement.spacedBy(S.lg),
            verticalArrangement = Arrangement.spacedBy(S.lg),
        ) {
            // Keys come from notebook ids, so Compose throws on duplicate ids. A long press puts
            // the notebook in editing, which opens its dialog.
            items(books, key = { it.id }) { nb ->
                BookCard(nb, onClick = { onOpen(nb) }, onLongClick = { editing.value = nb })
            }
        }
    }
}
