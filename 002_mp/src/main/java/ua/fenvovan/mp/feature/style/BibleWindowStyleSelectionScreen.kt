/*
 * Shows a panel for choosing a Bible window's common style and its own style override, either
 * inside a standard dialog or as an overlay pinned near the window's top-right corner. In overlay
 * mode the screen turns the window's fractional bounds into pixels and measures the panel at its
 * natural height. It then asks calculateWindowTopRightPanelPlacement where the panel goes and
 * whether it needs a height cap, and measures a second, scrollable copy when it does. The panel
 * reports each dropdown's open state through onEvent, and the screen reads
 * uiState.activeDropdownIds back to hold off back-press and outside-tap dismissal while a list is
 * open. Every selection change leaves through the callbacks; no style state is kept here.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.onConsumedWindowInsetsChanged
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_except_colors
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_styles_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_theme_value_same_as_common
import ua.fenvovan.mp.shared.generated.resources.bible_window_style_selection_auto_select
import ua.fenvovan.mp.shared.generated.resources.bible_window_style_selection_auto_selected
import ua.fenvovan.mp.shared.generated.resources.bible_window_style_selection_auto_select_here
import ua.fenvovan.mp.shared.generated.resources.bible_window_style_selection_close
import ua.fenvovan.mp.shared.generated.resources.bible_window_style_selection_common_style
import ua.fenvovan.mp.shared.generated.resources.bible_window_style_selection_title
import ua.fenvovan.mp.shared.generated.resources.bible_window_style_selection_window_style
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds

/**
 * Upper bound on the overlay panel's width and the fixed width inside the dialog; the overlay
 * narrows it to fit the window (see panelWidthPx).
 */
private val PanelWidth = 300.dp
private val PanelMargin = UiDimensions.spaceLg
private val PanelHorizontalPadding = 12.dp
private val PanelVerticalPadding = 10.dp
private val SectionSpacing = 10.dp
private val RelatedControlSpacing = UiDimensions.spaceSm
/**
 * Indents the except-colors switch so it reads as belonging to the window style dropdown above it.
 */
private val ExceptColorsStartIndent = UiDimensions.spaceLg

/**
 * Places a panel of the given pixel size inside the top-right corner of a window, kept within the
 * host's safe area, and caps its height when it would run past the host bottom. The horizontal and
 * vertical results are worked out independently, and all values are host pixels. hostWidthPx
 * defaults to the window's right edge, so without it only the window limits the right side. A null
 * max height in the result means no cap.
 */
fun calculateWindowTopRightPanelPlacement(
    windowX: Int,
    windowY: Int,
    windowWidthPx: Int,
    hostHeightPx: Int,
    panelWidthPx: Int,
    panelHeightPx: Int,
    marginPx: Int,
    contentTopInsetPx: Int = 0,
    hostWidthPx: Int = windowX + windowWidthPx,
    safeInsets: PanelSafeInsets = PanelSafeInsets(),
): WindowTopRightPanelPlacement {
    // The visible right edge is the nearer of the window's right edge and the host's safe right
    // edge. The panel sits one margin inside it but never starts left of the visible left plus
    // margin. Example: windowX 100, width 800, host 1000, no insets, margin 16, panel 300 gives
    // 900 - 16 - 300 = 584. With a 200 px window the raw -16 is raised to 116, so a panel wider
    // than the window overflows to the right, not the left.
    val visibleLeftPx = maxOf(windowX, safeInsets.leftPx)
    val visibleRightPx = minOf(windowX + windowWidthPx, hostWidthPx - safeInsets.rightPx)
    val panelLeftPx = (visibleRightPx - marginPx - panelWidthPx).coerceAtLeast(visibleLeftPx + marginPx)
    // The top is the lower of window top and safe top, plus the reserved control height and the
    // margin; e.g. windowY 50, inset 40, margin 16 gives 106.
    val contentTopPx = maxOf(windowY, safeInsets.topPx) + contentTopInsetPx + marginPx
    val hostBottomPx = hostHeightPx - safeInsets.bottomPx - marginPx
    // Clamped at 0 so a content top below the host bottom gives a zero cap, not a negative one.
    // Continuing the example, host height 600 gives bottom 584 and 478 px available, so a 500 px
    // panel is capped at 478.
    val availableHeightPx = (hostBottomPx - contentTopPx).coerceAtLeast(0)
    // A panel that does not fit below the window top gets a height cap.
    return if (panelHeightPx <= availableHeightPx) {
        WindowTopRightPanelPlacement(panelLeftPx, contentTopPx, null)
    } else {
        // The top is pulled up to hostBottomPx only when the content top is already past it, and
        // in that case the cap is 0.
        WindowTopRightPanelPlacement(panelLeftPx, contentTopPx.coerceAtMost(hostBottomPx), availableHeightPx)
    }
}

