/*
 * Renders one pass member as a card body: avatar or initial, name with a status line, a usage bar
 * with a numeric usage line, and a row of action buttons. The class is a composable ColumnScope
 * lambda built from the member, the pass, a coroutine scope, a context and three shared states
 * owned by the caller. The extend and revoke buttons each get an action object that also receives
 * the members list and error states. The limit button only stores this member into limitFor for
 * the caller to act on. The revoke button is hidden once the member is revoked.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.PassApi
import app.renvatia.ui.kit.SecondaryButton

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

internal class MemberCardContent(
    private val member: PassApi.Member,
    private val scope: CoroutineScope,
    private val context: Context,
    private val pass: PassApi.Pass,
    private val members: MutableState<List<PassApi.Member>?>,
    private val error: MutableState<String?>,
    private val limitFor: MutableState<PassApi.Member?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sectionCard: ColumnScope) {
        Column(
            modifier = Modifier.padding(S.md),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically, content = {
                    Box(modifier = Modifier.size(34.dp).clip(Radii.round).background(C.hover), contentAlignment = Alignment.Center, content = {
                        if (member.avatarUrl != null) {
                            // When an avatar URL exists it fills the whole 34dp clipped box in
                            // place of the initial.
                            RemoteThumb(member.avatarUrl, Modifier.fillMaxSize())
                        } else {
                            // No avatar: show the first letter of the name or handle
                            Text(text = (member.name ?: member.handle).take(1).uppercase(Locale.ROOT), color = C.ink, style = Txt.sm)
                        }
                    })
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
                        Text(text = member.name ?: "@${member.handle}", color = C.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, style = Txt.body)
                        val status: String
                        if (member.revoked) {
                            // Revoked is checked first, so a revoked member gets this text even
                            // while active is still true.
                            status = stringResource(R.string.mobile_passRevoke)
                        } else if (member.active) {
                            // An active member shows the end of its current period, passed through
                            // dmy before it goes into the string.
                            status = stringResource(R.string.mobile_passUntil, dmy(member.periodEnd))
                        } else {
                            // A member that is neither revoked nor active falls through to the
                            // ended text.
                            status = stringResource(R.string.mobile_passEnded)
                        }
                        Text(text = status, color = if (member.active && !member.revoked) C.green else C.redText, style = Txt.xs)
                    })
                })
                UsageBar(member.bytesUsed, member.gbLimit)
                Text(text = stringResource(R.string.mobile_passUsage, gb(member.bytesUsed), member.gbLimit.toString()), color = C.textMid, style = Txt.xs)
                Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top, content = {
                    val extendLabel = stringResource(R.string.mobile_passExtend)
                    val extendAction = remember(scope, context, pass, member) {
                        // remember keys on scope, context, pass and member, so the action object
                        // survives recomposition and is rebuilt only when one of those four
                        // changes; members and error are passed along but are not keys.
                        MemberExtendAction(context, pass, member, scope, members, error)
                    }
                    SecondaryButton(extendLabel, extendAction)
                    val limitLabel = stringResource(R.string.mobile_passLimit)
                    SecondaryButton(limitLabel, { limitFor.value = member })
                    if (!member.revoked) {
                        // Revoked members get no revoke button, so a revoke action is never built
                        // for them.
                        val revokeLabel = stringResource(R.string.mobile_passRevoke)
                        val revokeAction = remember(scope, context, pass, member) {
                            MemberRevokeAction(context, pass, member, scope, members, error)
                        }
                        SecondaryButton(revokeLabel, revokeAction)
                    }
                })
            },
        )
    }
}
