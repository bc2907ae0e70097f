/*
 * Declares composition locals for the appearance style, the workspace day/night mode and the
 * content scale percentage, plus composable helpers that read interface sizes from the current
 * style as Dp.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.time.Clock

import ua.fenvovan.mp.data.style.Material1AppearanceStyleFactory
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * With no provider, a fallback style is created by the factory from the current instant as a
 * string.
 */
val LocalAppearanceStyle = compositionLocalOf<AppearanceStyle> {
    Material1AppearanceStyleFactory.create(Clock.System.now().toString())
}

val LocalWorkspaceAppearanceMode = compositionLocalOf { AppearanceMode.DAY }

@Composable
fun panelElevationDp(): Dp = LocalAppearanceStyle.current.interfaceAppearance.panelElevationDp.dp

/**
 * Unlike panel elevation, both window-control sizes also pass through scaledByInterface.
 */
@Composable
fun windowControlsHeightDp(): Dp =
    LocalAppearanceStyle.current.interfaceAppearance.windowControlsHeightDp.dp.scaledByInterface()

@Composable
fun windowControlButtonWidthDp(): Dp =
    LocalAppearanceStyle.current.interfaceAppearance.windowControlButtonWidthDp.dp.scaledByInterface()

/**
 * Reads as 100 when nothing provides a value.
 */
val LocalWorkspaceContentScalePercentage = compositionLocalOf { 100 }
