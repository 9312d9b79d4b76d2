/*
 * Displays a full-size original image or video for a file id or source URL, resolving the media
 * URL asynchronously before anything is drawn. The composable holds resolved, failed and loaded
 * state, which an effect refills whenever the user, file, source, active flag or retry counter
 * changes. Images go through originalImageRequest, which fixes the cache key, disk policy and
 * decode size, while videos are passed to the player. A failure shows a message with a retry
 * button that bumps the counter to rerun the effect.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.OriginalMedia
import app.renvatia.net.OriginalMediaSource
import app.renvatia.player.VideoSource
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import java.util.concurrent.CancellationException

/**
 * Shows original media for a file id or source URL.
 *
 * A url never resolves while [active] is false.
 */
@Composable
fun OriginalMediaView(
    fileId: String? = null,
    sourceUrl: String? = null,
    isVideo: Boolean = false,
    description: String? = null,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    isProtected: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val userId = RenvaTiaAuth.userId(ctx)
    // These three states are recreated when the user, file id or source URL changes, so a new item
    // never inherits the previous item's URL or error.
    var resolved by remember(userId, fileId, sourceUrl) { mutableStateOf<String?>(null) }
    var failed by remember(userId, fileId, sourceUrl) { mutableStateOf(false) }
    var loaded by remember(userId, fileId, sourceUrl) { mutableStateOf(false) }
    // The counter is not keyed and only ever increases; each change restarts the resolving effect.
    var retry by remember { mutableIntStateOf(0) }

    // The flags are reset before resolving so a retry or reactivation shows the spinner instead of
    // the old error or image.
    LaunchedEffect(userId, fileId, sourceUrl, active, retry) {
        // While inactive the effect leaves state as it is, so nothing resolves and earlier values
        // are kept.
        if (!active) return@LaunchedEffect
        failed = false
        loaded = false
        resolved = null
        try {
            resolved = OriginalMedia.url(ctx, fileId, sourceUrl, isProtected)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so a restarted or abandoned effect stops quietly instead of
            // being shown as a failure.
            throw ce
        } catch (_: Exception) {
            // Any other exception from resolving ends in the error state with no URL.
            failed = true
            resolved = null
        }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        if (active) {
            val full = resolved
            // Content is drawn only with a resolved URL and no failure, so an image error reported
            // by onError replaces the image with the message.
            if (full != null && !failed) {
                if (isVideo) {
                    // Hides the spinner as soon as the video URL is resolved.
                    LaunchedEffect(full) { loaded = true }

                    // When the source maps to a file id, the video plays from the id-based
                    // endpoint; otherwise it falls back to the resolved URL.
                    val id = OriginalMediaSource.from(fileId, sourceUrl).fileId
                    val videoUrl = id?.let { "https://app.example/api/files/$it/view?v=orig" } ?: full
                    RenvaTiaVideo(
                        VideoSource(
                            key = "original:$userId:${fileId ?: sourceUrl}",
                            uri = videoUrl,
                            title = description.orEmpty(),
                            `private` = isProtected,
                        ),
                        Modifier.fillMaxSize(),
                        onBack,
                    )
                } else {
                    // The image request is built once per URL rather than on every recomposition.
                    val request = remember(userId, fileId, full) {
                        // Protected media pass the adult cache scope, which turns off disk caching
                        // and gives the memory cache entry its own key.
                        originalImageRequest(
                            ctx,
                            userId,
                            fileId,
                            full,
                            cacheScope = if (isProtected) AdultApi.cacheScope else null,
                        )
                    }
                    AsyncImage(
                        model = request,
                        contentDescription = description,
                        modifier = Modifier.fillMaxSize(),
                        onSuccess = { loaded = true },
                        onError = { failed = true },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Failure takes precedence over the spinner, which stays until an image succeeds or,
            // for video, a URL resolves.
            if (failed) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(S.md),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.mobile_originalMediaFailed),
                        color = C.onBlue,
                        style = Txt.sm,
                    )
                    // Clearing the URL and incrementing the counter restarts the effect, which
                    // then clears the failed flag.
                    TextButton(onClick = {
                        resolved = null
                        retry++
                    }) { Text(stringResource(R.string.mobile_originalMediaRetry)) }
                }
            } else if (!loaded) {
                CircularProgressIndicator(Modifier.size(S.xl), color = C.onBlue)
            }
            // The back button appears only while no content is on screen, either before a URL
            // resolves or after a failure, because the video player receives onBack itself.
            if (onBack != null && (full == null || failed)) {
                IconButton(
                    onClick = onBack,
                    Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(S.md),
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.mobile_back), tint = C.onBlue) }
            }
        }
    }
}

/**
 * Builds an image request for the original, decoded at most at [OriginalMedia.decodeEdge] for the
 * available memory. A [cacheScope] disables the disk cache and is appended to the memory cache key.
 */
internal fun originalImageRequest(
    ctx: Context,
    userId: String?,
    fileId: String?,
    full: String,
    cacheScope: String? = null,
) = ImageRequest.Builder(ctx)
    .data(full)
    .memoryCacheKey("original:$userId:${fileId ?: full}${cacheScope?.let { ":$it" }.orEmpty()}")
    .diskCachePolicy(
        if (cacheScope == null) {
            // Example: user "u", no file id, URL "x" and scope "s" give the memory key
            // "original:u:x:s" with disk caching off; without a scope the key is "original:u:x"
            // and the disk cache is used.
            CachePolicy.ENABLED
        } else {
            CachePolicy.DISABLED
        },
    )
    .size(OriginalMedia.decodeEdge(Runtime.getRuntime().maxMemory()))
    .precision(Precision.EXACT)
    .build()
