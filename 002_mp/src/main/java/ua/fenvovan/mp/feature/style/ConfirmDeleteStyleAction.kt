/*
 * Returns a suspend block that deletes the named style, then calls onStyleDeleted with that name.
 */
package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope

internal fun AppearanceStyleViewModel.deleteStyleBlock(
    styleNameToDelete: String
): suspend CoroutineScope.() -> Unit = {
    appearanceStyleRepository.deleteStyle(styleNameToDelete, now())
    onStyleDeleted(styleNameToDelete)
}
