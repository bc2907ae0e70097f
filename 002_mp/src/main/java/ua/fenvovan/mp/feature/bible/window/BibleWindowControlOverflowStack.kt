/*
 * Lays out and draws the overflow menu a Bible window opens from its control panel: an icon strip
 * of control buttons, a scrollable features menu of switch rows, or both stacked. A reporter
 * composed inside each window measures labels and widths, runs
 * computeBibleWindowOverflowMenuLayout and passes a BibleWindowOverflowMenuLayoutReport up through
 * a callback after each composition. The workspace overlay converts the window's fractional bounds
 * to pixels, places the stack at the window–panel junction with
 * calculateWorkspaceOverflowStackPlacement, and draws the chosen presentation. Confirmation
 * prompts are driven by MutableState flags shared between BibleWindowMenuExtension and
 * BibleWindowMenuContent.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.calculateBibleWindowMenuColumnWidthPx
import ua.fenvovan.mp.common.ui.control.estimateWindowControlButtonIconStripHeightPx
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.rendering.bibleScrollLayoutMetrics
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchWidth
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_copy_settings_question
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_title
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_all_windows
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_this_window_only
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlPopupSurface
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_main_menu_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_styles_cd
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.common.ui.control.WindowControlButtonIconStrip
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ua.fenvovan.mp.common.ui.control.SettingsCheckbox
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_module_specific_cd
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.control.settingsRowLabelColor
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.feature.bible.rendering.getPlatformWordHyphenator
import ua.fenvovan.mp.shared.generated.resources.*
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalLayoutDirection
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.feature.bible.rendering.LocalWideWindowTextContentMaxWidthDp
import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.shared.generated.resources.menu_copy_all_settings_pro
import ua.fenvovan.mp.shared.generated.resources.menu_copy_window_settings_pro
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_create
import ua.fenvovan.mp.shared.generated.resources.action_delete
import ua.fenvovan.mp.shared.generated.resources.action_keep
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_copy_to_windows_modules_confirm
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_module_create_confirm
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_module_delete_confirm
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.CompositionLocalProvider
import ua.fenvovan.mp.common.ui.control.LocalDimInactiveSettingsLabels
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_copy_cd
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState

// Menu rows use [UiDimensions.dropdownMenuItemCompactMinHeight]; [minimumTextualMenuHeightPx] is one row plus four rows plus list padding.
private const val MenuExtensionMaxHeightFraction = 0.85f

/**
 * Default for minItemRows in minimumTextualMenuHeightPx. Raising it raises the height that the
 * fallback branches of calculateWorkspaceOverflowStackPlacement force on the textual menu, even
 * when the host has less room than that.
 */
private const val MenuMinVisibleItemRows = 4

/**
 * Added once, in raw pixels, to the row total in minimumTextualMenuHeightPx. It is not scaled by
 * density, unlike the row height it is added to.
 */
private const val MenuTextualLazyColumnVerticalPaddingPx = 8

/**
 * End padding of switch rows and padding on both sides of the scope row. The width estimate in
 * rememberBibleWindowMenuTextualMinWidthPx reads the same constant, so the measured minimum width
 * follows any change made here.
 */
private val MenuRowHorizontalPadding = 16.dp

/**
 * Same dimension the overlay turns into menuRowHeightPx for the placement's minimum textual
 * height, so the forced minimum and the drawn row height stay in step.
 */
private val MenuRowMinHeight = UiDimensions.dropdownMenuItemCompactMinHeight

/**
 * Start padding of top-level switch rows; the width estimate and MenuHeaderStartPadding are both
 * derived from it.
 */
private val MenuRowStartPadding = 20.dp

/**
 * Nested rows sit 16.dp further in than top-level rows, so they need 36.dp of start padding in
 * total; the width estimate adds this value for rows whose nested flag is set.
 */
private val MenuNestedStartPadding = MenuRowStartPadding + 16.dp

/**
 * Spacing between a switch row's label and its switch, used both by the row's Arrangement.spacedBy
 * and by the width estimate.
 */
private val MenuLabelTrailingGap = 8.dp

/**
 * Gap between the scope label and its chevron, counted once per scope row in the width estimate.
 */
private val MenuScopeChevronGap = 4.dp

/**
 * Number of trailing actions BibleWindowMenuIconStrip appends after the control buttons: styles,
 * main menu and button settings. The layout reserves room for this many unless the presentation
 * shows no strip.
 */
private const val MenuTrailingActionCount = 3

/**
 * Gap kept between the overflow stack and the host's top or bottom edge; it also serves as the
 * lowest stack top the placement will clamp to.
 */
private val MenuStackSafetyPadding = 4.dp

private val MenuDividerHeight = 1.dp

/**
 * Together with the two constants below this gives the header checkbox chrome: 4.dp padding on
 * each side plus the 24.dp box plus a 4.dp gap, 36.dp added to the measured abbreviation width.
 */
private val MenuHeaderCheckboxSize = 24.dp

private val MenuHeaderModuleCheckboxPadding = 4.dp

private val MenuHeaderModuleCheckboxGap = 4.dp

private const val MenuHeaderIconButtonCount = 2

/**
 * Extra width reserved beside the header title when estimating the header's minimum width.
 */
private val MenuHeaderTitleSpare = 8.dp

/**
 * Start padding of the features header, reduced by the title's own horizontal inset so that the
 * title text starts at the same x as row labels that use MenuRowStartPadding. The same value is
 * counted in the header width estimate.
 */
private val MenuHeaderStartPadding =
    MenuRowStartPadding - UiDimensions.dialogHeaderTitleHorizontalInset

/**
 * Feature set used only to measure the widest possible menu: switching on cross references makes
 * buildBibleWindowMenuRows add their nested rows, so those labels are included in the measured
 * width.
 */
private val MenuWidthMeasurementFeatures =
    BibleShownFeatures.DEFAULT.copy(
        showStrongNumbers = true,
        showCrossReferences = true,
        showFootnotes = true,
    )

/**
 * Z-index of the user-defined cross-references overlay; zIndex only orders siblings within one
 * parent.
 */
const val WorkspaceUserDefinedCrossReferencesOverlayZIndex = 11000f

/**
 * Set just above the cross-references overlay value, so where both overlays share a parent the
 * Bible window menu draws on top.
 */
const val WorkspaceBibleWindowMenuOverlayZIndex = 11100f

/**
 * Height left for the menu extension below the control bar, icon strip and divider, capped at a fraction of the
 * viewport height.
 */
internal fun calculateBibleWindowMenuExtensionMaxHeightPx(
    viewportHeightPx: Int,
    controlBarInsetPx: Int,
    iconStripHeightPx: Int,
    dividerHeightPx: Int,
    safetyPaddingPx: Int,
    maxHeightFractionCap: Float = MenuExtensionMaxHeightFraction,
): Int {
    // Room left once the control bar, icon strip, divider and safety padding are taken out; never
    // negative. Example: viewport 1000, bar 60, strip 48, divider 1, padding 4 gives 887.
    val budgetPx =
        (viewportHeightPx - controlBarInsetPx - iconStripHeightPx - dividerHeightPx - safetyPaddingPx)
            .coerceAtLeast(0)
    // Fraction cap truncated to an Int; with the default 0.85 and a 1000px viewport it is 850.
    val capPx = (viewportHeightPx * maxHeightFractionCap).toInt()
    // The smaller of the two wins, so the example above returns 850; when the budget is 0 the
    // result is 0 regardless of the cap.
    return budgetPx.coerceAtMost(capPx)
}

/**
 * Keeps a measured control bar height from dropping below the fallback, so a bar not measured yet
 * (0) still reserves space. Example: measured 0, fallback 56 gives 56; measured 64 gives 64.
 */
internal fun resolveBibleWindowControlBarHeightPx(
    measuredHeightPx: Int,
    fallbackHeightPx: Int,
): Int = measuredHeightPx.coerceAtLeast(fallbackHeightPx)

internal fun minimumTextualMenuHeightPx(
    menuRowHeightPx: Int,
    minItemRows: Int = MenuMinVisibleItemRows,
): Int {
    // One leading row plus minItemRows item rows. With 40px rows and the default of four: 40 + 160
    // + 8 = 208px.
    val visiblePx = menuRowHeightPx + minItemRows * menuRowHeightPx
    return visiblePx + MenuTextualLazyColumnVerticalPaddingPx
}

/**
 * Top edge of the docked icon strip in BUTTONS_ONLY. With the panel on top the strip starts at the
 * junction; at the bottom it ends there. Example: window y 200, height 500, no offset, strip 48 at
 * the bottom gives a junction of 700 and a strip top of 652.
 */
internal fun dockedOverflowIconStripTopPx(
    controlPanelPlacement: ControlPanelPlacement,
    windowY: Int,
    windowHeightPx: Int,
    verticalOffsetPx: Int,
    panelHeightPx: Int,
): Int {
    // Shares the junction calculation with calculateWorkspaceOverflowStackPlacement, so the docked
    // strip and the stacked menu line up on the same edge.
    val junctionPx = workspaceControlJunctionPx(controlPanelPlacement, windowY, windowHeightPx, verticalOffsetPx)
    return when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> junctionPx
        ControlPanelPlacement.BOTTOM -> junctionPx - panelHeightPx
    }
}

/**
 * Y in host pixels where the window meets its control panel: the window's top edge for TOP, its
 * bottom edge for BOTTOM, each shifted by verticalOffsetPx, which may be negative.
 */
