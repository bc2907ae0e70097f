package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.gesture.platformMenuPullTabGestures
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.style.AppearanceStyle

@Composable
private fun MenuPullTab(
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
    onVerticalDrag: (Float) -> Unit,
) {
    val colors = interfaceStyleColors()
    val elevationDp = panelElevationDp()
    // Only the end corners are rounded, so the start edge stays square.
    val shape = RoundedCornerShape(
        topEnd = WorkspaceDimensions.menuPullTabCornerRadius,
        bottomEnd = WorkspaceDimensions.menuPullTabCornerRadius,
    )
    val markShape = RoundedCornerShape(WorkspaceDimensions.menuPullTabMarkCornerRadius)
    Box(
        modifier = modifier
            .width(WorkspaceDimensions.menuPullTabWidth)
            .height(WorkspaceDimensions.menuPullTabHeight)
            .then(if (elevationDp > 0.dp) Modifier.shadow(elevationDp, shape, clip = false) else Modifier)
            .background(colors.panelBackground, shape)
            .clip(shape)
            .border(UiDimensions.windowFrameBorderWidth, colors.separator, shape)
            .platformMenuPullTabGestures(
                onOpen = onOpen,
                onVerticalDrag = onVerticalDrag,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A small mark in the foreground color, centered by the outer Box.
        Box(
            modifier = Modifier
                .width(WorkspaceDimensions.menuPullTabMarkWidth)
                .height(WorkspaceDimensions.menuPullTabMarkHeight)
                .clip(markShape)
                .background(colors.foreground),
        )
    }
}

@Composable
private fun ProvideBibleWindowAppearanceStyle(
    appearanceStyle: AppearanceStyle?,
    content: @Composable () -> Unit,
) {
    // A null style falls back to the style already provided by the enclosing composition.
    val resolvedStyle = appearanceStyle ?: LocalAppearanceStyle.current
    val useNightMode = useAppearanceNightMode()
    CompositionLocalProvider(
        LocalAppearanceStyle provides resolvedStyle,
    ) {
        // This calls the three-argument overload, not this function, so there is no recursion.
        ProvideBibleWindowAppearanceStyle(resolvedStyle, useNightMode, content)
    }
}
