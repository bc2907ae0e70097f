/*
 * Shows a dialog where the user picks how single-chapter mode applies: always, or only for a
 * chosen set of books. The dialog keeps no state of its own. It reads the current mode from
 * settings and reports each choice as an updated copy through onSettingsChange, so the selection
 * only moves once the caller passes new settings back in. Choosing the book set and individual
 * books is delegated to the caller's onOpenBookSetSelector and onOpenIndividualBooks callbacks.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LocalDimInactiveSettingsLabels
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.bible.SingleChapterMode
import ua.fenvovan.mp.domain.profile.bible.SingleChapterModeSettings
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.radio_button_single_chapter_always
import ua.fenvovan.mp.shared.generated.resources.radio_button_single_chapter_for_selected_books
import ua.fenvovan.mp.shared.generated.resources.title_single_chapter_mode

/**
 * currentBookNumber may be null. It, customBookSets and books are passed unchanged to the book-set
 * chip.
 */
@Composable
fun SingleChapterModeSettingsDialog(
    settings: SingleChapterModeSettings,
    customBookSets: List<CustomBookSet>,
    currentBookNumber: Int?,
    books: List<BookSetBookInfo>,
    onSettingsChange: (SingleChapterModeSettings) -> Unit,
    onOpenBookSetSelector: () -> Unit,
    onOpenIndividualBooks: () -> Unit,
    onDismiss: () -> Unit,
) {
    val interfaceColors = interfaceStyleColors()
    // The mode is compared after normalizedForStorage, so the radio state follows the normalized
    // value. This flag drives both the second radio row and whether the chip is enabled.
    val selectedBooksEnabled = settings.mode.normalizedForStorage() == SingleChapterMode.SELECTED_BOOKS

    // With minWidth 0 and wrapContentWidth, the dialog can shrink to fit its content and is capped
    // only by the standard maximum width.
    StandardDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .wrapContentWidth(),
        minWidth = 0.dp,
        maxWidth = UiDimensions.standardDialogMaxWidth,
    ) {
        Column(
            modifier = Modifier
                .wrapContentWidth(),
        ) {
            // The header's end padding uses the edge inset instead of the horizontal padding,
            // which places the close button nearer the dialog edge than the title is to the
            // opposite side.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = dialogHorizontalPadding(),
                        top = UiDimensions.dialogSectionSpacing,
                        end = UiDimensions.dialogHeaderEdgeInset,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title has weight 1f, so it takes all width the close button does not need
                // and keeps the button at the end of the row.
                StandardDialogTitle(
                    text = stringResource(Res.string.title_single_chapter_mode),
                    modifier = Modifier.weight(1f),
                    false,
                )
                TaskDialogCloseIconButton(
                    onClick = onDismiss,
                    tint = interfaceColors.foreground,
                )
            }

            // Padding is applied after verticalScroll, so the padding scrolls with the content.
            // selectableGroup marks the radio rows as one group for accessibility.
            Column(
                modifier = Modifier
                    .wrapContentWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(dialogContentPadding())
                    .selectableGroup(),
            ) {
                // Labels of inactive options are shown dimmed.
                CompositionLocalProvider(LocalDimInactiveSettingsLabels provides true) {
                    // If the normalized mode is neither of the two values checked here, neither
                    // radio row shows as selected.
                    SettingsRadioRow(
                        selected = settings.mode.normalizedForStorage() == SingleChapterMode.SINGLE_CHAPTER_ALWAYS,
                        label = stringResource(Res.string.radio_button_single_chapter_always),
                        onClick = {
                            onSettingsChange(
                                settings.copy(true, mode = SingleChapterMode.SINGLE_CHAPTER_ALWAYS),
                            )
                        },
                    )
                    // Like the first row, this passes a copy with the mode replaced and the first
                    // copy argument set to true.
                    SettingsRadioRow(
                        selected = selectedBooksEnabled,
                        label = stringResource(Res.string.radio_button_single_chapter_for_selected_books),
                        onClick = {
                            onSettingsChange(settings.copy(true, mode = SingleChapterMode.SELECTED_BOOKS))
                        },
                    )
                    // The chip always shows the stored bookSet. It is enabled only while the
                    // selected-books mode is active, and its start inset indents it under the
                    // radio labels.
                    BookSetSelectionChip(
                        selection = settings.bookSet,
                        customBookSets = customBookSets,
                        currentBookNumber = currentBookNumber,
                        books = books,
                        onOpenSelector = onOpenBookSetSelector,
                        onOpenIndividualBooks = onOpenIndividualBooks,
                        enabled = selectedBooksEnabled,
                        modifier = Modifier.padding(
                            start = UiDimensions.settingsBinaryControlLabelInset,
                            top = UiDimensions.spaceMd,
                        ),
                    )
                }
            }
        }
    }
}
