/*
 * Provides a smooth scroller bound to the composition's coroutine scope and cancels it when the
 * composable leaves composition.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

@Composable
internal fun rememberBibleSmoothScroller(): BibleSmoothScroller {
    val scope = rememberCoroutineScope()
    val scroller = remember(scope) { BibleSmoothScroller(scope) }
    DisposableEffect(scroller) {
        onDispose { scroller.cancel() }
    }
    return scroller
}
