/*
 * Draws the top header and the bottom tab dock of the trip workspace, reading from and writing to
 * a shared NativeTripState. Buttons in the header switch state.page, state.day and state.travel,
 * or call state.save(), so the header and dock never keep page state of their own.
 * TripWorkspaceHeader picks a one-row or two-row layout from the width and font scale, then places
 * the day picker, title, travel, members, save and public-link controls inside it. tripSpan builds
 * the date-and-time range text that the header shows under the title.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth

/**
 * Shows up to two member avatars, with the second offset 12dp to the right so they overlap; the
 * box is 36dp wide for two (12 + 24) and 24dp for one. With no members it shows the group icon
 * instead. Tapping it opens the People page.
 */
@Composable
private fun TripCompanionsButton(state: NativeTripState) {
  val members = state.workspace?.members.orEmpty()
  // stringResource is composable and the semantics block is not, so the text is read here and
  // captured by the lambda.
  val theDescription = stringResource(R.string.trip_members)
  Box(
    Modifier.size(44.dp).clickable(role = Role.Button) { state.page = TripPage.People }.semantics { contentDescription = theDescription }.testTag("trip-header-people"),
    contentAlignment = Alignment.Center
  ) {
    if (members.isEmpty()) Icon(Ink.group, null, Modifier.size(20.dp), tint = C.iconTone)
    else Box(Modifier.width(if (members.size > 1) 36.dp else 24.dp).height(24.dp), contentAlignment = Alignment.TopStart) {
      members.take(2).forEachIndexed { index, member ->
        Box(Modifier.offset(x = (index * 12).dp).size(24.dp).clip(CircleShape).background(if (C.style.terminal) C.press else C.raise), contentAlignment = Alignment.Center) {
          val imageUrl = member.avatarUrl
          // Avatar URLs that start with "/" are relative, so the app host is put in front of them;
          // a member with no avatar falls back to the first character of the name.
          if (imageUrl != null) AsyncImage(if (imageUrl.startsWith("/")) "https://app.example$imageUrl" else imageUrl, null, Modifier.fillMaxSize())
          else Text(member.name.take(1), color = if (C.style.terminal) C.onPress else C.ink, style = Txt.xs)
        }
      }
    }
  }
}

/** Bottom tabs of the trip workspace; the Public page highlights the People tab. */
@Composable
fun TripDockTabs(page: TripPage, onPage: (TripPage) -> Unit) {
  // Each entry pairs the page a tab opens with its label resource and icon; the list order sets
  // the left-to-right order of the tabs.
  val tabs = listOf(
    Triple(TripPage.Map, R.string.trip_map, Ink.map),
    Triple(TripPage.Days, R.string.trip_tabItinerary, Ink.list),
    Triple(TripPage.Route, R.string.trip_tabRoute, Ink.route),
    Triple(TripPage.Info, R.string.trip_tabDetails, Ink.info),
    Triple(TripPage.Costs, R.string.trip_tabMoney, Ink.payments),
    Triple(TripPage.People, R.string.trip_tabMembers, Ink.group)
  )
  Row(Modifier.fillMaxWidth().selectableGroup()) {
    tabs.forEach { (tab, label, icon) ->
      val selected = page == tab || (page == TripPage.Public && tab == TripPage.People)
      Box(
        Modifier.weight(1f).heightIn(min = 44.dp)
          .then(if (C.style.terminal) Modifier.background(if (selected) C.menuChosen else C.menuFill, RectangleShape)
            else if (selected) Modifier.background(C.hover, Radii.sm) else Modifier)
          .selectable(selected = selected, role = Role.Tab, onClick = {
            onPage(if (page == tab) TripPage.Map else tab)
          }).testTag("trip-tab-${tab.name}"),
        contentAlignment = Alignment.Center
      ) {
        Column(Modifier.padding(vertical = S.xs), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
          Icon(icon, null, Modifier.size(18.dp), tint = if (C.style.terminal) C.onMenuChosen else C.iconTone)
          Text(stringResource(label), color = if (C.style.terminal) C.onMenuChosen else C.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.xs)
        }
        // A short underline marks the selected tab, on top of the background highlight.
        if (selected) Box(Modifier.align(Alignment.BottomCenter).width(20.dp).height(2.dp).background(if (C.style.terminal) C.onMenuChosen else C.blue, RectangleShape))
      }
    }
  }
}