internal fun workspaceControlJunctionPx(
    controlPanelPlacement: ControlPanelPlacement,
    windowY: Int,
    windowHeightPx: Int,
    verticalOffsetPx: Int,
): Int = when (controlPanelPlacement) {
    ControlPanelPlacement.TOP -> windowY + verticalOffsetPx
    ControlPanelPlacement.BOTTOM -> windowY + windowHeightPx + verticalOffsetPx
}

/**
 * Places the overflow stack (icon strip plus textual menu) at the control junction, extending away from the control
 * panel. When there is too little room, the textual menu keeps its minimum height and the stack is clamped to the host.
 */
internal fun calculateWorkspaceOverflowStackPlacement(
    controlPanelPlacement: ControlPanelPlacement,
    windowY: Int,
    windowHeightPx: Int,
    verticalOffsetPx: Int,
    hostHeightPx: Int,
    panelHeightPx: Int,
    safetyPaddingPx: Int,
    menuRowHeightPx: Int,
): WorkspaceOverflowStackPlacement {
    // The stack extends away from this junction: downward when the panel is on top, upward when it
    // is at the bottom.
    val junctionPx = workspaceControlJunctionPx(controlPanelPlacement, windowY, windowHeightPx, verticalOffsetPx)
    // Lower bound for the textual menu height; the fallback branches keep it even when it
    // overflows the room beside the junction.
    val minTextualHeightPx = minimumTextualMenuHeightPx(menuRowHeightPx)
    // Upper bound: 85% of the host height less the strip, raised to the minimum so the bounds
    // never cross. Example: host 1000, strip 48, 40px rows gives max 802 and min 208.
    val maxTextualHeightPx =
        ((hostHeightPx * MenuExtensionMaxHeightFraction).toInt() - panelHeightPx)
            .coerceAtLeast(minTextualHeightPx)

    // Clamps a candidate height between the two bounds; because max is at least min, the two
    // coerce steps cannot contradict each other.
    fun textualHeightFor(availablePx: Int): Int =
        availablePx.coerceAtLeast(minTextualHeightPx).coerceAtMost(maxTextualHeightPx)

    return when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> {
            // Space from the junction down to the host bottom less the safety padding; the strip
            // takes the first panelHeightPx of it.
            val roomBelowPx = hostHeightPx - safetyPaddingPx - junctionPx
            val idealTextualPx = roomBelowPx - panelHeightPx
            // Normal case. Example: host 1000, junction 100, strip 48, padding 4 gives room 896,
            // ideal 848, clamped to 802; the strip starts at 100 and the menu at 148.
            if (idealTextualPx >= minTextualHeightPx) {
                val textualHeightPx = textualHeightFor(availablePx = idealTextualPx)
                val panelTopPx = junctionPx
                val textualTopPx = panelTopPx + panelHeightPx
                WorkspaceOverflowStackPlacement(
                    stackTopPx = panelTopPx,
                    textualTopPx = textualTopPx,
                    textualHeightPx = textualHeightPx,
                    panelTopPx = panelTopPx,
                    panelHeightPx = panelHeightPx,
                )
            } else {
                // Not enough room below the junction: pin the stack to the bottom of the host.
                val textualHeightPx = minTextualHeightPx.coerceAtMost(maxTextualHeightPx)
                // Fallback when the menu does not fit below the junction. Example: junction 900
                // gives ideal 48, below the 208 minimum, so the stack is 48 + 208 = 256px high.
                val stackHeightPx = panelHeightPx + textualHeightPx
                // Pinned to the bottom edge: 1000 - 4 - 256 = 740, but never above the safety
                // padding, so on a very short host the stack starts at the top instead.
                val stackTopPx =
                    (hostHeightPx - safetyPaddingPx - stackHeightPx).coerceAtLeast(safetyPaddingPx)
                val panelTopPx = stackTopPx
                val textualTopPx = panelTopPx + panelHeightPx
                // Recomputed from the actual top, so when the top was clamped the menu shrinks to
                // fit above the bottom padding. In the example: 1000 - 4 - 788 = 208. It can reach
                // 0, and callers skip drawing a zero-height menu.
                val adjustedTextualHeightPx =
                    (hostHeightPx - safetyPaddingPx - textualTopPx).coerceAtLeast(0)
                WorkspaceOverflowStackPlacement(
                    stackTopPx = stackTopPx,
                    textualTopPx = textualTopPx,
                    textualHeightPx = adjustedTextualHeightPx,
                    panelTopPx = panelTopPx,
                    panelHeightPx = panelHeightPx,
                )
            }
        }

        ControlPanelPlacement.BOTTOM -> {
            // With the panel at the bottom, the strip sits directly above the junction and the
            // menu is stacked above the strip.
            val roomAbovePx = junctionPx - safetyPaddingPx
            val idealTextualPx = roomAbovePx - panelHeightPx
            // Normal case. Example: junction 900, strip 48, padding 4 gives room 896, ideal 848,
            // clamped to 802; strip top 852, menu top 50, and the stack begins at the menu top.
            if (idealTextualPx >= minTextualHeightPx) {
                val textualHeightPx = textualHeightFor(availablePx = idealTextualPx)
                val panelTopPx = junctionPx - panelHeightPx
                val textualTopPx = panelTopPx - textualHeightPx
                WorkspaceOverflowStackPlacement(
                    stackTopPx = textualTopPx,
                    textualTopPx = textualTopPx,
                    textualHeightPx = textualHeightPx,
                    panelTopPx = panelTopPx,
                    panelHeightPx = panelHeightPx,
                )
            } else {
                // Not enough room above the panel: keep the minimum height, clamping the top to the safety padding.
                val panelTopPx = junctionPx - panelHeightPx
                // Fallback. Example: junction 200 gives ideal 148, below the 208 minimum, so the
                // strip top is 152 and the menu top would be -56.
                var textualHeightPx = minTextualHeightPx.coerceAtMost(maxTextualHeightPx)
                var textualTopPx = panelTopPx - textualHeightPx
                // A menu top above the safety padding is clamped there and the menu is cut to fit
                // between it and the strip: in the example the top becomes 4 and the height 148,
                // smaller than the minimum.
                if (textualTopPx < safetyPaddingPx) {
                    textualTopPx = safetyPaddingPx
                    textualHeightPx = (panelTopPx - textualTopPx).coerceAtLeast(0)
                }
                WorkspaceOverflowStackPlacement(
                    stackTopPx = textualTopPx,
                    textualTopPx = textualTopPx,
                    textualHeightPx = textualHeightPx,
                    panelTopPx = panelTopPx,
                    panelHeightPx = panelHeightPx,
                )
            }
        }
    }
}

/**
 * Minimum menu width: the widest check row (start padding, label, gap, switch, end padding) or scope row
 * (padding on both sides, label, chevron gap, trailing icon).
 */
internal fun calculateBibleWindowMenuTextualMinWidthPx(
    checkRows: List<BibleWindowMenuTextualCheckRow>,
    scopeLabelWidthsPx: List<Int>,
    rowHorizontalPaddingPx: Int,
    rowStartPaddingPx: Int,
    nestedStartPaddingPx: Int,
    labelTrailingGapPx: Int,
    switchWidthPx: Int,
    trailingIconSizePx: Int,
    scopeChevronGapPx: Int,
): Int {
    // Each check row needs its start padding (nested or not) + label + gap + switch + end padding.
    // Example: 20 + 150 + 8 + 52 + 16 = 246px, or 262px when nested.
    val checkMaxPx = checkRows.maxOfOrNull { row ->
        val startPx = if (row.nested) nestedStartPaddingPx else rowStartPaddingPx
        startPx +
            row.labelWidthPx +
            labelTrailingGapPx +
            switchWidthPx +
            rowHorizontalPaddingPx
    }

    // Scope rows are padded on both sides and end with a chevron icon. Example: 32 + 120 + 4 + 18
    // = 174px.
    val scopeMaxPx = scopeLabelWidthsPx.maxOfOrNull { labelWidthPx ->
        rowHorizontalPaddingPx * 2 +
            labelWidthPx +
            scopeChevronGapPx +
            trailingIconSizePx
    }

    // An empty list contributes 0 through the elvis fallbacks, so with no rows and no scope labels
    // the minimum width is 0.
    return maxOf(checkMaxPx ?: 0, scopeMaxPx ?: 0).coerceAtLeast(0)
}

