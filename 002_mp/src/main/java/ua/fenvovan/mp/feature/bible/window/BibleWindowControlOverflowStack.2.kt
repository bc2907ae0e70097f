package ua.fenvovan.mp.feature.bible.window

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.settingsSwitchWidth
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_title
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_all_windows
import ua.fenvovan.mp.shared.generated.resources.bible_window_menu_scope_this_window_only

/** Menu row paddings, shared by the measurement and the real rows. */
private val MenuRowHorizontalPadding = 16.dp
private val MenuRowStartPadding = 12.dp
private val MenuNestedStartPadding = 40.dp
private val MenuLabelTrailingGap = 2.dp
private val MenuScopeChevronGap = 6.dp
private val MenuHeaderCheckboxSize = 24.dp
private val MenuHeaderModuleCheckboxPadding = 2.dp
private val MenuHeaderModuleCheckboxGap = 6.dp
private val MenuHeaderTitleSpare = 12.dp
private val MenuHeaderStartPadding = MenuHeaderCheckboxSize + 8.dp

/**
 * Minimum pixel width the Bible window menu needs for its rows, scope labels and module header.
 */
@Composable
internal fun rememberBibleWindowMenuTextualMinWidthPx(
    moduleAbbreviation: String,
): Int {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val textStyle = MaterialTheme.typography.bodyLarge
    // Scope labels are drawn in semibold, so they are measured in that weight rather than in the
    // plain row style.
    val scopeTextStyle = textStyle.copy(fontWeight = FontWeight.SemiBold)
    // The worst-case set of rows (Strong numbers available), so the width covers every module.
    val measurementRows = remember {
        // No keys are needed because the input is a fixed profile, so the rows are built once.
        buildBibleWindowMenuRows(
            shownFeatures = MenuWidthMeasurementFeatures,
            moduleContainsStrongNumbers = true,
        )
    }
    // Labels are resolved here because stringResource is composable and cannot run inside the
    // non-composable remember block below.
    val checkLabels = measurementRows.map { row ->
        menuItemLabel(stringResource(row.label), row.hasSubSettings) to row.nested
    }
    val scopeAllWindows = stringResource(Res.string.bible_window_menu_scope_all_windows)
    val scopeThisWindowOnly = stringResource(Res.string.bible_window_menu_scope_this_window_only)

    // Each dp value is rounded to whole pixels so it can be added to the measured text widths,
    // which are in pixels.
    val rowHorizontalPaddingPx = with(density) { MenuRowHorizontalPadding.roundToPx() }
    val rowStartPaddingPx = with(density) { MenuRowStartPadding.roundToPx() }
    val switchWidthPx = with(density) { settingsSwitchWidth.roundToPx() }
    val nestedStartPaddingPx = with(density) { MenuNestedStartPadding.roundToPx() }
    val labelTrailingGapPx = with(density) { MenuLabelTrailingGap.roundToPx() }
    val trailingIconSizePx = with(density) { UiDimensions.smallIconSize.roundToPx() }
    val scopeChevronGapPx = with(density) { MenuScopeChevronGap.roundToPx() }
    // Lower bound of the header row: the title plus its insets and two scaled icon buttons.
    val headerTitle = stringResource(Res.string.bible_window_features_title)
    val headerTitleStyle = taskDialogTitleTextStyle()
    val headerModuleStyle = MaterialTheme.typography.bodyMedium
    // The title inset is counted on both sides, and the two icon buttons follow the interface
    // scale, so this grows with that setting.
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
    // Re-measures only when the text, a style or the chrome changes, not on every recomposition.
    val headerMinWidthPx = remember(
        headerTitle,
        headerTitleStyle,
        headerModuleStyle,
        moduleAbbreviation,
        textMeasurer,
        headerChromePx,
        headerModuleChromePx,
    ) {
        // Measured on one line with no wrapping, so the result is the full width the title needs
        // to avoid wrapping.
        val titleWidthPx = textMeasurer.measure(
            headerTitle,
            headerTitleStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width
        // A blank abbreviation shows no module checkbox, so it adds neither text nor checkbox
        // chrome.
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
        // For example, 200 px of chrome, a 150 px title and a 60 px module part give 410 px.
        headerChromePx + titleWidthPx + moduleWidthPx
    }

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
        // The nested flag travels with each width so the calculation can apply the nested start
        // padding.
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
        val scopeWidths = listOf(scopeAllWindows, scopeThisWindowOnly).map { label ->
            textMeasurer.measure(
                label,
                scopeTextStyle,
                softWrap = false,
                maxLines = 1,
            ).size.width
        }
        calculateBibleWindowMenuTextualMinWidthPx(
            checkRows = checkRows,
            scopeWidths = scopeWidths,
            rowHorizontalPaddingPx = rowHorizontalPaddingPx,
            rowStartPaddingPx = rowStartPaddingPx,
            nestedStartPaddingPx = nestedStartPaddingPx,
            labelTrailingGapPx = labelTrailingGapPx,
            switchWidthPx = switchWidthPx,
            trailingIconSizePx = trailingIconSizePx,
            scopeChevronGapPx = scopeChevronGapPx,
        )
    }
    // The menu has to fit both its rows and its header, so the wider of the two wins. For example,
    // rows needing 320 px and a header needing 350 px give 350.
    return maxOf(rowsMinWidthPx, headerMinWidthPx)
}

/**
 * Worst-case profile for [rememberBibleWindowMenuTextualMinWidthPx]: every measured row shown.
 */
private val MenuWidthMeasurementFeatures = BibleShownFeatures(
    verseNumbers = true,
    footnoteMarkers = true,
    morphology = true,
    strongNumbers = true,
    js = true,
)
