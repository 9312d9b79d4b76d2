/*
 * Shows a member's name after the localized nickname label and a middle dot, styled with the h3
 * text style.
 */
package app.renvatia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi

internal class ChatInfoMemberText(
    private val target: ChatApi.Member,
) {
    @Composable
    operator fun invoke() {
        Text(text = "" + stringResource(R.string.chat_nickname) + " · " + target.person.name, style = Txt.h3)
    }
}