@Composable
private fun TripHeaderDay(state: NativeTripState, modifier: Modifier, titled: Boolean) {
  val ctx = LocalContext.current
  var menu by remember { mutableStateOf(false) }
  val allDays = ctx.getString(R.string.trip_allDays)
  // Keys are an empty string for all days, each date from draft.days() numbered from 1, and the
  // sentinel "unassigned". With two days the menu has four entries: All days, Day 1, Day 2 and
  // Unassigned.
  val options = listOf("" to allDays) + state.draft.days().mapIndexed { index, day -> day to "${ctx.getString(R.string.trip_day, (index + 1).toString())} · ${tripDate(ctx, day)}" } + listOf("unassigned" to ctx.getString(R.string.trip_unassigned))
  // The label on the button shows only the date, without the "Day N" prefix that the menu entries
  // use.
  val current = when (state.day) { "" -> allDays; "unassigned" -> ctx.getString(R.string.trip_unassigned); else -> tripDate(ctx, state.day) }
  Box(modifier, contentAlignment = Alignment.TopStart) {
    Column(
      Modifier.fillMaxWidth().heightIn(min = 44.dp)
        .clickable(onClickLabel = ctx.getString(R.string.trip_chooseDay), role = Role.Button) { menu = true }
        .padding(horizontal = S.xs).testTag("trip-header-day"),
      verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start
    ) {
      if (titled) TripHeaderTitle(state)
      Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
        // The coloured dot appears only for a real date, never for all days or unassigned.
        if (state.day.isNotEmpty() && state.day != "unassigned") Box(Modifier.size(6.dp).background(TripDayAccents.forDate(state.day, state.draft.startsOn), CircleShape))
        // The trip span is added only in the titled form while all days are selected, so the date
        // range shows when no single day is picked.
        Text(current + if (state.day.isEmpty() && titled) " · ${tripSpan(ctx, state)}" else "", Modifier.weight(1f), color = if (titled) C.muted else C.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, style = if (titled) Txt.xs else Txt.sm)
        Icon(Ph.caretDown, null, Modifier.size(12.dp), tint = C.iconTone)
      }
    }
    DropdownMenu(menu, { menu = false }, Modifier.heightIn(max = 360.dp).widthIn(min = 240.dp, max = 320.dp), containerColor = C.surface) {
      options.forEach { (day, label) ->
        androidx.compose.material3.DropdownMenuItem(
          text = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
              // Unassigned still gets a dot in the menu, but forDate receives null for it instead
              // of the sentinel string.
              if (day.isNotEmpty()) Box(Modifier.size(8.dp).background(TripDayAccents.forDate(day.takeIf { it != "unassigned" }, state.draft.startsOn), CircleShape))
              Text(label, Modifier.weight(1f), color = C.ink, style = Txt.sm)
              if (day == state.day) Icon(Ink.check, null, Modifier.size(16.dp), tint = C.iconTone)
            }
          },
          onClick = { state.day = day; menu = false }
        )
      }
    }
  }
}

@Composable
private fun TripHeaderTitle(state: NativeTripState) {
  val unsaved = stringResource(R.string.trip_unsaved)
  Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.CenterVertically) {
    Text(state.draft.title, Modifier.weight(1f), color = C.ink, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.sm)
    // The yellow dot appears while state.canSave is true, and its content description lets screen
    // readers announce unsaved changes.
    if (state.canSave) Box(Modifier.size(8.dp).background(C.yellow, CircleShape)
      .semantics { contentDescription = unsaved }.testTag("trip-unsaved"))
  }
}

