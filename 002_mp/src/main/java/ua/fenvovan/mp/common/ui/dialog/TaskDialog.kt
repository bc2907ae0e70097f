/*
 * Shows a modal task panel, either drawn in the current tree as a full-size overlay or inside a
 * platform Dialog window sized from the host's pixel size. TaskDialog picks compact or windowed
 * mode from the host size in dp and the inTreeOverlay flag, then builds the surface and content
 * modifiers for that mode. Dismissal from back and from the Dialog goes through one lambda that
 * hides the software keyboard before calling onDismissRequest. TaskDialogPanelContent either hosts
 * the content in a keyboard-dismissing column or, given a width probe, sizes the panel to the
 * probe's widest intrinsic width through subcomposition.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex

import ua.fenvovan.mp.common.ui.input.rememberHideSoftwareKeyboard
import ua.fenvovan.mp.common.ui.input.SoftwareKeyboardDismissColumn
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.ProvideCapturedInterfaceScaleLocals
import ua.fenvovan.mp.common.ui.style.ProvideInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberCapturedInterfaceScaleLocals
import ua.fenvovan.mp.common.ui.style.toMaterial3ColorScheme
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode

@Composable
fun TaskDialog(
    hostSize: IntSize,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    tonalElevation: Dp = UiDimensions.dialogElevation,
    inTreeOverlay: Boolean = false,
    contentWidthProbe: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // A zero size means the host has not been measured yet, so the windowed dialog renders
    // nothing; the in-tree overlay fills its parent and does not depend on it.
    val hasPlacedBounds = hostSize.width > 0 && hostSize.height > 0
    if (!inTreeOverlay && !hasPlacedBounds) return

    TrackUiOverlay()
    val hideSoftwareKeyboard = rememberHideSoftwareKeyboard()
    // Keyed on Unit, so the keyboard is hidden once when the dialog enters composition and again
    // when it leaves.
    DisposableEffect(Unit) {
        hideSoftwareKeyboard()
        onDispose { hideSoftwareKeyboard() }
    }
    // Keyed on both inputs, so the lambda is rebuilt only when one of them changes; the back
    // handler and the Dialog share it.
    val dismissDialog = remember(hideSoftwareKeyboard, onDismissRequest) {
        {
            hideSoftwareKeyboard()
            onDismissRequest()
        }
    }

    val density = LocalDensity.current
    val hostWidth = with(density) { hostSize.width.toDp() }
    val hostHeight = with(density) { hostSize.height.toDp() }
    // Any one condition is enough: an in-tree overlay is always compact, as is a host below either
    // breakpoint.
    val compact = inTreeOverlay ||
        hostWidth < UiDimensions.taskDialogCompactWidthBreakpoint ||
        hostHeight < UiDimensions.taskDialogCompactHeightBreakpoint
    // The probe is dropped in compact mode, where the panel fills the host width.
    val activeContentWidthProbe = contentWidthProbe.takeIf { !compact }

    val viewportPadding = if (compact) 0.dp else UiDimensions.taskDialogViewportPadding
    // Padding is taken from both sides and the result floors at zero, e.g. a 100dp host with 60dp
    // padding gives -20dp, which becomes 0dp.
    val availableWidth = (hostWidth - viewportPadding * 2f).coerceAtLeast(0.dp)
    val availableHeight = (hostHeight - viewportPadding * 2f).coerceAtLeast(0.dp)
    // The minimum can never exceed the available width: if availableWidth were 300dp and the
    // minimum 400dp, minOf gives 300dp and the width stays 300dp.
    val dialogWidth = availableWidth
        .coerceAtMost(UiDimensions.taskDialogMaxWidth)
        .coerceAtLeast(minOf(UiDimensions.taskDialogMinWidth, availableWidth))
    val dialogHeight = availableHeight.coerceAtLeast(0.dp)
    val shape = if (compact) RectangleShape else RoundedCornerShape(UiDimensions.dialogCornerRadius)
    val panelColor = interfaceStyleColors().panelBackground
    // In compact mode the surface only avoids the horizontal and top safe-drawing insets; the
    // bottom and IME insets go on the content, so the panel background reaches the bottom edge
    // while the content is lifted above the keyboard.
    val surfaceModifier = when {
        compact -> modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top))
        // With a probe the width is only capped, leaving the measured probe width to decide; the
        // height stays fixed.
        activeContentWidthProbe != null -> modifier
            .widthIn(max = dialogWidth)
            .height(dialogHeight)
        else -> modifier.size(dialogWidth, dialogHeight)
    }
    val contentModifier = when {
        compact -> Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)))
        // Width is omitted here because the subcomposed layout sets it from the probe.
        activeContentWidthProbe != null -> Modifier.fillMaxHeight()
        else -> Modifier.fillMaxSize()
    }

    // Registered in both modes, so back dismisses the in-tree overlay as well as the window.
    OverlayBackHandler(onBack = dismissDialog)
    val overlayZIndex = if (inTreeOverlay) {
        UiDimensions.startupRecoveryOverlayZIndex
    } else {
        rememberTaskDialogOverlayZIndex()
    }

    // The compact panel has a rectangular shape and no shadow, so tonalElevation has no effect
    // here.
    if (compact) {
        Box(
            modifier = Modifier.fillMaxSize().zIndex(overlayZIndex),
            contentAlignment = Alignment.TopStart
        ) {
            Surface(
                modifier = surfaceModifier,
                shape = shape,
                color = panelColor,
                tonalElevation = 0.dp
            ) {
                TaskDialogPanelContent(contentModifier, null, content)
            }
        }
        return
    }

    // These values are read here and provided again inside the Dialog, so the windowed panel uses
    // the same style, mode and scale as the host.
    val appearanceStyle = LocalAppearanceStyle.current
    val appearanceMode = LocalWorkspaceAppearanceMode.current
    val useNightMode = useAppearanceNightMode()
    val capturedInterfaceScaleLocals = rememberCapturedInterfaceScaleLocals()
    Dialog(
        onDismissRequest = dismissDialog,
        properties = elevatedDialogProperties(usePlatformDefaultWidth = false)
    ) {
        DisableDialogWindowDimming()
        ProvideCapturedInterfaceScaleLocals(capturedInterfaceScaleLocals) {
            CompositionLocalProvider(
                LocalAppearanceStyle provides appearanceStyle,
                LocalWorkspaceAppearanceMode provides appearanceMode
            ) {
                ProvideInterfaceStyleColors {
                    MaterialTheme(
                        colorScheme = appearanceStyle.interfaceAppearance.colors.toMaterial3ColorScheme(useNightMode)
                    ) {
                        // The shadow uses tonalElevation as its depth and clip = false keeps it
                        // drawn outside the shape; the Surface's own tonal elevation is zero, so
                        // it adds no tint.
                        Surface(
                            modifier = surfaceModifier.shadow(tonalElevation, shape, clip = false),
                            shape = shape,
                            color = interfaceStyleColors().panelBackground,
                            tonalElevation = 0.dp
                        ) {
                            TaskDialogPanelContent(contentModifier, activeContentWidthProbe, content)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TaskDialogPanelContent(
    modifier: Modifier,
    widthProbe: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
) {
    // Without a probe the content gets the modifier directly and sizes itself.
    if (widthProbe == null) {
        SoftwareKeyboardDismissColumn(modifier = modifier, content = content)
        return
    }

    // The panel takes the widest intrinsic width of the probe, then lays the content out at exactly that width.
    val measurementPolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(widthProbe, content) {
        { constraints: Constraints ->
            val probeWidth = subcompose(TaskDialogPanelSlot.WIDTH_PROBE, widthProbe)
                .maxOfOrNull { measurable -> measurable.maxIntrinsicWidth(Int.MAX_VALUE) }
                ?: 0
            // The probe width is clamped to the constraints, e.g. a 520px probe with maxWidth
            // 400px gives 400px; when the probe emits nothing, 0 is raised to minWidth.
            val measuredWidth = probeWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
            // Content is measured with both width bounds fixed to the chosen width and the
            // incoming height bounds unchanged, so it cannot end up wider or narrower than the
            // probe.
            val measuredPlaceables = subcompose(TaskDialogPanelSlot.CONTENT) {
                SoftwareKeyboardDismissColumn(modifier = Modifier.fillMaxSize(), content = content)
            }.map { measurable ->
                measurable.measure(
                    constraints.copy(
                        minWidth = measuredWidth,
                        maxWidth = measuredWidth
                    )
                )
            }
            // The panel takes the tallest content placeable, clamped to the height bounds; with no
            // placeables it takes minHeight.
            val measuredHeight = (measuredPlaceables.maxOfOrNull { placeable -> placeable.height } ?: 0)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            // Every placeable starts at the origin, so multiple content roots overlap rather than
            // stack.
            layout(measuredWidth, measuredHeight) {
                measuredPlaceables.forEach { placeable -> placeable.placeRelative(0, 0) }
            }
        }
    }

    // The policy is remembered per probe and content, so its lambda is replaced only when either
    // of them changes.
    SubcomposeLayout(modifier = modifier, measurePolicy = measurementPolicy)
}
