/*
 * Builds the remarks review dialog from state the caller owns. It resolves the active book set,
 * parses the debounced filter text into a query, filters and groups the items, and passes the
 * results to the title, interaction panel, toolbar and list slots of a dialog scaffold. Three
 * alert dialogs are drawn over it, each gated by its own flag in the state. Every user action
 * leaves as a RemarksReviewUiEvent through onEvent, and no flag or list is changed locally.
 */
package ua.fenvovan.mp.feature.bible.markup.review
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.remarks_review_collapse_all_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_copy_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_expand_all_cd
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.markup_delete
import ua.fenvovan.mp.shared.generated.resources.remarks_review_empty
import ua.fenvovan.mp.shared.generated.resources.remarks_review_filter_empty
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.backup_confirm_export_action
import ua.fenvovan.mp.shared.generated.resources.remarks_review_confirm_delete_message
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report_format_html
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report_format_plain_text

// Losing version of the RemarksReviewScreen body, written against composables and dialog
// helpers declared nowhere (title/interaction panel/toolbar/list content, App*Button) and
// hard-coded texts; RemarksReviewScreen.kt builds the screen from the helpers beside it.

// Review dialog for remarks: filters the items by the search query, groups them by book
// and shows the delete, report format and export confirmation dialogs on top.
@Composable
fun RemarksReviewScreen(
    hostSize: IntSize,
    state: RemarksReviewState,
    profilePrefs: ProfilePrefs,
    currentBibleReference: BibleReference?,
    onEvent: (RemarksReviewUiEvent) -> Unit,
    onDismiss: () -> Unit
) {
    // A session override takes precedence over the profile's saved remarks book set, and the saved
    // set is used when the override is null. The result goes only to the interaction panel.
    val remarksBookSet = state.sessionBookSetOverride ?: profilePrefs.bible.remarks.bookSet
    // Keyed on the debounced text, so the query is reparsed only when that value changes, not on
    // every recomposition.
    val filterQuery = remember(state.debouncedFilterText) { SearchQuery.parse(state.debouncedFilterText) }
    // A blank query means no filter is applied; the flag only affects how the count label is
    // worded.
    val filterActive = !filterQuery.blank
    // Recomputed only when the item list or the parsed query changes, so recompositions caused by
    // other state fields reuse the last filtered list.
    val filteredItems = remember(state.allItems, filterQuery) {
        // Each item is matched against four strings: its note text, quote, reference and key, so a
        // query can hit any of them.
        state.allItems.filterBySearchQuery(filterQuery) { item ->
            listOf(
                remarksReviewNoteText(item),
                item.quote,
                item.reference,
                item.key,
            )
        }
    }
    // Grouping runs on the filtered list, so books with no matching remarks drop out of the
    // grouped view while a filter is active.
    val groups = remember(filteredItems) { filteredItems.groupedByBook() }
    // The total always counts every item, whatever the filter is.
    val totalCount = state.allItems.size
    val shownCount = filteredItems.size
    // Example: with 40 remarks of which 12 match the filter, shownCount is 12, totalCount is 40
    // and filterActive is true; the same 40 with a blank filter gives 40, 40 and false.
    val countLabel = formatRemarksReviewCount(shownCount, totalCount, filterActive)
    // In selection mode, a dismiss request from the scaffold exits selection instead of closing,
    // so closing from there takes a second dismiss. The title slot receives onDismiss directly and
    // does not go through this check.
    TaskDialogScaffold(
        onDismiss = {
            if (state.selectionMode) onEvent(RemarksReviewUiEvent.ExitSelection) else onDismiss()
        },
        title = {
            RemarksReviewTitleContent(
                state = state,
                filteredCount = shownCount,
                groups = groups,
                filteredItems = filteredItems,
                onEvent = onEvent,
                onDismiss = onDismiss,
            )
        },
        hostSize = hostSize,
        customInteractionPanel = {
            RemarksReviewInteractionPanel(
                state = state,
                profilePrefs = profilePrefs,
                currentBibleReference = currentBibleReference,
                remarksBookSet = remarksBookSet,
                onEvent = onEvent,
            )
        },
        toolbar =
            {
                RemarksReviewToolbarContent(
                    state = state,
                    filteredCount = shownCount,
                    countLabel = countLabel,
                    onEvent = onEvent,
                )
            },
        contentPadding = dialogListBodyPadding(),
        content =
            {
                RemarksReviewListContent(
                    state = state,
                    groups = groups,
                    onEvent = onEvent,
                )
            },
    )

    // Visibility comes only from state.showDeleteConfirm, so every way out of the dialog sends
    // DismissDeleteConfirm for the state owner to clear that flag.
    if (state.showDeleteConfirm) {
        AppAlertDialog(
            onDismissRequest = { onEvent(RemarksReviewUiEvent.DismissDeleteConfirm) },
            text = {
                AppDialogScrollableContent {
                    // The title and both button labels are fixed text here, not string resources.
                    AppDialogTitleText("Видалити примітку?")
                    // Selection mode picks the plural wording, and the single-item wording is used
                    // otherwise. Both tell the user that deletion happens later, when the profile
                    // is saved; the confirm button only sends ConfirmDeleteSelected.
                    AppDialogBodyText(
                        text = if (state.selectionMode) {
                            "Обрані примітки будуть видалені пізніше під час збереження профілю."
                        } else {
                            "Обрана примітка буде видалена пізніше під час збереження профілю."
                        },
                    )
                }
            },
            dismissButton = {
                AppSecondaryButton(
                    text = "Скасувати",
                    onClick = { onEvent(RemarksReviewUiEvent.DismissDeleteConfirm) },
                )
            },
            confirmButton = {
                AppDangerButton(
                    text = "Видалити",
                    onClick = { onEvent(RemarksReviewUiEvent.ConfirmDeleteSelected) },
                )
            },
        )
    }

    // Gated by state.showReportFormatDialog. The text contrasts a summarised TXT report with a
    // delimited TSV report that keeps the actual columns.
    if (state.showReportFormatDialog) {
        // The outside-tap dismissal, the cancel button and the confirm button all send
        // DismissReportFormatDialog.
        AppAlertDialog(
            onDismissRequest = { onEvent(RemarksReviewUiEvent.DismissReportFormatDialog) },
            title = { Text("Обрати формат звіту") },
            text = { Text("Зведений TXT краще заходить для короткого читання, а делімітований TSV лишає фактичні колонки.") },
            dismissButton = {
                AppSecondaryButton(
                    text = "Скасувати",
                    onClick = { onEvent(RemarksReviewUiEvent.DismissReportFormatDialog) },
                )
            },
            confirmButton = {
                AppPrimaryButton(
                    text = "Сформувати звіт",
                    onClick = { onEvent(RemarksReviewUiEvent.DismissReportFormatDialog) },
                )
            },
        )
    }

    // Gated by state.showExportConfirmDialog. The text says the export file is first written to
    // the app's own storage and must then be copied into the target folder by hand.
    if (state.showExportConfirmDialog) {
        // Both buttons and the outside-tap dismissal send the same DismissExportConfirmDialog
        // event.
        AppAlertDialog(
            onDismissRequest = { onEvent(RemarksReviewUiEvent.DismissExportConfirmDialog) },
            text = { Text("Тестовий REMRK TXT має пишутись лише в storage/FenvoVan, тому цей файл спочатку потрапить у sandbox app, а потім його доведеться вручну вставити в FenvoVan folder. Спочатку варто продумати ще кілька architecture details.") },
            dismissButton = {
                AppSecondaryButton(
                    text = "Закрити",
                    onClick = { onEvent(RemarksReviewUiEvent.DismissExportConfirmDialog) },
                )
            },
            confirmButton = {
                AppPrimaryButton(
                    text = "ОК",
                    onClick = { onEvent(RemarksReviewUiEvent.DismissExportConfirmDialog) },
                )
            },
        )
    }
}

