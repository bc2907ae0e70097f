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

// Menu rows use [UiDimensions.dropdownMenuItemCompactMinHeight]; [minimumTextualMenuHeightPx] is one row plus four rows plus list padding.
private const val MenuExtensionMaxHeightFraction = 0.85f
private const val MenuMinVisibleItemRows = 4
private const val MenuTextualLazyColumnVerticalPaddingPx = 8
private val MenuRowHorizontalPadding = 16.dp
private val MenuRowMinHeight = UiDimensions.dropdownMenuItemCompactMinHeight
private val MenuRowStartPadding = 20.dp
private val MenuNestedStartPadding = MenuRowStartPadding + 16.dp
private val MenuLabelTrailingGap = 8.dp
private val MenuScopeChevronGap = 4.dp
private const val MenuTrailingActionCount = 3
private val MenuStackSafetyPadding = 4.dp
private val MenuDividerHeight = 1.dp
private val MenuHeaderCheckboxSize = 24.dp
private val MenuHeaderModuleCheckboxPadding = 4.dp
private val MenuHeaderModuleCheckboxGap = 4.dp
private const val MenuHeaderIconButtonCount = 2
private val MenuHeaderTitleSpare = 8.dp
private val MenuHeaderStartPadding =
    MenuRowStartPadding - UiDimensions.dialogHeaderTitleHorizontalInset
private val MenuWidthMeasurementFeatures =
    BibleShownFeatures.DEFAULT.copy(
        useMinusAsVerseSeparator = true,
        dontSplitLines = true,
        showStrongNumbers = true,
        showCrossReferences = true,
        showFootnotes = true,
    )

const val WorkspaceUserDefinedCrossReferencesOverlayZIndex = 11000f
/**
 * This is above the cross-references overlay, so the menu draws over it when both are shown.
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
    // Negative when the bars and padding exceed the viewport, so it is floored at zero. For
    // example, with a 1000 px viewport, 100 inset, 96 strip, 1 divider and 4 padding, the budget
    // is 799 and the cap is 850, so 799 is used.
    val budgetPx =
        (viewportHeightPx - controlBarInsetPx - iconStripHeightPx - dividerHeightPx - safetyPaddingPx)
            .coerceAtLeast(0)
    val capPx = (viewportHeightPx * maxHeightFractionCap).toInt()
    return budgetPx.coerceAtMost(capPx)
}

/**
 * A measured height below the fallback, such as zero before the first layout, is replaced by the
 * fallback.
 */
internal fun resolveBibleWindowControlBarHeightPx(
    measuredHeightPx: Int,
    fallbackHeightPx: Int,
): Int = measuredHeightPx.coerceAtLeast(fallbackHeightPx)

internal fun minimumTextualMenuHeightPx(
    menuRowHeightPx: Int,
    minItemRows: Int = MenuMinVisibleItemRows,
): Int {
    // One row plus the minimum item rows. With a 48 px row and 4 rows this is 48 + 192, and adding
    // the list padding gives 248.
    val visiblePx = menuRowHeightPx + minItemRows * menuRowHeightPx
    return visiblePx + MenuTextualLazyColumnVerticalPaddingPx
}

