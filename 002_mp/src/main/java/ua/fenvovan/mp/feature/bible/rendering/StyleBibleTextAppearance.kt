package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity

import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceContentScalePercentage
import ua.fenvovan.mp.common.ui.style.resolvesToNight
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale

/**
 * Builds the Bible text appearance from the current style and density. Scale and mode default to
 * the workspace composition locals but can be overridden per call.
 */
@Composable
fun rememberBibleTextAppearance(
    highlightWordsOfJesus: Boolean = true,
    contentScalePercentage: Int = LocalWorkspaceContentScalePercentage.current,
    appearanceMode: AppearanceMode? = LocalWorkspaceAppearanceMode.current,
): BibleTextAppearance {
    val density = LocalDensity.current
    val appearanceStyle = LocalAppearanceStyle.current
    val contentScaleMultiplier = WorkspaceContentScale.multiplier(contentScalePercentage)
    val useNightMode = resolvesToNight(appearanceMode)
    // The multiplier comes from contentScalePercentage, so keying on the percentage is enough to
    // rebuild the appearance when the scale changes.
    return remember(
        density,
        appearanceStyle,
        appearanceMode,
        highlightWordsOfJesus,
        contentScalePercentage,
    ) {
        StyleBibleTextAppearance(
            appearanceStyle.bible,
            appearanceStyle.resolvedBibleBackgroundColor(),
            useNightMode,
            density,
            highlightWordsOfJesus,
            contentScaleMultiplier,
        )
    }
}