@Composable
private fun TripSaveButton(state: NativeTripState) {
  // When nothing is left to save, the description switches to "saved", so the disabled button
  // still explains its state.
  val save = stringResource(if (state.canSave) R.string.common_save else R.string.trip_saved)
  IconButton(
    onClick = { state.save() },
    modifier = Modifier.size(44.dp)
      .then(if (state.canSave) Modifier.background(C.press, Radii.md) else Modifier)
      .testTag("trip-header-save"),
    enabled = state.canSave && !state.busy && !state.conflict
  ) {
    if (state.busy) CircularProgressIndicator(Modifier.size(18.dp), color = if (state.canSave) C.onPress else C.muted, strokeWidth = 2.dp)
    else Icon(Ink.check, save, Modifier.size(20.dp), tint = if (state.canSave) C.onPress else C.muted)
  }
}

@Composable
private fun TripTravelButton(state: NativeTripState) = TripIcon(
  if (state.travel) Ink.map else Ink.shareLocation,
  stringResource(if (state.travel) R.string.trip_planMode else R.string.trip_travelMode)
) { state.travel = !state.travel; if (state.travel) state.page = TripPage.Days }

@Composable
fun TripWorkspaceHeader(state: NativeTripState, onClose: () -> Unit) {
  val density = LocalDensity.current
  // Narrow widths and large font scales move the day picker and the secondary
  // buttons into a second row; save stays in the first row.
  BoxWithConstraints(Modifier.fillMaxWidth().background(C.surface, RectangleShape).testTag("trip-header")) {
    // medium requires at least 360dp and a font scale no higher than 1.35. At 400dp and scale 1.0,
    // medium is true and wide is false, so the titled day picker fills the first row. At 800dp and
    // scale 1.5, wide is true and medium is false, so the plain title is shown and the picker
    // moves to the second row.
    val wide = maxWidth >= 720.dp; val medium = maxWidth >= 360.dp && density.fontScale <= 1.35f
    Column(Modifier.fillMaxWidth()) {
      Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
        TripIcon(Ink.back, stringResource(R.string.tools_plans), action = onClose)
        // The titled picker replaces the title only in the medium layout; every other layout shows
        // the title with the trip span below it.
        if (medium && !wide) TripHeaderDay(state, Modifier.weight(1f), true) else Column(Modifier.weight(1f).padding(horizontal = S.xs)) {
          TripHeaderTitle(state); Text(tripSpan(LocalContext.current, state), color = C.muted, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.xs)
        }
        // On wide screens the untitled day picker sits beside the title, capped at 220dp.
        if (wide && medium) TripHeaderDay(state, Modifier.widthIn(max = 220.dp), false)
        if (medium) { TripTravelButton(state); TripCompanionsButton(state) }
        // Save appears only for editable trips and the public-link button only for the owner,
        // whatever the width.
        if (state.editable) TripSaveButton(state)
        if (state.isOwner) TripIcon(Ink.public, stringResource(R.string.trip_publicLink)) {
          state.page = TripPage.Public
        }
      }
      // The second row appears only when medium is false; it holds the day picker and the travel
      // and members buttons that did not fit in the first row.
      if (!medium) Row(Modifier.fillMaxWidth().padding(start = 44.dp), verticalAlignment = Alignment.CenterVertically) {
        TripHeaderDay(state, Modifier.weight(1f), false)
        TripTravelButton(state); TripCompanionsButton(state)
      }
      HorizontalDivider(thickness = 1.dp, color = C.border)
    }
  }
}

/**
 * Builds text in the form "start date, departure time — due date", adding the end time only when
 * draft.endTime is not null. Times are formatted through the clock preferences read from
 * RenvaTiaAuth, using the first locale in the configuration.
 */
fun tripSpan(ctx: Context, state: NativeTripState): String {
  val clock = RenvaTiaAuth.clockPreferences(ctx)
  val locale = ctx.resources.configuration.locales[0]
  // When endTime is null, let is skipped and orEmpty gives an empty string, so no stray space is
  // added after the due date.
  return "${tripDate(ctx, state.draft.startsOn)} ${clock.wallTime(state.departureTime, locale!!)} — ${tripDate(ctx, state.draft.dueOn)}${state.draft.endTime?.let { " ${clock.wallTime(it, locale)}" }.orEmpty()}"
}
