package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.rendering.LocalWideWindowTextContentMaxWidthDp

// Measures the overflow menu for the available width and reports the resulting layout after each composition.
@Composable
private fun BoxWithConstraintsScope.BibleWindowOverflowMenuLayoutReporterContent(
    menu: BibleWindowControlMenuProps,
    presentation: BibleWindowMenuPresentation,
    contentPadding: PaddingValues,
    menuAnchorCenterXPx: Int?,
    buttons: List<String>,
    verticalOffsetPx: Int,
    windowId: String,
    controlPanelPlacement: ControlPanelPlacement,
    elevationScale: Float,
    onLayoutReportChanged: (BibleWindowOverflowMenuLayoutReport?) -> Unit
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val viewportWidthPx = with(density) { maxWidth.roundToPx() }
    // Rounded to whole pixels first, then widened to Float for the layout arithmetic.
    val controlButtonWidthPx = with(density) { windowControlButtonWidthDp().roundToPx() }.toFloat()
    val controlButtonHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
    val textualMinWidthPx = rememberBibleWindowMenuTextualMinWidthPx(
        moduleAbbreviation = menu.moduleAbbreviation
    )
    // Only presentations that show buttons reserve room for the three trailing actions;
    // FEATURES_ONLY reserves none.
    val trailingActionButtonCount = when (presentation) {
        BibleWindowMenuPresentation.FEATURES_ONLY -> 0
        BibleWindowMenuPresentation.BUTTONS_AND_FEATURES,
        BibleWindowMenuPresentation.BUTTONS_ONLY -> 3
    }
    val menuContentWidthLimitDp = LocalWideWindowTextContentMaxWidthDp.current
    val menuLayout = computeBibleWindowOverflowMenuLayout(
        viewportWidthPx = viewportWidthPx,
        contentPadding = contentPadding,
        layoutDirection = layoutDirection,
        menuContentWidthLimitDp = menuContentWidthLimitDp,
        density = density,
        menuAnchorCenterXPx = menuAnchorCenterXPx,
        buttons = if (presentation == BibleWindowMenuPresentation.FEATURES_ONLY) emptyList() else buttons,
        verticalOffsetPx = verticalOffsetPx,
        controlButtonWidthPx = controlButtonWidthPx,
        controlButtonHeightPx = controlButtonHeightPx,
        textualMinWidthPx = textualMinWidthPx,
        trailingActionButtonCount = trailingActionButtonCount
    )
    // The report keeps the full button list even when the layout was measured without buttons, so
    // the presentation value travels with it.
    val menuLayoutReport = BibleWindowOverflowMenuLayoutReport(
        windowId = windowId,
        menuLayout = menuLayout,
        controlPanelPlacement = controlPanelPlacement,
        buttons = buttons,
        menu = menu,
        elevationScale = elevationScale,
        presentation = presentation
    )
    // SideEffect runs only after the composition is applied, so the parent never receives a report
    // from a composition that was discarded; it is re-sent after every recomposition, and the
    // callback should tolerate repeated identical reports.
    SideEffect {
        onLayoutReportChanged(menuLayoutReport)
    }
}

// Icon strip of the overflow menu; every action except the keep-open buttons dismisses the menu first.
@Composable
private fun WorkspaceBibleWindowOverflowMenuOverlayContent(
    menuLayout: BibleWindowOverflowMenuLayout,
    report: BibleWindowOverflowMenuLayoutReport,
    menuColors: InterfaceStyleColors,
    buttonSettingsLabel: String,
    stylesLabel: String,
    mainMenuLabel: String,
    onDismissRequest: () -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onOpenStyleSelection: () -> Unit,
    onOpenMainMenu: () -> Unit,
    keepOpenButtonIds: Set<String>,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit
) {
    // Dismissal is requested before each action runs; a long click dismisses even for keep-open
    // buttons.
    BibleWindowMenuIconStripBox(
        iconStripHeightPx = menuLayout.iconStripHeightPx,
        buttons = report.buttons,
        columnWidthPx = menuLayout.menuColumnWidthPx,
        iconStripColors = menuColors,
        buttonSettingsLabel = buttonSettingsLabel,
        stylesLabel = stylesLabel,
        mainMenuLabel = mainMenuLabel,
        onControlButtonsConfigure = {
            onDismissRequest()
            onControlButtonsConfigure()
        },
        onOpenStyleSelection = {
            onDismissRequest()
            onOpenStyleSelection()
        },
        onOpenMainMenu = {
            onDismissRequest()
            onOpenMainMenu()
        },
        onButtonClick = { buttonId ->
            if (!keepOpenButtonIds.contains(buttonId)) {
                // Buttons in keepOpenButtonIds leave the menu showing, but their click is still
                // forwarded.
                onDismissRequest()
            }
            onButtonClick(buttonId)
        },
        onButtonLongClick = { buttonId ->
            onDismissRequest()
            onButtonLongClick(buttonId)
        }
    )
}
