/*
 * The Life tab: the years of my life by age, one year, a post to read and the post editor
 * (LifeRoute). It opens on the age or post another screen asked for (TabRequests.lifeAge,
 * lifePostId), and each screen loads its own data from LifeApi.
 */
package app.renvatia.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.Screen
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import kotlinx.coroutines.CancellationException

/** The Life tab's root. */
@Composable
fun LifeScreen(nav: FeatureNav) {
    // Runs once per entry into the tab. It reads the requests before clearing them, so a request
    // is followed a single time. A post id wins over an age: post "p" with age 30 opens Shelf("p",
    // 30), an age alone opens Year(30), and neither opens Years.
    var route by remember {
        val post = TabRequests.lifePostId
        val age = TabRequests.lifeAge
        TabRequests.lifePostId = null; TabRequests.lifeAge = null
        mutableStateOf(post?.let { LifeRoute.Shelf(it, age) } ?: age?.let { LifeRoute.Year(it) } ?: LifeRoute.Years)
    }
    // The parent of each route, which back leads to. A post or a new post returns to its year when
    // an age is known, otherwise to the list of years.
    val up: LifeRoute? = when (val r = route) {
        LifeRoute.Years -> null
        is LifeRoute.Year -> LifeRoute.Years
        is LifeRoute.Shelf -> r.age?.let { LifeRoute.Year(it) } ?: LifeRoute.Years
        is LifeRoute.Edit -> r.post?.let { LifeRoute.Shelf(it.id, it.age) } ?: r.age?.let { LifeRoute.Year(it) } ?: LifeRoute.Years
    }
    // Enabled only below Years, so back on the list of years is not caught here and goes to
    // whatever handles it outside the tab.
    BackHandler(up != null) { up?.let { route = it } }
    // The trailing Unit gives the lambda the type () -> Unit that the screens expect, whatever the
    // let yields.
    val back = { up?.let { route = it }; Unit }
    // On save, a returned post opens its shelf; a null result goes back to the year or to Years,
    // like back does.
    when (val r = route) {
        LifeRoute.Years -> LifeYears(nav) { route = it }
        is LifeRoute.Year -> LifeYear(r.age, nav, back) { route = it }
        is LifeRoute.Shelf -> LifePost(r.postId, back) { route = LifeRoute.Edit(it, it.category, it.age) }
        is LifeRoute.Edit -> LifeEditorScreen(r.post, r.category, r.age, back) { saved ->
            route = saved?.let { LifeRoute.Shelf(it.id, it.age) } ?: r.age?.let { LifeRoute.Year(it) } ?: LifeRoute.Years
        }
    }
}

/** My age today from my birth date, in my time zone; null when no birth date is known. */
internal fun lifeAge(ctx: Context): Int? = RenvaTiaAuth.birthDate(ctx)?.let {
    // Any failure gives null, whether a birth date that LocalDate.parse rejects or a zone id that
    // ZoneId.of rejects. Only whole years count, so on the day before a birthday the age is still
    // one less.
    runCatching { Period.between(LocalDate.parse(it), LocalDate.now(ZoneId.of(RenvaTiaAuth.timeZoneId(ctx)))).years }.getOrNull()
}

/** Runs [load] again whenever [reload] moves, reporting its failure in [error]. */
@Composable
private fun <T> rememberLoad(key: Any?, reload: MutableState<Int>, error: MutableState<String?>, load: suspend () -> T): T? {
    // Keyed on [key], so a new key starts again from null instead of showing the previous key's
    // data while it loads.
    var value by remember(key) { mutableStateOf<T?>(null) }
    // Restarts on a new key or a bumped reload counter, and cancels the load still running.
    LaunchedEffect(key, reload.value) {
        try {
            // The error is cleared only after a success; on failure the last loaded value stays on
            // screen under the message.
            value = load(); error.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a load cut short by a restart is not reported as a
            // failure.
            throw e
        } catch (t: Throwable) {
            error.value = errUser(t)
        }
    }
    // Null until the first load succeeds.
    return value
}

/**
 * The list of years, fed by every post of the account.
 */
@Composable
private fun LifeYears(nav: FeatureNav, open: (LifeRoute) -> Unit) {
    val ctx = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    val posts = rememberLoad(Unit, reload, error) { LifeApi.posts(ctx) }
    // The current age is worked out only once posts have arrived, so the content gets null for
    // both while loading.
    val age = if (posts != null) lifeAge(ctx) else null
    // The year is the first four characters of the stored birth date; anything not numeric there
    // gives null.
    val birthYear = RenvaTiaAuth.birthDate(ctx)?.take(4)?.toIntOrNull()
    Screen(title = stringResource(R.string.nav_life), headerPill = R.drawable.life_header_light to R.drawable.life_header_light) {
        // A year opens that year. A slot with a post opens the post; an empty slot opens the
        // editor on a new "chronicle" post for that age.
        YearsContent(age, posts, birthYear, error, reload, { open(LifeRoute.Year(it)) },
            { a, post -> open(post?.let { LifeRoute.Shelf(it.id, a) } ?: LifeRoute.Edit(null, "chronicle", a)) }, nav)
    }
}

/**
 * One year of life, loaded for [age].
 */
@Composable
private fun LifeYear(age: Int, nav: FeatureNav, back: () -> Unit, open: (LifeRoute) -> Unit) {
    val ctx = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    // Keyed on age, so moving to another year drops the old year's data and loads again.
    val year = rememberLoad(age, reload, error) { LifeApi.year(ctx, age) }
    // Today's date in the account's time zone. It is handed to the year's content.
    val today = LocalDate.now(ZoneId.of(RenvaTiaAuth.timeZoneId(ctx)))
    // The subtitle shows the year's date span once it has loaded, and nothing before.
    Screen(title = stringResource(R.string.year_title, age.toString()), subtitle = year?.let { "${it.from} – ${it.to}" }, onBack = back) {
        // A shelf that already has a post opens it; otherwise the editor starts a new post in that
        // shelf's category. The extra button always starts a "journal" post.
        YearContent(year, today, error, reload,
            { shelf -> open(shelf.id?.let { LifeRoute.Shelf(it, age) } ?: LifeRoute.Edit(null, shelf.category, age)) },
            { open(LifeRoute.Edit(null, "journal", age)) }, nav)
    }
}

/**
 * One post, read-only, with an edit button in the header.
 */
@Composable
private fun LifePost(postId: String, back: () -> Unit, onEdit: (LifeApi.Post) -> Unit) {
    val ctx = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    // The tab in the post view, reset to the first whenever another post id is shown.
    val tab = remember(postId) { mutableStateOf(0) }
    val post = rememberLoad(postId, reload, error) { LifeApi.post(ctx, postId) }
    // The title stays empty while loading, and the edit button only appears once a post is loaded.
    Screen(
        title = post?.title.orEmpty(),
        subtitle = post?.let { lifeCategoryLabel(it.category) },
        onBack = back,
        headerTrailing = {
            if (post != null) TextButton(onClick = { onEdit(post) }, modifier = Modifier.testTag("life-post-edit")) {
                Text(stringResource(R.string.common_edit), color = C.blueText)
            }
        },
    ) { ShelfScreen(post, error, tab)(this) }
}
