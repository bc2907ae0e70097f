/*
 * Returns a suspend block that copies sourceName to newName through the repository, passing now().
 */
package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope

import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * The block yields whatever copyStyle returns, which may be null.
 */
internal fun AppearanceStyleViewModel.copyStyleBlock(
    sourceName: String,
    newName: String
): suspend CoroutineScope.() -> AppearanceStyle? = {
    appearanceStyleRepository.copyStyle(sourceName, newName, now())
}
