package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.getWindowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlPopupSurface
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_main_menu_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_styles_cd
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds

@Composable
fun WorkspaceBibleWindowOverflowMenuOverlay(
    hostSize: IntSize,
    report: BibleWindowOverflowMenuLayoutReport,
    windowBounds: WorkspaceWindowBounds,
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = { },
    keepOpenButtonIds: Set<String> = emptySet(),
    onControlButtonsConfigure: () -> Unit = {},
    onOpenStyleSelection: () -> Unit = {},
    onOpenMainMenu: () -> Unit = {},
    colors: InterfaceStyleColors? = null,
) {
    // Before the host is measured its size is zero and every fraction-to-pixel conversion below
    // would collapse to 0, so nothing is drawn until a real size arrives.
    if (hostSize == IntSize.Zero) return

    val resolvedColors = colors ?: windowControlStyleColors()
    val buttonSettingsLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)
    val stylesLabel = stringResource(Res.string.bible_window_menu_styles_cd)
    val mainMenuLabel = stringResource(Res.string.bible_window_menu_main_menu_cd)

    // Both flags are keyed on window and presentation, so switching either one starts with the
    // dropdown closed and dismiss gestures off again.
    val menuDropdownExpanded = remember(report.windowId, report.presentation) { mutableStateOf(false) }
    val acceptDismissGestures = remember(report.windowId, report.presentation) { mutableStateOf(false) }

    // While a dropdown is expanded, back is left to the dropdown instead of closing the whole
    // overlay.
    OverlayBackHandler(
        enabled = !menuDropdownExpanded.value,
        onBack = onDismiss,
    )

    // Dismiss gestures are accepted only after the next frame.
    LaunchedEffect(report.windowId, report.presentation) {
        // Cleared again on restart so a key change never inherits an already enabled dismiss
        // layer.
        acceptDismissGestures.value = false
        // Suspends until the next frame. Until then the dismiss layer carries no pointerInput, so
        // input arriving in the overlay's first frame cannot close it.
        withFrameNanos { }
        acceptDismissGestures.value = true
    }

    // Bounds are constrained to the host first so the pixel values below stay inside it.
    val window = windowBounds.constrain(hostSize)
    val density = LocalDensity.current
    // Example: xFraction 0.25 on a 1080 px wide host gives 270 px.
    val windowXPx = (window.xFraction * hostSize.width).roundToInt()
    val windowYPx = (window.yFraction * hostSize.height).roundToInt()
    // Kept at least 1 px: a tiny fraction such as 0.0004 of 1000 px rounds to 0, and the placement
    // math then still gets a positive height.
    val windowHeightPx = (window.heightFraction * hostSize.height).roundToInt().coerceAtLeast(1)
    val layout = report.layout
    val safetyPaddingPx = with(density) { MenuStackSafetyPadding.roundToPx() }
    val menuRowHeightPx = with(density) { UiDimensions.dropdownMenuItemCompactMinHeight.roundToPx() }
    // Computed for every presentation because menuMaxHeight depends on it. Only
    // BUTTONS_AND_FEATURES uses its offset.
    val stackPlacement = calculateWorkspaceOverflowStackPlacement(
        placement = report.controlPanelPlacement,
        windowYPx = windowYPx,
        windowHeightPx = windowHeightPx,
        verticalOffsetPx = layout.verticalOffsetPx,
        hostHeightPx = hostSize.height,
        iconStripHeightPx = layout.iconStripHeightPx,
        safetyPaddingPx = safetyPaddingPx,
        menuRowHeightPx = menuRowHeightPx,
    )
    val menuMaxHeight = with(density) { stackPlacement.textualHeightPx.toDp() }
    val menuColumnLeftPx = windowXPx + layout.menuColumnLeftPx
    val menuColumnWidthDp = with(density) { layout.menuColumnWidthPx.toDp() }

    Box(
        Modifier
            .fillMaxSize()
            .zIndex(11100f),
    ) {
        // Full-screen catcher declared before the menu surface, so it sits beneath it and only
        // receives presses outside the menu.
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    if (!menuDropdownExpanded.value && acceptDismissGestures.value) {
                        // Keyed like the state above, so the gesture loop restarts when the window
                        // or presentation changes.
                        Modifier.pointerInput(report.windowId, report.presentation) {
                            awaitEachGesture {
                                overflowDismissGesture(onDismiss)
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
        )

        when (report.presentation) {
            BibleWindowMenuPresentation.BUTTONS_ONLY -> {
                val stripTopPx = dockedOverflowIconStripTopPx(
                    placement = report.controlPanelPlacement,
                    windowYPx = windowYPx,
                    windowHeightPx = windowHeightPx,
                    verticalOffsetPx = layout.verticalOffsetPx,
                    iconStripHeightPx = layout.iconStripHeightPx,
                )
                OverflowMenuSurface(
                    menuColumnLeftPx = menuColumnLeftPx,
                    stripTopPx = stripTopPx,
                    menuColumnWidthDp = menuColumnWidthDp,
                    elevationScale = report.elevationScale,
                    background = getWindowControlChromeBackground(resolvedColors),
                ) {
                    overflowButtonsContent(
                        layout = layout,
                        report = report,
                        colors = resolvedColors,
                        buttonSettingsLabel = buttonSettingsLabel,
                        stylesLabel = stylesLabel,
                        mainMenuLabel = mainMenuLabel,
                        onDismiss = onDismiss,
                        onControlButtonsConfigure = onControlButtonsConfigure,
                        onOpenStyleSelection = onOpenStyleSelection,
                        onOpenMainMenu = onOpenMainMenu,
                        keepOpenButtonIds = keepOpenButtonIds,
                        onButtonClick = onButtonClick,
                        onButtonLongClick = onButtonLongClick,
                    )
                }
            }

            BibleWindowMenuPresentation.FEATURES_ONLY -> {
                // Recomputed with no icon strip height because this presentation shows no strip,
                // which leaves that space to the feature rows.
                val featuresPlacement = calculateWorkspaceOverflowStackPlacement(
                    placement = report.controlPanelPlacement,
                    windowYPx = windowYPx,
                    windowHeightPx = windowHeightPx,
                    verticalOffsetPx = layout.verticalOffsetPx,
                    hostHeightPx = hostSize.height,
                    iconStripHeightPx = 0,
                    safetyPaddingPx = safetyPaddingPx,
                    menuRowHeightPx = menuRowHeightPx,
                )
                // When no row fits, no surface is drawn, but the catcher above still lets the user
                // dismiss.
                if (featuresPlacement.textualHeightPx > 0) {
                    val featuresMaxHeight = with(density) { featuresPlacement.textualHeightPx.toDp() }
                    OverflowMenuSurface(
                        menuColumnLeftPx = menuColumnLeftPx,
                        stripTopPx = featuresPlacement.stackTopPx,
                        menuColumnWidthDp = menuColumnWidthDp,
                        elevationScale = report.elevationScale,
                        background = getWindowControlChromeBackground(resolvedColors),
                    ) {
                        overflowFeaturesContent(
                            featuresMaxHeight = featuresMaxHeight,
                            report = report,
                            onDismiss = onDismiss,
                            menuDropdownExpanded = menuDropdownExpanded,
                        )
                    }
                }
            }

            BibleWindowMenuPresentation.BUTTONS_AND_FEATURES -> {
                val surfaceModifier = Modifier
                    .offset {
                        // The lambda form of offset computes the position with the placement's
                        // density scope at layout time.
                        overflowMenuOffset(menuColumnLeftPx, stackPlacement, this)
                    }
                    .width(menuColumnWidthDp)
                    .windowControlPopupSurface(
                        background = getWindowControlChromeBackground(resolvedColors),
                        elevationScale = report.elevationScale,
                    )
                Column(
                    modifier = surfaceModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon strip goes first for a TOP panel and last for a BOTTOM panel. The
                    // menu extension takes the other end in both cases.
                    when (report.controlPanelPlacement) {
                        ControlPanelPlacement.TOP -> {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(with(density) { layout.iconStripHeightPx.toDp() }),
                                contentAlignment = Alignment.Center,
                            ) {
                                BibleWindowMenuIconStrip(
                                    report.buttons,
                                    layout.menuColumnWidthPx,
                                    resolvedColors,
                                    0f,
                                    false,
                                    buttonSettingsLabel,
                                    stylesLabel,
                                    mainMenuLabel,
                                    {
                                        // The overlay is always dismissed before the follow-up
                                        // action runs.
                                        onDismiss()
                                        onControlButtonsConfigure()
                                    },
                                    {
                                        onDismiss()
                                        onOpenStyleSelection()
                                    },
                                    {
                                        onDismiss()
                                        onOpenMainMenu()
                                    },
                                    { buttonId ->
                                        if (buttonId !in keepOpenButtonIds) onDismiss()
                                        // Buttons in keepOpenButtonIds leave the overlay open. All
                                        // others dismiss it before the click is forwarded.
                                        onButtonClick(buttonId)
                                    },
                                    { buttonId ->
                                        onDismiss()
                                        // Unlike a plain click, a long click always dismisses,
                                        // whether or not the button is in keepOpenButtonIds.
                                        onButtonLongClick(buttonId)
                                    },
                                )
                            }
                            // The extension is left out when placement leaves no height for text
                            // rows, so it is never given a zero or negative max height.
                            if (stackPlacement.textualHeightPx > 0) {
                                BibleWindowMenuExtension(
                                    modifier = Modifier.fillMaxWidth(),
                                    menuMaxHeight = menuMaxHeight,
                                    menu = report.menu,
                                    showStrip = false,
                                    onDismiss = onDismiss,
                                    onExpandedChange = { expanded ->
                                        menuDropdownExpanded.value = expanded
                                    },
                                )
                            }
                        }

                        ControlPanelPlacement.BOTTOM -> {
                            if (stackPlacement.textualHeightPx > 0) {
                                BibleWindowMenuExtension(
                                    modifier = Modifier.fillMaxWidth(),
                                    menuMaxHeight = menuMaxHeight,
                                    menu = report.menu,
                                    showStrip = false,
                                    onDismiss = onDismiss,
                                    onExpandedChange = { expanded ->
                                        menuDropdownExpanded.value = expanded
                                    },
                                )
                            }
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(with(density) { layout.iconStripHeightPx.toDp() }),
                                contentAlignment = Alignment.Center,
                            ) {
                                BibleWindowMenuIconStrip(
                                    report.buttons,
                                    layout.menuColumnWidthPx,
                                    resolvedColors,
                                    0f,
                                    false,
                                    buttonSettingsLabel,
                                    stylesLabel,
                                    mainMenuLabel,
                                    {
                                        onDismiss()
                                        onControlButtonsConfigure()
                                    },
                                    {
                                        onDismiss()
                                        onOpenStyleSelection()
                                    },
                                    {
                                        onDismiss()
                                        onOpenMainMenu()
                                    },
                                    { buttonId ->
                                        if (buttonId !in keepOpenButtonIds) onDismiss()
                                        onButtonClick(buttonId)
                                    },
                                    { buttonId ->
                                        onDismiss()
                                        onButtonLongClick(buttonId)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
