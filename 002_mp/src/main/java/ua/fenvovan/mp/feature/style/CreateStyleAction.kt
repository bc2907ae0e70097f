/*
 * Returns a suspend block that creates a named style from generation parameters through the
 * repository, passing now().
 */
package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope

import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams

/**
 * The block's result is the AppearanceStyle that createStyle returns.
 */
internal fun AppearanceStyleViewModel.createStyleBlock(
    styleName: String,
    generationParams: AppearanceStyleGenerationParams
): suspend CoroutineScope.() -> AppearanceStyle = {
    appearanceStyleRepository.createStyle(styleName, generationParams, now())
}
