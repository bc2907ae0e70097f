package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * Defaults are 100 percent scale, double-tap word activation and a no-op word callback. Both word
 * parameters are nullable, so callers may also pass null.
 */
@Composable
fun StrongNumberUsageScreen(
    hostSize: IntSize,
    state: StrongNumberUsageState,
    profilePrefs: ProfilePrefs,
    currentBookNumber: Int?,
    htmlBaseUrl: String?,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    onDismiss: () -> Unit,
    contentScalePercentage: Int = 100,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)? = {}
) {
    val colors = interfaceStyleColors()
    val horizontalPadding = dialogHorizontalPadding()
    // The count and the flag both come from selectedIndexes, so they always agree. An empty
    // selection gives 0 and false.
    val selectedCount = state.selectedIndexes.size
    val hasSelection = selectedCount > 0
    // The summary pane is shown only when it is requested and there is summary content to show
    val showingSummaryPane = state.showingSummary && state.summaryDocumentHtml.isNotBlank()

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = PaddingValues(
            top = UiDimensions.spaceMd,
            bottom = UiDimensions.spaceMd,
        ),
        headerSubtitle = {
            strongNumberUsageContent(onDismiss, state, onEvent)
        },
    ) {
        // Passes the scaffold's content receiver as the last argument, so the pane is built in
        // that scope.
        strongNumberUsageSummaryPane(horizontalPadding, showingSummaryPane, state, onEvent, htmlBaseUrl, wordActivationMode, onWordActivated, contentScalePercentage, profilePrefs, currentBookNumber, hasSelection, selectedCount, colors, this)
    }
}

private val LexiconPaneHeight = 140.dp
private val LexiconHeaderLineHeight = 24.dp
private val LexiconMenuMinWidth = 240.dp
private val LexiconMenuMaxWidth = 360.dp
/**
 * Em is relative to the inherited font size, so 20sp text gives a 14sp superscript.
 */
private val SuperscriptFontSize = 0.7.em
private const val SummaryPaneWeight = 0.35f
