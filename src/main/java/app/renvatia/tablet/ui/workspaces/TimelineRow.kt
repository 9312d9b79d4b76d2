/*
 * Pairs a list of workspace cards with an optional firstDay value.
 */
package app.renvatia.tablet.ui.workspaces

import app.renvatia.ui.WorkspaceCard

internal data class TimelineRow(val cards: List<WorkspaceCard>, val firstDay: Int?)
