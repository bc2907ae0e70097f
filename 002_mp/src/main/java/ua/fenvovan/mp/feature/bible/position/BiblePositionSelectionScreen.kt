package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogBackHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_close_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_dialog_title
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.translation_unknown

private val KeypadChapterVerseSeparatorText = ":"

private const val KeypadDigitsPerRow = 5

private val KeypadDigitRows = listOf(
    listOf(1, 2, 3, 4, 5),
    listOf(6, 7, 8, 9, 0),
)

private const val DisabledKeypadAlpha = 0.38f

/**
 * Bible position (book / chapter / verse) selector shown as a size-aware `TaskDialog`.
 */
@Composable
fun BiblePositionSelectionScreen(
    hostSize: IntSize,
    state: BiblePositionSelectionState,
    profilePrefs: ProfilePrefs,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    TaskDialog(
        hostSize = hostSize,
        onDismiss = onDismiss,
        elevation = UiDimensions.dialogElevation,
    ) {
        // This screen adds no extra header icons.
        PositionSelectionTitle(
            canNavigateBack = state.canNavigateBack,
            onNavigateBack = { onEvent(BiblePositionSelectionUiEvent.BackRequested) },
            applyEnabled = state.isApplyEnabled,
            onApply = { onEvent(BiblePositionSelectionUiEvent.ApplyRequested) },
            onDismiss = onDismiss,
            headerActions = {},
            title = positionSelectionTitleText(state),
        )
        val includeParallel = profilePrefs.positionIncludeParallel
        val translationModules = state.translationModules
        // The profile's chosen module wins; without one, the module flagged as default is used. A
        // null or blank resolved name falls back to the localized "unknown" label, so the row
        // never shows an empty name.
        val moduleName = resolveDefaultTranslationName(
            translationModules = translationModules,
            selectedModuleShortName = profilePrefs.biblePositionModule
                ?: translationModules.firstOrNull { it.isDefault }?.shortName,
        )?.takeIf { it.isNotBlank() }
            ?: stringResource(Res.string.translation_unknown)
        // Recomputed only when the parallel flag, the module list or the resolved name changes,
        // not on every recomposition.
        val isTranslationEnabled = remember(
            includeParallel,
            translationModules,
            moduleName,
        ) {
            isTranslationEnabled(
                includeParallel = includeParallel,
                translationModules = translationModules,
                moduleName = moduleName,
            )
        }
        // The translation row sits above the browse area, directly below the title.
        PositionTranslationRow(
            moduleName = moduleName,
            enabled = isTranslationEnabled,
            onCycleModule = {
                if (isTranslationEnabled) {
                    // The guard repeats the enabled check so a tap on a disabled row sends no
                    // event. The event carries the displayed name so cycling starts from what the
                    // user sees.
                    onEvent(BiblePositionSelectionUiEvent.TranslationCycleRequested(moduleName))
                }
            },
        )
        RowsSelectionBody(
            state = state,
            onEvent = onEvent,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Dialog title row: optional back arrow on the left (step navigation), title,
 * screen-specific header actions, and the Close ✕ + Apply ✓ action buttons.
 */
@Composable
private fun PositionSelectionTitle(
    canNavigateBack: Boolean,
    onNavigateBack: () -> Unit,
    applyEnabled: Boolean,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
    headerActions: @Composable () -> Unit,
    title: String,
) {
    val style = interfaceStyleColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                if (canNavigateBack) {
                    dialogBackHeaderPadding(vertical = 0.dp)
                } else {
                    dialogTitleHeaderPadding(vertical = 0.dp)
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (canNavigateBack) {
            TaskDialogBackIconButton(
                onClick = onNavigateBack,
                modifier = Modifier.padding(end = UiDimensions.spaceMd),
                backgroundColor = style.foreground,
            )
        }
        // The weight lets the title take the free width, pushing Close and Apply to the end of the
        // row.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .dialogHeaderTitlePadding(canNavigateBack),
            color = style.foreground,
            style = taskDialogTitleTextStyle(),
        )
        // Screen-specific header chrome (extra icons before the Close).
        headerActions()
        // Close only dismisses; it sends no event, so nothing is applied.
        TaskDialogCloseIconButton(
            onClick = onDismiss,
            backgroundColor = style.foreground,
            contentDescription = stringResource(Res.string.bible_position_selection_close_cd),
            tooltip = stringResource(Res.string.dialog_cancel_cd),
        )
        // Apply stays disabled until the state reports a position that can be applied.
        TaskDialogConfirmIconButton(
            onClick = onApply,
            enabled = applyEnabled,
            backgroundColor = style.foreground,
            contentDescription = stringResource(Res.string.bible_position_selection_go_cd),
            tooltip = stringResource(Res.string.bible_position_selection_go),
        )
    }
}

/** The navigation step title: book, book and chapter, or the generic dialog title. */
@Composable
private fun positionSelectionTitleText(state: BiblePositionSelectionState): String {
    // A missing book gives an empty abbreviation, which makes the chapter and verse branches fall
    // through to the generic title.
    val bookAbbreviation = state.selectedBook?.displayBookAbbreviation().orEmpty()
    return when {
        // The book step always shows the generic title, even if a book is already selected.
        state.isBookSelection -> stringResource(Res.string.bible_position_selection_dialog_title)
        state.browseStep == BrowseStep.CHAPTERS && bookAbbreviation.isNotEmpty() ->
            bookAbbreviation
        // Shows book and chapter, e.g. "Gen 3". A null chapter number prints as 0 rather than
        // failing.
        state.browseStep == BrowseStep.VERSES && bookAbbreviation.isNotEmpty() ->
            "$bookAbbreviation ${state.selectedChapterNumber ?: 0}"
        else -> stringResource(Res.string.bible_position_selection_dialog_title)
    }
}
