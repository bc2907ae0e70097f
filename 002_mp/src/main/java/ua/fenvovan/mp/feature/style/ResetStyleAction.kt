/*
 * Returns a suspend block that resets the named style through resetStyleFromLegacyTheme, passing
 * now().
 */
package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope

import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * The block yields the style the repository returns.
 */
internal fun AppearanceStyleViewModel.resetStyleBlock(
    styleNameToReset: String
): suspend CoroutineScope.() -> AppearanceStyle = {
    appearanceStyleRepository.resetStyleFromLegacyTheme(styleNameToReset, now())
}
