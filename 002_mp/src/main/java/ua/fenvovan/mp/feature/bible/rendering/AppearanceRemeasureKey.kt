package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle

/** Inputs that require remeasuring chapter text (scale, style, mode, WOJ, or installed-font registry). */
internal data class AppearanceRemeasureKey(
    val contentScalePercentage: Int,
    val appearanceStyle: AppearanceStyle,
    val appearanceMode: AppearanceMode,
    val highlightWordsOfJesus: Boolean,
    val installedFontEpoch: Int,
)