internal fun computeBibleWindowOverflowMenuLayout(
    viewportWidthPx: Int,
    contentPadding: PaddingValues,
    layoutDirection: LayoutDirection,
    savedWideWindowMaxWidthDp: Float?,
    density: Density,
    menuAnchorCenterXPx: Int?,
    buttons: List<WindowControlButtonDescriptor>,
    verticalOffsetPx: Int,
    controlButtonWidthPx: Float,
    controlButtonHeightPx: Int,
    textualMinWidthPx: Int,
    trailingActionCount: Int = MenuTrailingActionCount,
): BibleWindowOverflowMenuLayout {
    // Takes the window's text column geometry so the menu can be centred on the text rather than
    // on the whole window when no anchor is given.
    val scrollLayoutMetrics = bibleScrollLayoutMetrics(contentPadding, layoutDirection)
    val textLayout =
        scrollLayoutMetrics.wideWindowTextContentLayout(
            viewportWidthPx = viewportWidthPx,
            density = density,
            layoutDirection = layoutDirection,
            savedWideWindowMaxWidthDp = savedWideWindowMaxWidthDp,
        )
    // Negative content widths are floored at 0 so the column-width helper and the centre
    // calculation never see a negative width.
    val textColumnWidthPx = textLayout.contentWidthPx.coerceAtLeast(0)
    val buttonWidthPx = controlButtonWidthPx
    // Spacing and panel padding are both zero, so the strip's buttons sit edge to edge and the
    // estimate below counts only button widths.
    val buttonSpacingPx = with(density) { 0.dp.roundToPx() }.toFloat()
    val panelPaddingPx = 0f
    // A button with a non-empty text label is widened by its textLabelMaxStandardButtonWidths
    // factor, e.g. 2 units × 48px = 96px; a button without a label, or without a factor, takes one
    // standard width.
    val buttonWidthsPx =
        buttons.map { button ->
            button.textLabelMaxStandardButtonWidths?.takeIf { button.textLabel.isNullOrEmpty().not() }
                ?.let { maxUnits -> maxUnits * buttonWidthPx }
                ?: buttonWidthPx
        }
    // Column width comes from the shared helper and has to accommodate the textual minimum width,
    // the text column and the button row; the same per-button widths are passed to the strip
    // height estimate below so both agree.
    val menuColumnWidthPx =
        calculateBibleWindowMenuColumnWidthPx(
            textColumnWidthPx = textColumnWidthPx,
            viewportWidthPx = viewportWidthPx,
            textualMinWidthPx = textualMinWidthPx,
            buttonWidthsPx = buttonWidthsPx,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = buttonSpacingPx,
            panelPaddingPx = panelPaddingPx,
            maxColumnCount = 10,
            trailingActionCount = trailingActionCount,
        )
    // Centre of the text column in viewport pixels: start padding (depending on layout direction)
    // + text offset + half the text width.
    val textColumnCenterXPx =
        with(density) { contentPadding.calculateStartPadding(layoutDirection).roundToPx() } +
            textLayout.contentOffsetXPx +
            textColumnWidthPx / 2
    // An explicit anchor, such as the centre of the tapped control button, overrides the text
    // column centre.
    val anchorCenterXPx = menuAnchorCenterXPx ?: textColumnCenterXPx
    // Centres the column on the anchor, then clamps it inside the viewport. Example: anchor 300,
    // width 400, viewport 600 gives left 100; anchor 50 gives -150, clamped to 0. A column wider
    // than the viewport gets maximum 0, so it starts at 0.
    val menuColumnLeftPx =
        (anchorCenterXPx - menuColumnWidthPx / 2).coerceIn(
            minimumValue = 0,
            maximumValue = (viewportWidthPx - menuColumnWidthPx).coerceAtLeast(0),
        )
    val buttonHeightPx = controlButtonHeightPx
    // Strip height follows from how many rows the buttons and trailing actions wrap into at the
    // chosen column width; it becomes panelHeightPx in the stack placement.
    val iconStripHeightPx =
        estimateWindowControlButtonIconStripHeightPx(
            availableWidthPx = menuColumnWidthPx,
            buttonCount = buttons.size,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = buttonSpacingPx,
            panelPaddingPx = panelPaddingPx,
            maxColumnCount = 10,
            buttonHeightPx = buttonHeightPx,
            trailingActionCount = trailingActionCount,
            buttonWidthsPx = buttonWidthsPx,
        )

    // Left and width are relative to the window, not the host; the overlay adds the window's x
    // before drawing.
    return BibleWindowOverflowMenuLayout(
        menuColumnLeftPx = menuColumnLeftPx,
        menuColumnWidthPx = menuColumnWidthPx,
        verticalOffsetPx = verticalOffsetPx,
        iconStripHeightPx = iconStripHeightPx,
    )
}

/**
 * Minimum pixel width the Bible window menu needs for its rows, scope labels and module header.
 */