/**
 * Entry point; inDialog chooses between the dialog and the positioned overlay, and the remaining
 * inputs are passed straight to the panel.
 */
@Composable
fun BibleWindowStyleSelectionScreen(
    hostSize: IntSize,
    windowId: String,
    windowBounds: WorkspaceWindowBounds,
    inDialog: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    uiState: BibleWindowStyleSelectionState,
    commonStyleName: String,
    windowStyleName: String?,
    autoSelectedStyleName: String?,
    autoSelectionEnabled: Boolean,
    autoSelectionAvailable: Boolean,
    inheritsCommonColors: Boolean,
    catalog: List<AppearanceStyleCatalogEntry>,
    onCommonStyleSelected: (String) -> Unit,
    onWindowStyleSelected: (String?) -> Unit,
    onAutoSelectionToggled: () -> Unit,
    onInheritsCommonColorsChanged: (Boolean) -> Unit,
    onOpenAutoSelectSetup: () -> Unit,
    onOpenStylesWindow: () -> Unit,
    onDismiss: () -> Unit,
    onEvent: (BibleWindowStyleSelectionUiEvent) -> Unit,
) {
    // Until the host has been measured, the fractional bounds cannot be turned into pixels, so
    // nothing is shown.
    val hasSize = hostSize != IntSize.Zero
    if (!hasSize) return
    // Remembered per onEvent so the panel gets a stable lambda; it tags each event with the
    // dropdown id ("common" or "window") that the panel passes in.
    val onDropdownExpandedChanged: (String, Boolean) -> Unit = remember(onEvent) {
        { dropdownId, expanded ->
            onEvent(BibleWindowStyleSelectionUiEvent.DropdownExpandedChanged(dropdownId, expanded))
        }
    }

    // In dialog mode the dialog handles position and dismissal, so the panel gets the fixed
    // PanelWidth and is always scrollable, and the overlay logic below is skipped.
    if (inDialog) {
        StandardDialog(
            onDismissRequest = onDismiss,
        ) {
            BibleWindowStyleSelectionPanel(
                commonStyleName = commonStyleName,
                windowStyleName = windowStyleName,
                autoSelectedStyleName = autoSelectedStyleName,
                autoSelectionEnabled = autoSelectionEnabled,
                autoSelectionAvailable = autoSelectionAvailable,
                inheritsCommonColors = inheritsCommonColors,
                catalog = catalog,
                onCommonStyleSelected = onCommonStyleSelected,
                onWindowStyleSelected = onWindowStyleSelected,
                onAutoSelectionToggled = onAutoSelectionToggled,
                onInheritsCommonColorsChanged = onInheritsCommonColorsChanged,
                onOpenAutoSelectSetup = onOpenAutoSelectSetup,
                onOpenStylesWindow = onOpenStylesWindow,
                onDismiss = onDismiss,
                onDropdownExpandedChanged = onDropdownExpandedChanged,
                scrollable = true,
                modifier = Modifier.width(PanelWidth),
            )
        }
        return
    }

    TrackUiOverlay(false)
    // A non-empty activeDropdownIds disables the back handler here and the outside-tap gesture
    // below, so the first back press or tap can close only the open list.
    val dropdownExpanded = uiState.activeDropdownIds.isNotEmpty()
    val acceptDismissGestures = uiState.acceptDismissGestures
    OverlayBackHandler(enabled = !dropdownExpanded, onBack = onDismiss)

    val bounds = windowBounds.constrain(hostSize)
    val density = LocalDensity.current
    val marginPx = with(density) { PanelMargin.roundToPx() }
    // With the window controls at the top, their height is reserved so the panel starts below
    // them; with the controls at the bottom nothing is reserved, since the panel hangs from the
    // top.
    val reservedContentTopInsetPx = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> with(density) { windowControlsHeightDp().roundToPx() }
        ControlPanelPlacement.BOTTOM -> 0
    }
    val availablePanelWidthPx = with(density) { PanelWidth.roundToPx() }
    // Bounds are fractions of the host; e.g. xFraction 0.1 on a 1000 px host gives windowX 100.
    // The width is kept at least 1 px.
    val windowX = (bounds.xFraction * hostSize.width).roundToInt()
    val windowY = (bounds.yFraction * hostSize.height).roundToInt()
    val windowWidth = (bounds.widthFraction * hostSize.width).roundToInt().coerceAtLeast(1)

    // PanelWidth in px, shrunk to leave a margin on each side of the window and never below 1 px;
    // e.g. 300 dp at density 2 is 600 px, and a 500 px window with a 16 px margin gives 468.
    val panelWidthPx = availablePanelWidthPx.coerceAtMost((windowWidth - marginPx * 2).coerceAtLeast(1))
    val panelWidthDp = with(density) { panelWidthPx.toDp() }
    // Insets already consumed by ancestors are recorded here and subtracted from safeDrawing, so
    // only insets still uncovered at this point push the panel inwards. The first pass uses zero
    // consumed insets; the callback then updates the state and triggers a recomposition.
    var consumedInsets by remember { mutableStateOf(WindowInsets(0, 0, 0, 0)) }
    val remainingSafeInsets = WindowInsets.safeDrawing.exclude(consumedInsets)
    val layoutDirection = LocalLayoutDirection.current
    val safeInsets = PanelSafeInsets(
        leftPx = remainingSafeInsets.getLeft(density, layoutDirection),
        topPx = remainingSafeInsets.getTop(density),
        rightPx = remainingSafeInsets.getRight(density, layoutDirection),
        bottomPx = remainingSafeInsets.getBottom(density),
    )
    // zIndex raises this overlay above siblings drawn in the same parent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onConsumedWindowInsetsChanged { consumedWindowInsets -> consumedInsets = consumedWindowInsets }
            .zIndex(11100f),
    ) {
        // Any pointer down on the backdrop, even one already consumed, dismisses the panel. The
        // gesture is keyed on windowId, so it restarts when the panel is shown for another window.
        val gestureModifier = if (!dropdownExpanded && acceptDismissGestures) {
            Modifier.pointerInput(windowId) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    onDismiss()
                }
            }
        } else {
            Modifier
        }
        // Full-size backdrop carrying the dismiss gesture, composed before the SubcomposeLayout so
        // the panel is drawn above it.
        Box(Modifier.fillMaxSize().then(gestureModifier))
        SubcomposeLayout(modifier = Modifier.fillMaxSize()) { constraints ->
            val maxWidth = constraints.maxWidth
            // Clamped to the incoming width so the exact-width constraints stay valid when this
            // layout is narrower than the computed panel width.
            val resolvedPanelWidthPx = panelWidthPx.coerceAtMost(maxWidth)
            val naturalConstraints = Constraints(
                minWidth = resolvedPanelWidthPx,
                maxWidth = resolvedPanelWidthPx,
                minHeight = 0,
                maxHeight = Constraints.Infinity,
            )
            // Measure at natural height first; re-measure with a height cap if the panel does not fit.
            val naturalPlaceable = subcompose("natural") {
                // This pass is not scrollable because verticalScroll does not accept an infinite
                // max height. Its measured height alone decides whether a cap is needed.
                BibleWindowStyleSelectionPanel(
                    commonStyleName = commonStyleName,
                    windowStyleName = windowStyleName,
                    autoSelectedStyleName = autoSelectedStyleName,
                    autoSelectionEnabled = autoSelectionEnabled,
                    autoSelectionAvailable = autoSelectionAvailable,
                    inheritsCommonColors = inheritsCommonColors,
                    catalog = catalog,
                    onCommonStyleSelected = onCommonStyleSelected,
                    onWindowStyleSelected = onWindowStyleSelected,
                    onAutoSelectionToggled = onAutoSelectionToggled,
                    onInheritsCommonColorsChanged = onInheritsCommonColorsChanged,
                    onOpenAutoSelectSetup = onOpenAutoSelectSetup,
                    onOpenStylesWindow = onOpenStylesWindow,
                    onDismiss = onDismiss,
                    onDropdownExpandedChanged = onDropdownExpandedChanged,
                    scrollable = false,
                    modifier = Modifier.width(panelWidthDp),
                )
            }.first().measure(naturalConstraints)

            // Coordinates come from the host size and the window pixels computed outside this
            // layout, and they are used as-is as positions within it.
            val placement = calculateWindowTopRightPanelPlacement(
                windowX = windowX,
                windowY = windowY,
                windowWidthPx = windowWidth,
                hostHeightPx = hostSize.height,
                panelWidthPx = naturalPlaceable.width,
                panelHeightPx = naturalPlaceable.height,
                marginPx = marginPx,
                contentTopInsetPx = reservedContentTopInsetPx,
                hostWidthPx = hostSize.width,
                safeInsets = safeInsets,
            )
            val panelMaxHeightPx = placement.panelMaxHeightPx
            // Without a cap, the natural measurement is reused and the capped slot is not composed
            // on this pass.
            val panelPlaceable = if (panelMaxHeightPx == null) {
                naturalPlaceable
            } else {
                val panelMaxHeightDp = with(density) { panelMaxHeightPx.toDp() }
                val cappedConstraints = Constraints(
                    minWidth = resolvedPanelWidthPx,
                    maxWidth = resolvedPanelWidthPx,
                    minHeight = 0,
                    maxHeight = panelMaxHeightPx,
                )
                // A separate slot id keeps the capped, scrollable copy apart from the natural one.
                // heightIn and the capped constraints hold it to the available height while its
                // content scrolls.
                subcompose("capped") {
                    BibleWindowStyleSelectionPanel(
                        commonStyleName = commonStyleName,
                        windowStyleName = windowStyleName,
                        autoSelectedStyleName = autoSelectedStyleName,
                        autoSelectionEnabled = autoSelectionEnabled,
                        autoSelectionAvailable = autoSelectionAvailable,
                        inheritsCommonColors = inheritsCommonColors,
                        catalog = catalog,
                        onCommonStyleSelected = onCommonStyleSelected,
                        onWindowStyleSelected = onWindowStyleSelected,
                        onAutoSelectionToggled = onAutoSelectionToggled,
                        onInheritsCommonColorsChanged = onInheritsCommonColorsChanged,
                        onOpenAutoSelectSetup = onOpenAutoSelectSetup,
                        onOpenStylesWindow = onOpenStylesWindow,
                        onDismiss = onDismiss,
                        onDropdownExpandedChanged = onDropdownExpandedChanged,
                        scrollable = true,
                        modifier = Modifier.width(panelWidthDp).heightIn(max = panelMaxHeightDp),
                    )
                }.first().measure(cappedConstraints)
            }
            val targetX = placement.panelLeftPx
            val targetY = placement.panelTopPx

            // The layout takes all available space so the panel can be placed at host coordinates.
            layout(constraints.maxWidth, constraints.maxHeight) {
                panelPlaceable.place(targetX, targetY)
            }
        }
    }
}

