/*
 * Passes a progress value to the callback inside a fresh coroutine scope.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.coroutineScope

internal suspend fun VersesInDifferentModulesLoader.reportProgress(
    onProgress: (Float) -> Unit,
    value: Float,
) {
    coroutineScope {
        onProgress(value)
    }
}