@Composable
internal fun rememberBibleWindowMenuTextualMinWidthPx(
    moduleAbbreviation: String,
): Int {
    // Measures in the composition's density, so the result is in physical pixels for the current
    // screen.
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val textStyle = MaterialTheme.typography.bodyLarge
    // Scope labels are drawn in SemiBold in BibleWindowMenuScopeRow, so they are measured with the
    // same weight.
    val scopeTextStyle = textStyle.copy(fontWeight = FontWeight.SemiBold)
    // The worst-case set of rows (Strong numbers available), so the width covers every module.
    val measurementRows = remember {
        // Built once per composition instance from the worst-case feature set; only the label
        // strings resolved below change with resources.
        buildBibleWindowMenuRows(
            shownFeatures = MenuWidthMeasurementFeatures,
            moduleContainsStrongNumbers = true,
        )
    }
    // Labels are measured with the ellipsis menuItemLabel adds to rows with sub-settings, paired
    // with the nested flag that chooses the start padding.
    val checkLabels = measurementRows.map { row ->
        menuItemLabel(stringResource(row.label), row.hasSubSettings) to row.nested
    }
    val scopeAllWindows = stringResource(Res.string.bible_window_menu_scope_all_windows)
    val scopeThisWindowOnly = stringResource(Res.string.bible_window_menu_scope_this_window_only)

    // Each dp is rounded to pixels on its own, the same way the rows round their padding, so the
    // per-part sums match.
    val rowHorizontalPaddingPx = with(density) { MenuRowHorizontalPadding.roundToPx() }
    val rowStartPaddingPx = with(density) { MenuRowStartPadding.roundToPx() }
    val switchWidthPx = with(density) { SettingsSwitchWidth.roundToPx() }
    val nestedStartPaddingPx = with(density) { MenuNestedStartPadding.roundToPx() }
    val labelTrailingGapPx = with(density) { MenuLabelTrailingGap.roundToPx() }
    val trailingIconSizePx = with(density) { UiDimensions.smallIconSize.roundToPx() }
    val scopeChevronGapPx = with(density) { MenuScopeChevronGap.roundToPx() }
    // Lower bound of the header row: the title plus its insets and two scaled icon buttons.
    val headerTitle = stringResource(Res.string.bible_window_features_title)
    val headerTitleStyle = taskDialogTitleTextStyle()
    val headerModuleStyle = MaterialTheme.typography.bodyMedium
    // Fixed chrome around the header title: start padding, spare, edge inset, the title inset on
    // both sides and two interface-scaled icon buttons.
    val headerChromePx = with(density) {
        (
            MenuHeaderStartPadding + MenuHeaderTitleSpare
                + UiDimensions.dialogHeaderEdgeInset
                + UiDimensions.dialogHeaderTitleHorizontalInset * 2
                + scaledByInterface(UiDimensions.iconButtonSize) * 2
            ).roundToPx()
    }
    // Chrome around the header's module checkbox, added to the measured abbreviation.
    val headerModuleChromePx = with(density) {
        (
            MenuHeaderModuleCheckboxPadding * 2
                + MenuHeaderCheckboxSize
                + MenuHeaderModuleCheckboxGap
            ).roundToPx()
    }
    // Text measurement is redone only when a title, style, abbreviation or chrome value changes.
    val headerMinWidthPx = remember(
        headerTitle,
        headerTitleStyle,
        headerModuleStyle,
        moduleAbbreviation,
        textMeasurer,
        headerChromePx,
        headerModuleChromePx,
    ) {
        // Single-line measurement (no wrap, one line) gives the full unbroken width the title
        // would need.
        val titleWidthPx = textMeasurer.measure(
            headerTitle,
            headerTitleStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width
        // A blank abbreviation adds nothing, matching BibleWindowMenuContent, which shows the
        // header checkbox only for a non-blank abbreviation.
        val moduleWidthPx = if (moduleAbbreviation.isBlank()) {
            0
        } else {
            headerModuleChromePx + textMeasurer.measure(
                moduleAbbreviation,
                headerModuleStyle,
                softWrap = false,
                maxLines = 1,
            ).size.width
        }
        // Header minimum is chrome + title + optional module part, e.g. 180 + 120 + 36 + 40 =
        // 376px.
        headerChromePx + titleWidthPx + moduleWidthPx
    }

    // Re-measured only when a label, style or pixel size changes, such as after a locale or
    // density change.
    val rowsMinWidthPx = remember(
        checkLabels,
        scopeAllWindows,
        scopeThisWindowOnly,
        textMeasurer,
        textStyle,
        scopeTextStyle,
        rowHorizontalPaddingPx,
        rowStartPaddingPx,
        nestedStartPaddingPx,
        labelTrailingGapPx,
        switchWidthPx,
        trailingIconSizePx,
        scopeChevronGapPx,
    ) {
        // Each label is measured on one line and paired with its nested flag for the width
        // formula.
        val checkRows = checkLabels.map { (label, nested) ->
            BibleWindowMenuTextualCheckRow(
                labelWidthPx = textMeasurer.measure(
                    label,
                    textStyle,
                    softWrap = false,
                    maxLines = 1,
                ).size.width,
                nested = nested,
            )
        }
        // Both scope labels are measured because the scope row can show either one, and the wider
        // one decides the width.
        val scopeWidths = listOf(scopeAllWindows, scopeThisWindowOnly).map { label ->
            textMeasurer.measure(
                label,
                scopeTextStyle,
                softWrap = false,
                maxLines = 1,
            ).size.width
        }
        // Turns the measured widths into the widest row width, padding included.
        calculateBibleWindowMenuTextualMinWidthPx(
            checkRows = checkRows,
            scopeLabelWidthsPx = scopeWidths,
            rowHorizontalPaddingPx = rowHorizontalPaddingPx,
            rowStartPaddingPx = rowStartPaddingPx,
            nestedStartPaddingPx = nestedStartPaddingPx,
            labelTrailingGapPx = labelTrailingGapPx,
            switchWidthPx = switchWidthPx,
            trailingIconSizePx = trailingIconSizePx,
            scopeChevronGapPx = scopeChevronGapPx,
        )
    }
    // The menu must fit both its widest row and its header, so the larger of the two is returned.
    return maxOf(rowsMinWidthPx, headerMinWidthPx)
}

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
    // Nothing can be placed against an unmeasured host, so the overlay draws nothing until the
    // host reports a size.
    if (hostSize == IntSize.Zero) return

    // Caller colors take precedence; otherwise the window-control style is used.
    val resolvedColors = colors ?: windowControlStyleColors()
    val buttonSettingsLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)
    val stylesLabel = stringResource(Res.string.bible_window_menu_styles_cd)
    val mainMenuLabel = stringResource(Res.string.bible_window_menu_main_menu_cd)

    // Both flags are keyed on window and presentation, so opening the menu for another window or
    // in another presentation starts with a closed dropdown and dismissal gestures blocked again.
    val menuDropdownExpanded = remember(report.windowId, report.presentation) { mutableStateOf(false) }
    val acceptDismissGestures = remember(report.windowId, report.presentation) { mutableStateOf(false) }

    // Back dismisses the overlay only while no scope dropdown is open.
    OverlayBackHandler(
        enabled = !menuDropdownExpanded.value,
        onBack = onDismiss,
    )

    // Dismiss gestures are accepted only after the next frame.
    LaunchedEffect(report.windowId, report.presentation) {
        // Each time window or presentation changes, the outside-tap catcher is turned off, one
        // frame is awaited, and only then is it turned on, so it is not attached in the same frame
        // the overlay appears.
        acceptDismissGestures.value = false
        withFrameNanos { }
        acceptDismissGestures.value = true
    }

    // Window bounds are fractions of the host; after constraining they are multiplied by the host
    // size and rounded to pixels.
    val window = windowBounds.constrain(hostSize)
    val density = LocalDensity.current
    val windowXPx = (window.xFraction * hostSize.width).roundToInt()
    val windowYPx = (window.yFraction * hostSize.height).roundToInt()
    // At least 1px, so a collapsed window still yields a junction below its top edge in the BOTTOM
    // case.
    val windowHeightPx = (window.heightFraction * hostSize.height).roundToInt().coerceAtLeast(1)
    val layout = report.layout
    // The same dp values as the menu rows, converted here so that the placement's minimum height
    // matches the drawn rows.
    val safetyPaddingPx = with(density) { MenuStackSafetyPadding.roundToPx() }
    val menuRowHeightPx = with(density) { UiDimensions.dropdownMenuItemCompactMinHeight.roundToPx() }
    // Placement for the stacked presentation, with the icon strip as the panel. FEATURES_ONLY
    // computes its own placement with no panel.
    val stackPlacement = calculateWorkspaceOverflowStackPlacement(
        controlPanelPlacement = report.controlPanelPlacement,
        windowY = windowYPx,
        windowHeightPx = windowHeightPx,
        verticalOffsetPx = layout.verticalOffsetPx,
        hostHeightPx = hostSize.height,
        panelHeightPx = layout.iconStripHeightPx,
        safetyPaddingPx = safetyPaddingPx,
        menuRowHeightPx = menuRowHeightPx,
    )
    // Cap for the features menu in the stacked presentation, taken from the placement's textual
    // height.
    val menuMaxHeight = with(density) { stackPlacement.textualHeightPx.toDp() }
    // The layout's left is relative to the window, so the window's x is added to get host
    // coordinates.
    val menuColumnLeftPx = windowXPx + layout.menuColumnLeftPx
    val menuColumnWidthDp = with(density) { layout.menuColumnWidthPx.toDp() }

    // Full-host layer above other workspace content, holding the tap catcher and the menu surface.
    Box(
        Modifier
            .fillMaxSize()
            .zIndex(WorkspaceBibleWindowMenuOverlayZIndex),
    ) {
        // Transparent full-host box; it catches outside taps only while no dropdown is open and
        // after the first frame has passed.
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    if (!menuDropdownExpanded.value && acceptDismissGestures.value) {
                        // Keyed on window and presentation, so the gesture loop restarts when the
                        // menu moves to another window or mode.
                        Modifier.pointerInput(report.windowId, report.presentation) {
                            awaitEachGesture {
                                // Each gesture is handed to a DismissOnTap built around onDismiss.
                                with(DismissOnTap(onDismiss)) { invoke() }
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
        )

        // The report's presentation picks one of three drawings: strip alone, features alone, or
        // both stacked.
        when (report.presentation) {
            BibleWindowMenuPresentation.BUTTONS_ONLY -> {
                // Docked strip: its top is the junction (panel on top) or the junction less the
                // strip height (panel at bottom).
                val stripTopPx = dockedOverflowIconStripTopPx(
                    controlPanelPlacement = report.controlPanelPlacement,
                    windowY = windowYPx,
                    windowHeightPx = windowHeightPx,
                    verticalOffsetPx = layout.verticalOffsetPx,
                    panelHeightPx = layout.iconStripHeightPx,
                )
                // Strip-only surface, placed at the window-relative column left plus the window's
                // x.
                OverflowMenuSurface(
                    leftPx = menuColumnLeftPx,
                    topPx = stripTopPx,
                    width = menuColumnWidthDp,
                    elevationScale = report.elevationScale,
                    background = resolvedColors.windowControlChromeBackground,
                ) {
                    WorkspaceBibleWindowOverflowMenuOverlayContent(
                        menuLayout = layout,
                        report = report,
                        menuColors = resolvedColors,
                        buttonSettingsLabel = buttonSettingsLabel,
                        stylesLabel = stylesLabel,
                        mainMenuLabel = mainMenuLabel,
                        onDismissRequest = onDismiss,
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
                // Placement with a zero-height panel, so the features menu starts or ends directly
                // at the junction.
                val featuresPlacement = calculateWorkspaceOverflowStackPlacement(
                    controlPanelPlacement = report.controlPanelPlacement,
                    windowY = windowYPx,
                    windowHeightPx = windowHeightPx,
                    verticalOffsetPx = layout.verticalOffsetPx,
                    hostHeightPx = hostSize.height,
                    panelHeightPx = 0,
                    safetyPaddingPx = safetyPaddingPx,
                    menuRowHeightPx = menuRowHeightPx,
                )
                // The fallback can leave no room at all; a zero height means no surface is drawn.
                if (featuresPlacement.textualHeightPx > 0) {
                    val featuresMaxHeight = with(density) { featuresPlacement.textualHeightPx.toDp() }
                    OverflowMenuSurface(
                        leftPx = menuColumnLeftPx,
                        topPx = featuresPlacement.stackTopPx,
                        width = menuColumnWidthDp,
                        elevationScale = report.elevationScale,
                        background = resolvedColors.windowControlChromeBackground,
                    ) {
                        BibleWindowOverflowMenuDropdownContent(
                            featuresMaxHeight = featuresMaxHeight,
                            report = report,
                            onDismiss = onDismiss,
                            menuDropdownExpanded = menuDropdownExpanded,
                        )
                    }
                }
            }

            BibleWindowMenuPresentation.BUTTONS_AND_FEATURES -> {
                // offset takes a lambda with a Density receiver, so the position is read in the
                // placement phase rather than baked into composition.
                val surfaceModifier = Modifier
                    .offset {
                        menuColumnOffset(menuColumnLeftPx, stackPlacement)
                    }
                    .width(menuColumnWidthDp)
                    .windowControlPopupSurface(
                        background = resolvedColors.windowControlChromeBackground,
                        elevationScale = report.elevationScale,
                    )
                Column(
                    modifier = surfaceModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Order follows the panel so the strip always touches the junction: strip then
                    // menu when the panel is on top, menu then strip when it is at the bottom.
                    when (report.controlPanelPlacement) {
                        ControlPanelPlacement.TOP -> {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(with(density) { layout.iconStripHeightPx.toDp() }),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Positional arguments: strip width, colors, zero elevation, no
                                // surface chrome (the outer column already draws it), the three
                                // labels, then five callbacks. Each trailing action dismisses
                                // before acting; a button click dismisses unless its id is in
                                // keepOpenButtonIds; a long click dismisses.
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
                                        // Dismissal comes before the action callback, so anything
                                        // the action opens appears once the menu is already
                                        // closing.
                                        onButtonClick(buttonId)
                                    },
                                    { buttonId ->
                                        onDismiss()
                                        onButtonLongClick(buttonId)
                                    },
                                )
                            }
                            // The menu is left out when the fallback gave it no height, leaving
                            // only the strip.
                            if (stackPlacement.textualHeightPx > 0) {
                                BibleWindowMenuExtension(
                                    modifier = Modifier.fillMaxWidth(),
                                    maxHeight = menuMaxHeight,
                                    menu = report.menu,
                                    applySurfaceChrome = false,
                                    onDismiss = onDismiss,
                                    onMenuDropdownExpandedChanged = { expanded ->
                                        menuDropdownExpanded.value = expanded
                                    },
                                )
                            }
                        }

                        ControlPanelPlacement.BOTTOM -> {
                            // Menu above the strip, matching the placement, where the stack top
                            // equals the menu top in this case.
                            if (stackPlacement.textualHeightPx > 0) {
                                BibleWindowMenuExtension(
                                    modifier = Modifier.fillMaxWidth(),
                                    maxHeight = menuMaxHeight,
                                    menu = report.menu,
                                    applySurfaceChrome = false,
                                    onDismiss = onDismiss,
                                    onMenuDropdownExpandedChanged = { expanded ->
                                        menuDropdownExpanded.value = expanded
                                    },
                                )
                            }
                            // Strip sits last so its bottom meets the junction; same callbacks as
                            // the TOP case.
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

/**
 * Popup surface placed at the given pixel offset; stacks [content] in a horizontally
 * centered column.
 */
@Composable
private fun OverflowMenuSurface(
    leftPx: Int,
    topPx: Int,
    width: Dp,
    elevationScale: Float,
    background: Color,
    content: @Composable () -> Unit,
) {
    // Offset is applied before width and the surface modifier, so the whole surface, shadow
    // included, moves to (leftPx, topPx).
    Column(
        modifier = Modifier
            .offset { IntOffset(leftPx, topPx) }
            .width(width)
            .windowControlPopupSurface(background, elevationScale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Centers the menu icon strip in a full-width box that is [heightPx] pixels tall.
 */
@Composable
private fun BibleWindowMenuIconStripBox(
    heightPx: Int,
    buttons: List<WindowControlButtonDescriptor>,
    availableWidthPx: Int,
    colors: InterfaceStyleColors,
    buttonSettingsLabel: String,
    stylesLabel: String,
    mainMenuLabel: String,
    onButtonSettingsClick: () -> Unit,
    onStylesClick: () -> Unit,
    onMainMenuClick: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // Pixel height is converted to dp in the current density so the box matches the height the
    // layout estimated.
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(with(density) { heightPx.toDp() }),
        contentAlignment = Alignment.Center,
    ) {
        // Surface chrome is off and elevation 0 because the enclosing OverflowMenuSurface draws
        // its own.
        BibleWindowMenuIconStrip(
            buttons,
            availableWidthPx,
            colors,
            0f,
            false,
            buttonSettingsLabel,
            stylesLabel,
            mainMenuLabel,
            onButtonSettingsClick,
            onStylesClick,
            onMainMenuClick,
            onButtonClick,
            onButtonLongClick,
        )
    }
}

@Composable
private fun BibleWindowMenuIconStrip(
    buttons: List<WindowControlButtonDescriptor>,
    availableWidthPx: Int,
    colors: InterfaceStyleColors,
    elevationScale: Float,
    applySurfaceChrome: Boolean = true,
    buttonSettingsLabel: String,
    stylesLabel: String,
    mainMenuLabel: String,
    onButtonSettingsClick: () -> Unit,
    onStylesClick: () -> Unit,
    onMainMenuClick: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // The order of trailingActions decides their order in the strip, and its size must equal
    // MenuTrailingActionCount, which the layout used to reserve room.
    WindowControlButtonIconStrip(
        buttons = buttons,
        availableWidthPx = availableWidthPx,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        trailingActions = listOf(
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.paletteCheck,
                label = stylesLabel,
                onClick = onStylesClick,
            ),
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.sideNavigation,
                label = mainMenuLabel,
                onClick = onMainMenuClick,
            ),
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.reorder,
                label = buttonSettingsLabel,
                onClick = onButtonSettingsClick,
            ),
        ),
        colors = colors,
        elevationScale = elevationScale,
        applySurfaceChrome = applySurfaceChrome,
    )
}

@Composable
fun BibleWindowMenuExtension(
    modifier: Modifier = Modifier,
    maxHeight: Dp,
    menu: BibleWindowControlMenuProps?,
    applySurfaceChrome: Boolean = true,
    wrapHeight: Boolean = false,
    onDismiss: () -> Unit,
    onMenuDropdownExpandedChanged: (Boolean) -> Unit,
) {
    // Nothing is drawn without a menu or without room for it.
    if (menu == null || maxHeight <= 0.dp) return

    // Confirmation flags are kept as MutableState objects so they can be passed to
    // BibleWindowMenuContent, which sets them; the by-delegates below read and clear them here.
    var scopeDropdownExpanded by remember { mutableStateOf(false) }
    val showCopyConfirmState = remember { mutableStateOf(false) }
    val showModuleFeaturesCreateConfirmState = remember { mutableStateOf(false) }
    val showModuleFeaturesDeleteConfirmState = remember { mutableStateOf(false) }
    var showCopyConfirm by showCopyConfirmState
    var showModuleFeaturesCreateConfirm by showModuleFeaturesCreateConfirmState
    var showModuleFeaturesDeleteConfirm by showModuleFeaturesDeleteConfirmState

    // Reports the current value on entry and again each time it changes.
    LaunchedEffect(scopeDropdownExpanded) {
        onMenuDropdownExpandedChanged(scopeDropdownExpanded)
    }

    // Rows are rebuilt only when the shown features, the scope flag or Strong-number support
    // change; the row set depends on several feature flags.
    val rows = remember(menu.shownFeatures, menu.forThisWindowOnly, menu.moduleContainsStrongNumbers) {
        buildBibleWindowMenuRows(menu.shownFeatures, menu.moduleContainsStrongNumbers)
    }
    // Shape used to clip and outline the panel when it draws its own surface chrome.
    val panelShape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
    val menuColors = interfaceStyleColors()

    // The copy prompt confirms with false passed to onCopySettingsToOtherWindows, and both buttons
    // close the prompt first.
    if (showCopyConfirm) {
        AppAlertDialog(
            onDismissRequest = { showCopyConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCopyConfirm = false
                        menu.onCopySettingsToOtherWindows(false)
                    },
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCopyConfirm = false }) {
                    Text("Cancel")
                }
            },
            text = {
                Text(stringResource(Res.string.bible_window_menu_copy_settings_question), color = menuColors.foreground)
            },
        )
    }

    // Create prompt: confirming clears the flag and calls onModuleShownFeaturesCreated, cancelling
    // only clears it.
    if (showModuleFeaturesCreateConfirm) {
        AppAlertDialog(
            onDismissRequest = { showModuleFeaturesCreateConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showModuleFeaturesCreateConfirm = false
                        menu.onModuleShownFeaturesCreated()
                    },
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { showModuleFeaturesCreateConfirm = false }) {
                    Text("Cancel")
                }
            },
            text = {
                Text(
                    "Create a module with the features of ${menu.moduleAbbreviation}?",
                    color = menuColors.foreground,
                )
            },
        )
    }

    if (showModuleFeaturesDeleteConfirm) {
        // Keeping the features also marks them as not engaged; the lambda is remembered per menu
        // so one instance serves both dismissal and the Keep button.
        val keepModuleFeatures = remember(menu) {
            {
                showModuleFeaturesDeleteConfirm = false
                menu.onModuleShownFeaturesEngaged(false)
            }
        }
        // Dismissing the delete prompt from outside counts as Keep, not as Remove.
        AppAlertDialog(
            onDismissRequest = keepModuleFeatures,
            confirmButton = {
                TextButton(
                    onClick = {
                        showModuleFeaturesDeleteConfirm = false
                        menu.onModuleShownFeaturesDeleted()
                    },
                ) {
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = keepModuleFeatures) {
                    Text("Keep")
                }
            },
            text = {
                Text(
                    "Remove the features from ${menu.moduleAbbreviation}?",
                    color = menuColors.foreground,
                )
            },
        )
    }

    // The three confirmation flags are passed as state objects so header actions inside the
    // content can raise the prompts shown above.
    val panelContent: @Composable () -> Unit = {
        BibleWindowMenuContent(
            wrapHeight = wrapHeight,
            maxHeight = maxHeight,
            onDismiss = onDismiss,
            rows = rows,
            menu = menu,
            menuColors = menuColors,
            showModuleFeaturesCreateConfirm = showModuleFeaturesCreateConfirmState,
            showModuleFeaturesDeleteConfirm = showModuleFeaturesDeleteConfirmState,
            showCopyConfirm = showCopyConfirmState,
        )
    }
    val body: @Composable () -> Unit = {
        panelContent()
    }

    // With chrome the panel gets elevation, clipping and a rounded Surface; without it, a plain
    // background box, for hosts that already draw a popup surface.
    if (applySurfaceChrome) {
        Surface(
            modifier = modifier
                .interfacePopupElevation(panelElevationDp())
                .clip(panelShape),
            shape = panelShape,
            color = menuColors.panelBackground,
        ) {
            body()
        }
    } else {
        Box(modifier = modifier.background(menuColors.panelBackground)) {
            body()
        }
    }
}

/**
 * Rows that open sub-settings get an ellipsis, e.g. "Subheadings" becomes "Subheadings…"; the
 * width measurement uses the same function.
 */
internal fun menuItemLabel(text: String, ellipsis: Boolean): String = if (ellipsis) "$text…" else text

@Composable
private fun BibleWindowMenuModuleFeaturesCheckbox(
    moduleAbbreviation: String,
    checked: Boolean,
    colors: InterfaceStyleColors,
    onCheckedChange: (Boolean) -> Unit
) {
    // Abbreviation is formatted into the content description, and merged semantics make the whole
    // row read as one element.
    val contentDescription = stringResource(Res.string.bible_window_features_module_specific_cd, moduleAbbreviation)

    // Clicking anywhere on the row flips the current value; the lambda is remembered per checked
    // value and callback.
    Row(
        modifier =
            Modifier
                .nonFocusableClickable(
                    onClick = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
                ).semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
                .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox also reports changes directly through the same callback.
        SettingsCheckbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(
            text = moduleAbbreviation,
            color = colors.foreground,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// Row showing the selected scope, with a dropdown to change it.
@Composable
private fun BibleWindowMenuScopeRow(
    forThisWindowOnly: Boolean,
    colors: InterfaceStyleColors,
    onScopeChanged: (Boolean) -> Unit,
    onExpandedChanged: (Boolean) -> Unit,
) {
    // Local expanded state of the scope dropdown; the effect below mirrors it to the caller.
    val expanded = remember { mutableStateOf(false) }
    // Expansion is reported at once; collapse is reported one frame later, so anything keyed on
    // the reported value still sees the dropdown as open for that frame.
    LaunchedEffect(expanded.value) {
        // On collapse, wait one frame before reporting the change.
        if (!expanded.value) {
            withFrameNanos {}
        }
        onExpandedChanged(expanded.value)
    }

    // Label shows the scope in effect: this window only, or all windows.
    val scopeLabel = if (forThisWindowOnly) {
        stringResource(Res.string.bible_window_menu_scope_this_window_only)
    } else {
        stringResource(Res.string.bible_window_menu_scope_all_windows)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MenuRowMinHeight)
            .padding(horizontal = MenuRowHorizontalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dropdown is anchored in the same box as the clickable label row, so it opens at that
        // row.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .nonFocusableClickable { expanded.value = true }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = scopeLabel,
                    modifier = Modifier.weight(1f),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    imageVector = FenvoVanIcons.expandMore,
                    contentDescription = null,
                    modifier = Modifier.size(UiDimensions.smallIconSize),
                    tint = colors.ancillaryText,
                )
            }
            // Outside taps and back close the dropdown through onDismissRequest, which sets local
            // expanded to false.
            InterfaceDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                BibleWindowMenuScopeRowContent(
                    forThisWindowOnly = forThisWindowOnly,
                    colors = colors,
                    onScopeChanged = onScopeChanged,
                    expanded = expanded,
                    scope = this,
                )
            }
        }
    }
}