/**
 * Panel body shared by both modes. scrollable is true only where its height may be bounded (the
 * dialog or a capped overlay). It derives what the window dropdown shows from the raw inputs and
 * sends each user action to the matching callback.
 */
@Composable
private fun BibleWindowStyleSelectionPanel(
    commonStyleName: String,
    windowStyleName: String?,
    autoSelectedStyleName: String?,
    autoSelectionEnabled: Boolean,
    autoSelectionAvailable: Boolean,
    inheritsCommonColors: Boolean,
    catalog: List<AppearanceStyleCatalogEntry>,
    onCommonStyleSelected: (String) -> Unit,
    onWindowStyleSelected: (String?) -> Unit,
    onAutoSelectionToggled: () -> Unit,
    onInheritsCommonColorsChanged: (Boolean) -> Unit,
    onOpenAutoSelectSetup: () -> Unit,
    onOpenStylesWindow: () -> Unit,
    onDismiss: () -> Unit,
    onDropdownExpandedChanged: (String, Boolean) -> Unit,
    scrollable: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val shape = RoundedCornerShape(UiDimensions.dialogCornerRadius)
    val elevation = panelElevationDp()
    val sameAsCommon = stringResource(Res.string.bible_window_menu_theme_value_same_as_common)
    // An auto-selected style replaces the window's own choice only when auto selection is switched
    // on, is available and has a resolved name.
    val hasAutoSelectedStyle = autoSelectionEnabled &&
        autoSelectionAvailable &&
        autoSelectedStyleName != null
    // Example: with auto selection on and available and a resolved name, that name is shown.
    // Otherwise a null or blank windowStyleName shows the localized same-as-common label, and any
    // other name is shown as is.
    val selectedWindowStyleName = when {
        hasAutoSelectedStyle -> autoSelectedStyleName.orEmpty()
        windowStyleName.isNullOrBlank() -> sameAsCommon
        else -> windowStyleName
    }
    // The except-colors switch appears only when the window shows a style of its own, including an
    // auto-selected one.
    val showExceptColors = selectedWindowStyleName != sameAsCommon
    val stylesTooltip = stringResource(Res.string.bible_window_menu_styles_cd)
    Surface(
        modifier = modifier.interfacePopupElevation(elevation),
        shape = shape,
        color = colors.panelBackground,
    ) {
        // Only a panel whose height may be bounded scrolls; the natural measuring pass passes
        // false.
        val contentModifier = if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier
        Column(
            modifier = contentModifier
                .padding(horizontal = PanelHorizontalPadding, vertical = PanelVerticalPadding),
            verticalArrangement = Arrangement.spacedBy(SectionSpacing),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.bible_window_style_selection_title),
                    modifier = Modifier.weight(1f),
                    color = colors.foreground,
                    style = taskDialogTitleTextStyle(),
                )
                // The palette button hands off to onOpenStylesWindow; only the close button calls
                // onDismiss.
                SquareIconButton(
                    onClick = onOpenStylesWindow,
                    imageVector = FenvoVanIcons.palette,
                    contentDescription = stylesTooltip,
                    tint = colors.foreground,
                )
                TaskDialogCloseIconButton(
                    onClick = onDismiss,
                    contentDescription = stringResource(Res.string.bible_window_style_selection_close),
                )
            }
            val commonStyleLabel = stringResource(Res.string.bible_window_style_selection_common_style)
            // Common style options are the catalog names in catalog order; an empty catalog gives
            // an empty list.
            val commonStyleOptions = catalog.map { it.name }
            StyleSelectionDropdown(
                label = commonStyleLabel,
                selectedLabel = commonStyleName,
                options = commonStyleOptions,
                selectedOption = commonStyleName,
                onOptionSelected = onCommonStyleSelected,
                onExpandedChanged = { expanded -> onDropdownExpandedChanged("common", expanded) },
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(RelatedControlSpacing),
            ) {
                val windowStyleLabel = stringResource(Res.string.bible_window_style_selection_window_style)
                // The same-as-common label heads the window list. Choosing it maps back to null
                // below, so callers never receive the localized label as a style name.
                val windowStyleOptions = buildList {
                    add(sameAsCommon)
                    addAll(catalog.map { it.name })
                }
                // While an auto-selected style is shown, this dropdown is disabled and its
                // selected area shows the two-line auto-selected text in the disabled colour
                // instead of a label.
                StyleSelectionDropdown(
                    label = windowStyleLabel,
                    selectedLabel = selectedWindowStyleName,
                    options = windowStyleOptions,
                    selectedOption = selectedWindowStyleName,
                    onOptionSelected = { selected ->
                        if (selected == sameAsCommon) {
                            onWindowStyleSelected(null)
                        } else {
                            onWindowStyleSelected(selected)
                        }
                    },
                    onExpandedChanged = { expanded -> onDropdownExpandedChanged("window", expanded) },
                    enabled = !hasAutoSelectedStyle,
                    selectedContent = if (hasAutoSelectedStyle) {
                        {
                            AutoSelectedStyleText(
                                styleName = autoSelectedStyleName.orEmpty(),
                                color = colors.foreground.withDisabledAlpha(),
                            )
                        }
                    } else null,
                )
                // The checked value and its changes pass straight through; the row is indented to
                // sit under the window dropdown.
                if (showExceptColors) {
                    SettingsSwitchRow(
                        checked = inheritsCommonColors,
                        onCheckedChange = onInheritsCommonColorsChanged,
                        contentPadding = PaddingValues(start = ExceptColorsStartIndent),
                    ) {
                        Text(
                            text = stringResource(Res.string.bible_window_menu_except_colors),
                            color = colors.ancillaryText,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SecondaryActionButton(
                    onClick = onOpenAutoSelectSetup,
                ) {
                    Text(text = stringResource(Res.string.bible_window_style_selection_auto_select))
                }
                // The per-window auto switch appears only when auto selection is available; the
                // setup button is always shown.
                if (autoSelectionAvailable) {
                    val autoSelectHereLabel = stringResource(Res.string.bible_window_style_selection_auto_select_here)
                    // The new checked value is ignored and onAutoSelectionToggled is called, so
                    // the caller flips the state itself. The label is set as a content description
                    // because the switch shows no text.
                    SettingsSwitch(
                        checked = autoSelectionEnabled,
                        onCheckedChange = { onAutoSelectionToggled() },
                        modifier = Modifier.semantics { contentDescription = autoSelectHereLabel },
                    )
                }
            }
        }
    }
}