internal fun dockedOverflowIconStripTopPx(
    controlPanelPlacement: ControlPanelPlacement,
    windowY: Int,
    windowHeightPx: Int,
    verticalOffsetPx: Int,
    panelHeightPx: Int,
): Int {
    // At TOP the strip starts at the junction. At BOTTOM it ends there, so its top is one panel
    // height above.
    val junctionPx = workspaceControlJunctionPx(controlPanelPlacement, windowY, windowHeightPx, verticalOffsetPx)
    return when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> junctionPx
        ControlPanelPlacement.BOTTOM -> junctionPx - panelHeightPx
    }
}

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
    val junctionPx = workspaceControlJunctionPx(controlPanelPlacement, windowY, windowHeightPx, verticalOffsetPx)
    val minTextualHeightPx = minimumTextualMenuHeightPx(menuRowHeightPx)
    // This is floored at the minimum so that the maximum is never below it. In textualHeightFor
    // the upper bound is applied last and wins.
    val maxTextualHeightPx =
        ((hostHeightPx * MenuExtensionMaxHeightFraction).toInt() - panelHeightPx)
            .coerceAtLeast(minTextualHeightPx)

    fun textualHeightFor(availablePx: Int): Int =
        availablePx.coerceAtLeast(minTextualHeightPx).coerceAtMost(maxTextualHeightPx)

    return when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> {
            val roomBelowPx = hostHeightPx - safetyPaddingPx - junctionPx
            val idealTextualPx = roomBelowPx - panelHeightPx
            if (idealTextualPx >= minTextualHeightPx) {
                val textualHeightPx = textualHeightFor(availablePx = idealTextualPx)
                val panelTopPx = junctionPx
                val textualTopPx = panelTopPx + panelHeightPx
                // The panel is above the menu here, so the container starts at the panel.
                WorkspaceOverflowStackPlacement(
                    containerY = panelTopPx,
                    textualY = textualTopPx,
                    textualAvailableHeightPx = textualHeightPx,
                    panelY = panelTopPx,
                    panelHeightPx = panelHeightPx,
                )
            } else {
                // Not enough room below the junction: pin the stack to the bottom of the host.
                val textualHeightPx = minTextualHeightPx.coerceAtMost(maxTextualHeightPx)
                // The stack top is clamped to the safety padding. On a short host the stack can
                // then overrun the bottom, so the menu height is recomputed from the clamped top
                // and may fall below the minimum, or to zero.
                val stackHeightPx = panelHeightPx + textualHeightPx
                val stackTopPx =
                    (hostHeightPx - safetyPaddingPx - stackHeightPx).coerceAtLeast(safetyPaddingPx)
                val panelTopPx = stackTopPx
                val textualTopPx = panelTopPx + panelHeightPx
                val adjustedTextualHeightPx =
                    (hostHeightPx - safetyPaddingPx - textualTopPx).coerceAtLeast(0)
                WorkspaceOverflowStackPlacement(
                    containerY = stackTopPx,
                    textualY = textualTopPx,
                    textualAvailableHeightPx = adjustedTextualHeightPx,
                    panelY = panelTopPx,
                    panelHeightPx = panelHeightPx,
                )
            }
        }

        ControlPanelPlacement.BOTTOM -> {
            val roomAbovePx = junctionPx - safetyPaddingPx
            val idealTextualPx = roomAbovePx - panelHeightPx
            if (idealTextualPx >= minTextualHeightPx) {
                val textualHeightPx = textualHeightFor(availablePx = idealTextualPx)
                val panelTopPx = junctionPx - panelHeightPx
                // The menu grows upward from the panel, so the container starts at the menu top,
                // not the panel.
                val textualTopPx = panelTopPx - textualHeightPx
                WorkspaceOverflowStackPlacement(
                    containerY = textualTopPx,
                    textualY = textualTopPx,
                    textualAvailableHeightPx = textualHeightPx,
                    panelY = panelTopPx,
                    panelHeightPx = panelHeightPx,
                )
            } else {
                // Not enough room above the panel: keep the minimum height, clamping the top to the safety padding.
                val panelTopPx = junctionPx - panelHeightPx
                // The panel stays at the junction. Only the menu is shortened when its top would
                // cross the safety padding.
                var textualHeightPx = minTextualHeightPx.coerceAtMost(maxTextualHeightPx)
                var textualTopPx = panelTopPx - textualHeightPx
                if (textualTopPx < safetyPaddingPx) {
                    textualTopPx = safetyPaddingPx
                    // This is zero when the panel itself already reaches above the safety padding.
                    textualHeightPx = (panelTopPx - textualTopPx).coerceAtLeast(0)
                }
                WorkspaceOverflowStackPlacement(
                    containerY = textualTopPx,
                    textualY = textualTopPx,
                    textualAvailableHeightPx = textualHeightPx,
                    panelY = panelTopPx,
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
    val checkMaxPx = checkRows.maxOfOrNull { row ->
        val startPx = if (row.nested) nestedStartPaddingPx else rowStartPaddingPx
        startPx +
            row.labelWidthPx +
            labelTrailingGapPx +
            switchWidthPx +
            rowHorizontalPaddingPx
    }

    val scopeMaxPx = scopeLabelWidthsPx.maxOfOrNull { labelWidthPx ->
        rowHorizontalPaddingPx * 2 +
            labelWidthPx +
            scopeChevronGapPx +
            trailingIconSizePx
    }

    // Empty row lists give zero for that kind, and both empty give zero.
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
    val scrollLayoutMetrics = bibleScrollLayoutMetrics(contentPadding, layoutDirection)
    val textLayout =
        scrollLayoutMetrics.wideWindowTextContentLayout(
            viewportWidthPx = viewportWidthPx,
            density = density,
            layoutDirection = layoutDirection,
            savedWideWindowMaxWidthDp = savedWideWindowMaxWidthDp,
        )
    val textColumnWidthPx = textLayout.contentWidthPx.coerceAtLeast(0)
    val buttonWidthPx = controlButtonWidthPx
    // Buttons are laid out with no spacing or panel padding. These values also feed the strip
    // height estimate below, so both calculations agree.
    val buttonSpacingPx = with(density) { 0.dp.roundToPx() }.toFloat()
    val panelPaddingPx = 0f
    val buttonWidthsPx =
        buttons.map { button ->
            button.textLabelMaxStandardButtonWidths?.takeIf { button.textLabel.isNullOrEmpty().not() }
                ?.let { maxUnits -> maxUnits * buttonWidthPx }
                ?: buttonWidthPx
        }
    val menuColumnWidthPx =
        calculateBibleWindowMenuColumnWidthPx(
            textColumnWidthPx = textColumnWidthPx,
            viewportWidthPx = viewportWidthPx,
            textualMinWidthPx = textualMinWidthPx,
            buttonWidthsPx = buttonWidthsPx,
            buttonWidthPx = buttonWidthPx,
            buttonSpacingPx = buttonSpacingPx,
            panelPaddingPx = panelPaddingPx,
            strategyButtonCount = 10,
            trailingActionCount = trailingActionCount,
        )
    val textColumnCenterXPx =
        with(density) { contentPadding.calculateStartPadding(layoutDirection).roundToPx() } +
            textLayout.contentOffsetXPx +
            textColumnWidthPx / 2
    // With no explicit anchor, the menu is centered on the text column. That center is its start
    // padding plus offset plus half its width.
    val anchorCenterXPx = menuAnchorCenterXPx ?: textColumnCenterXPx
    // The menu is centered on the anchor, then kept inside the viewport. For example, with a 1080
    // px viewport, a 600 px column and an anchor at 1000, 700 is clamped to 480. A column wider
    // than the viewport starts at 0.
    val menuColumnLeftPx =
        (anchorCenterXPx - menuColumnWidthPx / 2).coerceIn(
            minimumValue = 0,
            maximumValue = (viewportWidthPx - menuColumnWidthPx).coerceAtLeast(0),
        )
    val buttonHeightPx = controlButtonHeightPx
    val iconStripHeightPx =
        estimateWindowControlButtonIconStripHeightPx(
            columnWidthPx = menuColumnWidthPx,
            buttonCount = buttons.size,
            buttonWidthPx = buttonWidthPx,
            buttonSpacingPx = buttonSpacingPx,
            panelPaddingPx = panelPaddingPx,
            strategyButtonCount = 10,
            buttonHeightPx = buttonHeightPx,
            trailingActionCount = trailingActionCount,
            buttonWidthsPx = buttonWidthsPx,
        )

    return BibleWindowOverflowMenuLayout(
        menuColumnLeftPx = menuColumnLeftPx,
        menuColumnWidthPx = menuColumnWidthPx,
        verticalOffsetPx = verticalOffsetPx,
        iconStripHeightPx = iconStripHeightPx,
    )
}