@Composable
private fun BibleWindowMenuDropdownItem(
    label: String,
    selected: Boolean,
    colors: InterfaceStyleColors,
    onClick: () -> Unit
) {
    // Selected state drives both the menu item's check mark and the bold label in
    // BibleWindowMenuDropdownItemContent.
    InterfaceDropdownCheckableMenuItem(
        checked = selected,
        onClick = onClick,
        text = { BibleWindowMenuDropdownItemContent(label = label, selected = selected, colors = colors) }
    )
}

@Composable
internal fun BibleWindowMenuSwitchRow(
    label: String,
    checked: Boolean,
    colors: InterfaceStyleColors,
    nested: Boolean = false,
    bold: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // Padding values mirror the width estimate's inputs (row start, nested start, end padding,
    // label gap), so if they are changed here without MenuRow* constants the measured minimum
    // width no longer fits.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MenuRowMinHeight)
            .then(
                // A long-click handler switches the row to a combined clickable.
                if (onLongClick != null) {
                    // A combined clickable is used only when a long-click handler exists;
                    // otherwise a plain clickable keeps tap handling simple.
                    Modifier.nonFocusableCombinedClickable(onLongClick = onLongClick, onClick = onClick)
                } else {
                    Modifier.nonFocusableClickable(onClick = onClick)
                }
            )
            .semantics(mergeDescendants = true) {
                // Merged semantics announce the whole row as a switch with the given state.
                BibleWindowMenuSwitchRowSemantics(
                    checked = checked,
                    semantics = this
                )
            }
            .padding(
                start = if (nested) MenuNestedStartPadding else MenuRowStartPadding,
                top = 0.dp,
                end = MenuRowHorizontalPadding,
                bottom = 0.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MenuLabelTrailingGap)
    ) {
        // The label takes all remaining width so the switch is pushed to the end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = settingsRowLabelColor(true, checked),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        )
        // The switch gets null for its second argument; the row's own clickable carries the click.
        SettingsSwitch(checked, null)
    }
}