/**
 * Two single-line, ellipsized lines, the auto-selected caption and then the style name, both in
 * the colour passed in.
 */
@Composable
private fun AutoSelectedStyleText(
    styleName: String,
    color: Color,
) {
    val textStyle = rememberInterfaceSearchTextStyle()
    Column {
        Text(
            text = stringResource(Res.string.bible_window_style_selection_auto_selected),
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle,
        )
        Text(
            text = styleName,
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle,
        )
    }
}

/**
 * Wrapper over InterfaceComboBox for plain string options that serve as their own labels, always
 * filling the width.
 */
@Composable
private fun StyleSelectionDropdown(
    label: String,
    selectedLabel: String,
    options: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit,
    onExpandedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selectedContent: (@Composable () -> Unit)? = null,
) {
    // Picking the option that is already selected is ignored, so onOptionSelected fires only on a
    // real change.
    InterfaceComboBox(
        selectedText = selectedLabel,
        options = options,
        optionLabel = { option -> option },
        onOptionSelected = { option ->
            if (option != selectedOption) onOptionSelected(option)
        },
        label = AnnotatedString(label),
        modifier = modifier.fillMaxWidth(),
        selectedOption = selectedOption,
        enabled = enabled,
        selectedContent = selectedContent,
        onExpandedChanged = onExpandedChanged,
    )
}
