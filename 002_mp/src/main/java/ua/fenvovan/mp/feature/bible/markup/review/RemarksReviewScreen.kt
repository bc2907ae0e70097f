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

private val RemarksReviewFilterCountWidth = 96.dp
private val RemarksReviewSearchFieldMaxWidth = 200.dp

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
    // A book set chosen for this session takes precedence. The profile's remarks book set applies
    // only when the override is null.
    val remarksBookSet = state.sessionBookSetOverride ?: profilePrefs.bible.remarks.bookSet
    // Parses the debounced text, not the live field text. The parse reruns only when that
    // debounced value changes.
    val filterQuery = remember(state.debouncedFilterText) { SearchQuery.parse(state.debouncedFilterText) }
    // A blank query counts as no filter. The count label then gets filterActive = false even
    // though filteredItems still holds every item.
    val filterActive = !filterQuery.blank
    // Each item matches on its note text, quote, reference and key. The result is recomputed only
    // when the item list or the parsed query changes.
    val filteredItems = remember(state.allItems, filterQuery) {
        state.allItems.filterBySearchQuery(filterQuery) { item ->
            listOf(
                remarksReviewNoteText(item),
                item.quote,
                item.reference,
                item.key,
            )
        }
    }
    // The title and the list both get these same groups, so the two stay consistent for a given
    // filtered list.
    val groups = remember(filteredItems) { groupedByBook(filteredItems) }
    // Counts every item whatever the filter, so the label can show shown against total.
    val totalCount = state.allItems.size
    val shownCount = filteredItems.size
    val countLabel = formatRemarksReviewCount(shownCount, totalCount, filterActive)
    // Dismissing while selection mode is on only sends ExitSelection, so the first back or outside
    // tap clears the selection and a second one closes the dialog.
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

    // These dialogs come after the scaffold and draw on top of it. Confirming sends
    // ConfirmDeleteSelected in both modes; only the message differs between one remark and the
    // selected remarks.
    if (state.showDeleteConfirm) {
        AppAlertDialog(
            onDismissRequest = { onEvent(RemarksReviewUiEvent.DismissDeleteConfirm) },
            text = {
                AppDialogScrollableContent {
                    AppDialogTitleText("Видалити примітку?")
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

    if (state.showReportFormatDialog) {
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

    if (state.showExportConfirmDialog) {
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