/**
 * Ids of the nested annotation rows, in display order; empty when annotations are hidden, four ids
 * otherwise.
 */
fun visibleAnnotationSubmenuIds(
    shownFeatures: BibleShownFeatures
): List<String> =
    if (!shownFeatures.showAnnotations) {
        emptyList()
    } else {
        listOf(
            "annotation_background",
            "annotation_categories",
            "annotation_comments",
            "active_annotation_category_only"
        )
    }

/**
 * Clamps a candidate height into [min, max]; coerceIn throws when min exceeds max.
 */
private fun textualHeightFor(
    minTextualHeightPx: Int,
    maxTextualHeightPx: Int,
    availablePx: Int,
): Int = availablePx.coerceIn(minTextualHeightPx, maxTextualHeightPx)

/**
 * Builds the ordered switch rows for the features menu; ids must stay unique, since
 * BibleWindowMenuContent uses them as LazyColumn keys and duplicate keys throw.
 */
fun buildBibleWindowMenuRows(
    shownFeatures: BibleShownFeatures,
    moduleContainsStrongNumbers: Boolean,
): List<BibleWindowMenuRow> =
    buildList {
        // Rows with hasSubSettings get an ellipsis label through menuItemLabel.
        add(BibleWindowMenuRow("single_chapter", Res.string.bible_window_menu_single_chapter, hasSubSettings = true))
        add(BibleWindowMenuRow("chapters_numbering", Res.string.bible_window_menu_show_chapters_numbering))
        add(BibleWindowMenuRow("verses_numbering", Res.string.bible_window_menu_show_verses_numbering))
        add(BibleWindowMenuRow("subheadings", Res.string.bible_window_menu_show_subheadings, hasSubSettings = true))
        add(BibleWindowMenuRow("paragraphs", Res.string.bible_window_menu_show_paragraphs))
        add(BibleWindowMenuRow("continuous_text", Res.string.bible_window_menu_show_continuous_text))
        // Interlinear row exists only for modules that carry Strong numbers.
        if (moduleContainsStrongNumbers) {
            add(BibleWindowMenuRow("interlinear", Res.string.bible_window_menu_interlinear_format, hasSubSettings = true))
        }
        add(BibleWindowMenuRow("justify_text", Res.string.bible_window_menu_justify_text))
        // Word wrapping appears nested under justification, and only when text is justified and
        // the platform provides a hyphenator.
        if (shownFeatures.justifyText && getPlatformWordHyphenator() != null) {
            add(BibleWindowMenuRow("wrap_words", Res.string.bible_window_menu_wrap_words, nested = true))
        }
        add(BibleWindowMenuRow("footnotes", Res.string.bible_window_menu_show_footnotes))
        add(BibleWindowMenuRow("commentary_links", Res.string.bible_window_menu_show_commentary_links, hasSubSettings = true))
        add(BibleWindowMenuRow("cross_references", Res.string.bible_window_menu_show_cross_references, hasSubSettings = true))
        // Cross-reference sub-rows appear only while cross references are shown; the module-info
        // row further requires the popup option.
        if (shownFeatures.showCrossReferences) {
            add(
                BibleWindowMenuRow(
                    "cross_references_in_balloon",
                    Res.string.bible_window_menu_show_cross_references_in_balloon,
                    nested = true,
                ),
            )
            if (shownFeatures.showCrossReferencesInPopup) {
                add(
                    BibleWindowMenuRow(
                        "cross_references_module_info",
                        Res.string.bible_window_menu_show_cross_references_module_info,
                        nested = true,
                    ),
                )
            }
        }
        add(BibleWindowMenuRow("strong_numbers", Res.string.bible_window_menu_show_strong_numbers, hasSubSettings = true))
        add(BibleWindowMenuRow("jesus_words", Res.string.bible_window_menu_show_jesus_words))
        // Explanations are hidden only when the module has Strong numbers and interlinear is on;
        // any other combination shows the row.
        if (!moduleContainsStrongNumbers || !shownFeatures.showInterlinear) {
            add(BibleWindowMenuRow("explanations", Res.string.bible_window_menu_show_explanations))
        }
        add(BibleWindowMenuRow("annotations", Res.string.bible_window_menu_show_annotations))
        // Nested rows for the annotation options currently applicable.
        for (annotationSubmenuId in visibleAnnotationSubmenuIds(shownFeatures)) {
            // Ids map to labels; any id not matched above falls through to the
            // active-category-only label.
            val label = when (annotationSubmenuId) {
                "annotation_categories" -> Res.string.bible_window_menu_show_annotation_categories
                "annotation_comments" -> Res.string.bible_window_menu_show_annotation_comments
                "annotation_background" -> Res.string.bible_window_menu_show_annotation_background
                else -> Res.string.bible_window_menu_show_active_annotation_category_only
            }
            // Every annotation option is a nested row under Annotations.
            add(BibleWindowMenuRow(annotationSubmenuId, label, nested = true))
        }
        add(BibleWindowMenuRow("reading_places", Res.string.bible_window_menu_show_reading_places))
        add(BibleWindowMenuRow("highlighting", Res.string.bible_window_menu_show_highlighting))
        add(BibleWindowMenuRow("remarks", Res.string.bible_window_menu_show_remarks))
        // Remark timestamps appear nested, only while remarks are shown.
        if (shownFeatures.showRemarks) {
            add(
                BibleWindowMenuRow(
                    "remark_timestamps",
                    Res.string.bible_window_menu_show_remark_timestamps,
                    nested = true,
                ),
            )
        }
        add(BibleWindowMenuRow("accents", Res.string.bible_window_menu_show_accents))
        add(BibleWindowMenuRow("vowelizations", Res.string.bible_window_menu_show_vowelizations))
    }

// Fills the window so the reporter can measure the overflow menu against the window width.
@Composable
internal fun BibleWindowOverflowMenuLayoutReporter(
    windowId: String,
    buttons: List<WindowControlButtonDescriptor>,
    controlPanelPlacement: ControlPanelPlacement,
    contentPadding: PaddingValues,
    menuAnchorCenterXPx: Int?,
    verticalOffsetPx: Int,
    menu: BibleWindowControlMenuProps,
    elevationScale: Float,
    presentation: BibleWindowMenuPresentation,
    onLayoutReportChanged: (BibleWindowOverflowMenuLayoutReport?) -> Unit,
) {
    // Fills the window so BoxWithConstraints exposes the window's maximum width to the
    // measurement.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        BibleWindowOverflowMenuLayoutReporterContent(
            menu = menu,
            presentation = presentation,
            contentPadding = contentPadding,
            menuAnchorCenterXPx = menuAnchorCenterXPx,
            buttons = buttons,
            verticalOffsetPx = verticalOffsetPx,
            windowId = windowId,
            controlPanelPlacement = controlPanelPlacement,
            elevationScale = elevationScale,
            onLayoutReportChanged = onLayoutReportChanged,
        )
    }
}

