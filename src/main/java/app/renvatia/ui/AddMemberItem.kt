/*
 * Renders a list-item header row for pass members: a label that takes the remaining width and a
 * primary add button. The class is itself a composable LazyItemScope lambda, so it can be passed
 * wherever item content is expected, and tapping the button only sets the shared adding flag to
 * true.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.ui.kit.PrimaryButton

/**
 * The adding state is owned by the caller; this item only writes true to it and never resets it.
 */
internal class AddMemberItem(
    private val adding: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Text(
                    text = stringResource(R.string.mobile_passMembers),
                    modifier = Modifier.weight(1f),
                    color = C.ink,
                    style = Txt.label,
                )
                val addLabel = stringResource(R.string.mobile_passAddMember)
                PrimaryButton(addLabel, { adding.value = true }, modifier = Modifier.testTag("pass-add-member"))
            },
        )
    }
}