// Measures the overflow menu for the available width and reports the resulting layout after each composition.
@Composable
private fun BoxWithConstraintsScope.BibleWindowOverflowMenuLayoutReporterContent(
    menu: BibleWindowControlMenuProps,
    presentation: BibleWindowMenuPresentation,
    contentPadding: PaddingValues,
    menuAnchorCenterXPx: Int?,
    buttons: List<WindowControlButtonDescriptor>,
    verticalOffsetPx: Int,
    windowId: String,
    controlPanelPlacement: ControlPanelPlacement,
    elevationScale: Float,
    onLayoutReportChanged: (BibleWindowOverflowMenuLayoutReport?) -> Unit
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Viewport width is the window's own width, not the host's, so column placement is
    // window-relative.
    val viewportWidthPx = with(density) { maxWidth.roundToPx() }
    // Button size comes from the window-control dimensions, rounded once so strip estimate and
    // drawn buttons agree.
    val controlButtonWidthPx = with(density) { windowControlButtonWidthDp().roundToPx() }.toFloat()
    val controlButtonHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
    // Textual width is measured in every presentation; the column-width helper receives it even
    // when only the strip is shown.
    val textualMinWidthPx = rememberBibleWindowMenuTextualMinWidthPx(
        moduleAbbreviation = menu.moduleAbbreviation
    )
    // FEATURES_ONLY has no strip, so it reserves no trailing actions; both strip presentations
    // reserve three.
    val trailingActionButtonCount = when (presentation) {
        BibleWindowMenuPresentation.FEATURES_ONLY -> 0
        BibleWindowMenuPresentation.BUTTONS_AND_FEATURES,
        BibleWindowMenuPresentation.BUTTONS_ONLY -> MenuTrailingActionCount
    }
    // Wide-window text limit from the composition is passed as the saved maximum, so the menu
    // follows the same text column as the reading view.
    val menuContentWidthLimitDp = LocalWideWindowTextContentMaxWidthDp.current
    // FEATURES_ONLY passes no buttons, so the strip height estimate only accounts for zero buttons
    // and no trailing actions.
    val menuLayout = computeBibleWindowOverflowMenuLayout(
        viewportWidthPx = viewportWidthPx,
        contentPadding = contentPadding,
        layoutDirection = layoutDirection,
        savedWideWindowMaxWidthDp = menuContentWidthLimitDp,
        density = density,
        menuAnchorCenterXPx = menuAnchorCenterXPx,
        buttons = if (presentation == BibleWindowMenuPresentation.FEATURES_ONLY) emptyList() else buttons,
        verticalOffsetPx = verticalOffsetPx,
        controlButtonWidthPx = controlButtonWidthPx,
        controlButtonHeightPx = controlButtonHeightPx,
        textualMinWidthPx = textualMinWidthPx,
        trailingActionCount = trailingActionButtonCount
    )
    // The report keeps the full button list even for FEATURES_ONLY; only the layout was computed
    // without it.
    val menuLayoutReport = BibleWindowOverflowMenuLayoutReport(
        windowId = windowId,
        layout = menuLayout,
        controlPanelPlacement = controlPanelPlacement,
        buttons = buttons,
        menu = menu,
        elevationScale = elevationScale,
        presentation = presentation
    )
    // Runs after every successful composition, so the host always holds the layout from the latest
    // measurement; a new report object is passed each time.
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
    // Height comes from the layout's strip estimate, keeping the drawn box equal to the space the
    // placement reserved.
    BibleWindowMenuIconStripBox(
        heightPx = menuLayout.iconStripHeightPx,
        buttons = report.buttons,
        availableWidthPx = menuLayout.menuColumnWidthPx,
        colors = menuColors,
        buttonSettingsLabel = buttonSettingsLabel,
        stylesLabel = stylesLabel,
        mainMenuLabel = mainMenuLabel,
        onButtonSettingsClick = {
            onDismissRequest()
            onControlButtonsConfigure()
        },
        onStylesClick = {
            onDismissRequest()
            onOpenStyleSelection()
        },
        onMainMenuClick = {
            onDismissRequest()
            onOpenMainMenu()
        },
        onButtonClick = { buttonId ->
            if (!keepOpenButtonIds.contains(buttonId)) {
                // Ids in keepOpenButtonIds leave the menu open after a click.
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

@Composable
private fun BibleWindowOverflowMenuDropdownContent(
    featuresMaxHeight: Dp,
    report: BibleWindowOverflowMenuLayoutReport,
    onDismiss: () -> Unit,
    menuDropdownExpanded: MutableState<Boolean>,
) {
    // No surface chrome, since the enclosing OverflowMenuSurface draws it; dropdown changes are
    // written into the overlay's shared state.
    BibleWindowMenuExtension(
        maxHeight = featuresMaxHeight,
        applySurfaceChrome = false,
        menu = report.menu,
        onDismiss = onDismiss,
        onMenuDropdownExpandedChanged = { menuDropdownExpanded.value = it },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Extension on Density so it can be called inside an offset lambda, whose receiver is a Density.
 */
private fun Density.menuColumnOffset(
    menuColumnLeftPx: Int,
    stackPlacement: WorkspaceOverflowStackPlacement,
) = IntOffset(menuColumnLeftPx, stackPlacement.stackTopPx)

/**
 * Same shape for a surface placed at explicit pixel coordinates.
 */
private fun Density.overflowMenuSurfaceOffset(leftPx: Int, topPx: Int) = IntOffset(leftPx, topPx)

@Composable
private fun CopyConfirmButtons(
    menu: BibleWindowControlMenuProps,
    showCopyConfirm: MutableState<Boolean>,
) {
    // Secondary button passes true to onCopySettingsToOtherWindows, primary passes false; each
    // closes the prompt before copying.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecondaryActionButton(
            onClick = {
                showCopyConfirm.value = false
                menu.onCopySettingsToOtherWindows(true)
            },
        ) {
            Text(stringResource(Res.string.menu_copy_all_settings_pro), maxLines = 1)
        }
        PrimaryActionButton(
            onClick = {
                showCopyConfirm.value = false
                menu.onCopySettingsToOtherWindows(false)
            },
        ) {
            Text(stringResource(Res.string.menu_copy_window_settings_pro), maxLines = 1)
        }
    }
}

// Buttons whose ids are in keepOpen leave the menu open after a click.
private fun overflowButtonClick(
    id: String,
    keepOpen: Set<String>,
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
) {
    if (id !in keepOpen) onDismiss()
    onButtonClick(id)
}

private fun overflowButtonLongClick(
    id: String,
    onDismiss: () -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // A long click closes the menu before passing the button id on.
    onDismiss()
    onButtonLongClick(id)
}

private fun setMenuDropdownExpandedFromMenu(
    menuDropdownExpanded: MutableState<Boolean>,
    value: Boolean,
) {
    // Writes the dropdown flag that gates the overlay's back handler and outside-tap catcher.
    menuDropdownExpanded.value = value
}

private fun setMenuDropdownExpandedFromStack(
    menuDropdownExpanded: MutableState<Boolean>,
    value: Boolean,
) {
    // Writes the same dropdown flag from the stacked presentation.
    menuDropdownExpanded.value = value
}

// Buttons whose ids are in keepOpen leave the menu open after a click.
private fun stackButtonClick(
    id: String,
    keepOpen: Set<String>,
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
) {
    if (id !in keepOpen) onDismiss()
    onButtonClick(id)
}

private fun stackButtonLongClick(
    id: String,
    onDismiss: () -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // Dismisses before passing the id to the long-click handler.
    onDismiss()
    onButtonLongClick(id)
}

@Composable
private fun CopyConfirmButton(showCopyConfirm: MutableState<Boolean>) {
    // Cancel only closes the copy prompt; nothing is copied.
    SecondaryActionButton(
        onClick = { setShowCopyConfirm(showCopyConfirm, false) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun CopyConfirmText(menuColors: InterfaceStyleColors) {
    // Prompt text for copying features to other windows and modules.
    Text(
        stringResource(Res.string.bible_window_features_copy_to_windows_modules_confirm),
        color = menuColors.foreground,
    )
}

private fun onCreateConfirmed(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
) {
    // The prompt is cleared before the create callback runs.
    setShowModuleFeaturesCreateConfirm(showModuleFeaturesCreateConfirm, false)
    menu.onModuleShownFeaturesCreated()
}

@Composable
private fun CreateConfirmButton(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
) {
    // Primary action confirms creating module features.
    PrimaryActionButton(
        onClick = { onCreateConfirmed(menu, showModuleFeaturesCreateConfirm) },
    ) {
        Text(stringResource(Res.string.action_create))
    }
}

@Composable
private fun CreateCancelButton(showModuleFeaturesCreateConfirm: MutableState<Boolean>) {
    // Cancel only clears the create prompt.
    SecondaryActionButton(
        onClick = { setShowModuleFeaturesCreateConfirm(showModuleFeaturesCreateConfirm, false) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun CreateConfirmText(
    menu: BibleWindowControlMenuProps,
    menuColors: InterfaceStyleColors,
) {
    // Abbreviation is formatted into the create prompt.
    Text(
        stringResource(
            Res.string.bible_window_features_module_create_confirm,
            menu.moduleAbbreviation,
        ),
        color = menuColors.foreground,
    )
}

private fun onDeleteFeaturesEngaged(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
) {
    // Keeping clears the prompt and reports the features as not engaged, without deleting them.
    setShowModuleFeaturesDeleteConfirm(showModuleFeaturesDeleteConfirm, false)
    menu.onModuleShownFeaturesEngaged(false)
}

private fun onDeleteFeaturesDeleted(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
) {
    // Removing clears the prompt and then deletes the stored module features.
    setShowModuleFeaturesDeleteConfirm(showModuleFeaturesDeleteConfirm, false)
    menu.onModuleShownFeaturesDeleted()
}

@Composable
private fun DeleteConfirmButton(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
) {
    // Destructive styling marks the delete as the action that removes stored features.
    DestructiveActionButton(
        onClick = { onDeleteFeaturesDeleted(menu, showModuleFeaturesDeleteConfirm) },
    ) {
        Text(stringResource(Res.string.action_delete))
    }
}

@Composable
private fun KeepFeaturesButton(keepModuleFeatures: () -> Unit) {
    // Keep takes a ready lambda so the same instance can serve as the dialog's dismissal.
    SecondaryActionButton(
        onClick = keepModuleFeatures,
    ) {
        Text(stringResource(Res.string.action_keep))
    }
}

@Composable
private fun DeleteConfirmText(
    menu: BibleWindowControlMenuProps,
    menuColors: InterfaceStyleColors,
) {
    // Abbreviation is formatted into the delete prompt.
    Text(
        stringResource(
            Res.string.bible_window_features_module_delete_confirm,
            menu.moduleAbbreviation,
        ),
        color = menuColors.foreground,
    )
}

// Unchecking asks before deleting; checking engages stored features or asks to create them first.
private fun onFeaturesToggled(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
    checked: Boolean,
) {
    // Unchecking never deletes directly; it only raises the delete prompt.
    if (!checked) {
        setShowModuleFeaturesDeleteConfirm(showModuleFeaturesDeleteConfirm, true)
    } else {
        // Stored features are engaged at once; without them, creation is confirmed first.
        if (menu.moduleShownFeaturesStored) {
            menu.onModuleShownFeaturesEngaged(true)
        } else {
            setShowModuleFeaturesCreateConfirm(showModuleFeaturesCreateConfirm, true)
        }
    }
}

@Composable
private fun BibleWindowMenuContent(
    wrapHeight: Boolean,
    maxHeight: Dp,
    onDismiss: () -> Unit,
    rows: List<BibleWindowMenuRow>,
    menu: BibleWindowControlMenuProps,
    menuColors: InterfaceStyleColors,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
    showCopyConfirm: MutableState<Boolean>,
) {
    // Two height modes: wrapping grows up to maxHeight, otherwise the column is exactly maxHeight
    // tall.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .then(
                    if (wrapHeight) {
                        Modifier.heightIn(max = maxHeight)
                    } else {
                        Modifier.height(maxHeight)
                    },
                ),
    ) {
        // Header with title, close action, the optional module checkbox and the copy button.
        TaskDialogTitleHeader(
            title = stringResource(Res.string.bible_window_features_title),
            onDismiss = onDismiss,
            actions = {
                if (menu.moduleAbbreviation.isNotBlank()) {
                    // Checkbox only for a non-blank abbreviation, matching the header width
                    // estimate.
                    BibleWindowMenuModuleFeaturesCheckbox(
                        moduleAbbreviation = menu.moduleAbbreviation,
                        // A pending create/delete confirmation shows the state it is about to apply.
                        checked =
                            when {
                                // While a create prompt is open the box shows checked, while a
                                // delete prompt is open unchecked; otherwise the stored engaged
                                // state.
                                showModuleFeaturesCreateConfirm.value -> true
                                showModuleFeaturesDeleteConfirm.value -> false
                                else -> menu.moduleShownFeaturesEngaged
                            },
                        colors = menuColors,
                        onCheckedChange =
                            remember(menu) {
                                { checked ->
                                    onFeaturesToggled(
                                        menu = menu,
                                        showModuleFeaturesDeleteConfirm = showModuleFeaturesDeleteConfirm,
                                        showModuleFeaturesCreateConfirm = showModuleFeaturesCreateConfirm,
                                        checked = checked,
                                    )
                                }
                            },
                    )
                }
                SquareIconButton(
                    onClick = remember { { setShowCopyConfirm(showCopyConfirm, true) } },
                    imageVector = FenvoVanIcons.copyAll,
                    contentDescription = stringResource(Res.string.bible_window_features_copy_cd),
                )
            },
            contentPadding =
                PaddingValues(
                    start = MenuHeaderStartPadding,
                    top = UiDimensions.dialogSectionSpacing,
                    end = UiDimensions.dialogHeaderEdgeInset,
                    bottom = UiDimensions.dialogSectionSpacing,
                ),
        )
        // weight fills the remaining height below the header in fixed mode; with wrapHeight the
        // list takes only what it needs.
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = !wrapHeight),
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // Row ids are the keys, so items keep their state across rebuilds; each row is drawn
            // by index into the same list.
            items(
                items = rows,
                key = { it.id },
            ) { row ->
                MenuRowItemContent(rows, menu, menuColors).invoke(this, rows.indexOf(row))
            }
        }
    }
}

@Composable
private fun BibleWindowMenuPanel(
    panelContent: @Composable () -> Unit,
) {
    // Provides dimmed labels for inactive settings to everything inside the panel.
    CompositionLocalProvider(LocalDimInactiveSettingsLabels provides true, content = panelContent)
}

@Composable
private fun BibleWindowMenuSlot(
    body: @Composable () -> Unit,
) {
    // Draws the body directly, with no wrapper.
    body()
}

private fun Modifier.moduleFeaturesCheckboxSemantics(description: String): Modifier =
    semantics {
        contentDescription = description
    }

/**
 * Opens or closes the scope dropdown.
 */
private fun setScopeRowExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

// Choosing a scope always closes the menu; the callback fires only when the scope actually changes.
@Composable
private fun ColumnScope.bibleWindowMenuScopeRowContent(
    forThisWindowOnly: Boolean,
    colors: InterfaceStyleColors,
    onScopeChanged: (Boolean) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Chosen scope closes the dropdown; onScopeChanged(false) only when switching from
    // this-window-only.
    BibleWindowMenuDropdownItem(
        label = stringResource(Res.string.bible_window_menu_scope_all_windows),
        selected = !forThisWindowOnly,
        colors = colors,
        onClick = {
            setScopeRowExpanded(expanded, false)
            if (forThisWindowOnly) {
                onScopeChanged(false)
            }
        },
    )
    // Mirror of the first item: onScopeChanged(true) only when switching from all windows.
    BibleWindowMenuDropdownItem(
        label = stringResource(Res.string.bible_window_menu_scope_this_window_only),
        selected = forThisWindowOnly,
        colors = colors,
        onClick = {
            setScopeRowExpanded(expanded, false)
            if (!forThisWindowOnly) {
                onScopeChanged(true)
            }
        },
    )
}

@Composable
private fun dropdownItemLabel(selected: Boolean, colors: InterfaceStyleColors, label: String) {
    // Selected label is SemiBold, others Normal.
    Text(
        text = label,
        color = colors.foreground,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

private fun Modifier.switchRowSemantics(checked: Boolean): Modifier =
    semantics {
        role = Role.Switch
        toggleableState = ToggleableState(checked)
    }

// Shows or hides the confirmation prompts of the features menu.
private fun setShowCopyConfirm(showCopyConfirm: MutableState<Boolean>, value: Boolean) {
    // Writes the copy prompt flag that BibleWindowMenuExtension reads.
    showCopyConfirm.value = value
}

private fun setShowModuleFeaturesCreateConfirm(showModuleFeaturesCreateConfirm: MutableState<Boolean>, value: Boolean) {
    showModuleFeaturesCreateConfirm.value = value
}

private fun setShowModuleFeaturesDeleteConfirm(showModuleFeaturesDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showModuleFeaturesDeleteConfirm.value = value
}

// The scope menu: this window only, or all windows.
@Composable
private fun BibleWindowMenuScopeRowContent(
    forThisWindowOnly: Boolean,
    colors: InterfaceStyleColors,
    onScopeChanged: (Boolean) -> Unit,
    expanded: MutableState<Boolean>,
    scope: ColumnScope,
) {
    // Unlike the lowercase variant, each item calls onScopeChanged even when the scope is already
    // selected.
    BibleWindowMenuDropdownItem(
        label = stringResource(Res.string.bible_window_menu_scope_this_window_only),
        selected = forThisWindowOnly,
        colors = colors,
        onClick = {
            expanded.value = false
            onScopeChanged(true)
        },
    )
    BibleWindowMenuDropdownItem(
        label = stringResource(Res.string.bible_window_menu_scope_all_windows),
        selected = !forThisWindowOnly,
        colors = colors,
        onClick = {
            expanded.value = false
            onScopeChanged(false)
        },
    )
}

@Composable
private fun BibleWindowMenuDropdownItemContent(label: String, selected: Boolean, colors: InterfaceStyleColors) {
    // Weight marks the selected scope; style matches the row labels.
    Text(
        text = label,
        color = colors.foreground,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// A switch row is announced as a switch with its on/off state.
private fun BibleWindowMenuSwitchRowSemantics(checked: Boolean, semantics: SemanticsPropertyReceiver) {
    // Role and state are set on the receiver passed from the row's semantics block.
    semantics.role = Role.Switch
    semantics.toggleableState = ToggleableState(checked)
}
