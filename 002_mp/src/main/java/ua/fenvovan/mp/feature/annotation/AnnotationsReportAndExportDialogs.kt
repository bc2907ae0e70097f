/*
 * Shows the modal dialogs for the annotations report and export-to-collection flows, driven by
 * flags in AnnotationsState, and turns each button press into an AnnotationsUiEvent for the caller
 * to handle. Reporting runs in two stages: the options dialog either confirms a report for a
 * single category at once or, for the "all" category, only requests a format, after which the
 * grouping dialog sends the final ConfirmReport. Export works the same way: the collection-name
 * dialog sends ConfirmExportToCollection, and the handler may then set exportOverwritePendingId to
 * ask for an overwrite confirmation. Localized strings are resolved during composition and placed
 * inside the events, so the handler receives finished text.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotation_collection_name
import ua.fenvovan.mp.shared.generated.resources.annotations_category_all
import ua.fenvovan.mp.shared.generated.resources.annotations_export_overwrite_confirm
import ua.fenvovan.mp.shared.generated.resources.annotations_export_to_set
import ua.fenvovan.mp.shared.generated.resources.annotations_export_to_set_message
import ua.fenvovan.mp.shared.generated.resources.annotations_overwrite
import ua.fenvovan.mp.shared.generated.resources.annotations_report
import ua.fenvovan.mp.shared.generated.resources.annotations_report_all_only
import ua.fenvovan.mp.shared.generated.resources.annotations_report_group_by_category
import ua.fenvovan.mp.shared.generated.resources.annotations_report_html_label
import ua.fenvovan.mp.shared.generated.resources.annotations_report_include_comments
import ua.fenvovan.mp.shared.generated.resources.annotations_report_include_timestamps
import ua.fenvovan.mp.shared.generated.resources.annotations_report_include_verses
import ua.fenvovan.mp.shared.generated.resources.annotations_report_plain_text_label
import ua.fenvovan.mp.shared.generated.resources.annotations_report_share_body
import ua.fenvovan.mp.shared.generated.resources.annotations_report_title
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_bible_order
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_comment
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_created_asc
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_created_desc
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_modified_asc
import ua.fenvovan.mp.shared.generated.resources.annotations_sort_modified_desc
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel

/**
 * Each dialog below is checked on its own flag with no else chain, so if the handler sets more
 * than one flag, several dialogs compose at the same time. Apart from the name draft in the export
 * dialog, all state lives in AnnotationsState and changes only through onEvent.
 */
@Composable
internal fun AnnotationsReportAndExportDialogs(
    state: AnnotationsState,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    // Stays visible while showReportOptions is true, so the handler must clear it to close the
    // dialog.
    if (state.showReportOptions) {
        AnnotationsReportOptionsDialog(
            state = state,
            onEvent = onEvent,
        )
    }

    // Needs both the flag and a pending format. If the handler sets the flag before the format,
    // nothing appears until both are present.
    if (state.showReportGroupByCategoryConfirm && state.pendingReportFormat != null) {
        // Copying into a local val gives the click lambdas below a non-null format to capture,
        // instead of reading the state property again later.
        val format = state.pendingReportFormat
        val sortingLabel = stringResource(sortingLabelResource(state.sorting))
        val reportTitle = stringResource(Res.string.annotations_report_title)
        val allCategoriesHeader = stringResource(Res.string.annotations_category_all)
        val reportChooserTitle = stringResource(Res.string.annotations_report)
        // The share body is built with the all-categories header, because the options dialog in
        // this file sends RequestReportFormat only when the "all" category is selected.
        val reportShareBody = stringResource(Res.string.annotations_report_share_body, allCategoriesHeader)
        AppAlertDialog(
            onDismissRequest = { onEvent(AnnotationsUiEvent.DismissReportGroupByCategoryConfirm) },
            text = {},
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This button produces a single ungrouped report over every annotation. It
                    // passes allCategoriesHeader so the report can label that one combined
                    // section.
                    SecondaryActionButton(
                        onClick = {
                            onEvent(
                                AnnotationsUiEvent.ConfirmReport(
                                    format = format,
                                    groupByCategory = false,
                                    title = reportTitle,
                                    sortingLabel = sortingLabel,
                                    allCategoryHeader = allCategoriesHeader,
                                    shareBody = reportShareBody,
                                    chooserTitle = reportChooserTitle,
                                ),
                            )
                        },
                        content = {
                            Text(stringResource(Res.string.annotations_report_all_only))
                        },
                    )
                    // Cancel sends the same dismiss event as tapping outside the dialog, so no
                    // report is produced.
                    SecondaryActionButton(
                        onClick = { onEvent(AnnotationsUiEvent.DismissReportGroupByCategoryConfirm) },
                        content = {
                            Text(stringResource(Res.string.dialog_cancel))
                        },
                    )
                }
            },
            confirmButton = {
                PrimaryActionButton(
                    onClick = {
                        onEvent(
                            AnnotationsUiEvent.ConfirmReport(
                                format = format,
                                groupByCategory = true,
                                title = reportTitle,
                                sortingLabel = sortingLabel,
                                allCategoryHeader = null,
                                shareBody = reportShareBody,
                                chooserTitle = reportChooserTitle,
                            ),
                        )
                    },
                    content = {
                        Text(stringResource(Res.string.annotations_report_group_by_category))
                    },
                )
            },
        )
    }

    // The flag controls visibility, and the dialog's own text field state lasts only while it is
    // composed.
    if (state.showExportToCollection) {
        AnnotationsExportToCollectionDialog(
            state = state,
            onEvent = onEvent,
        )
    }

    // The pending value is used directly as the name in the overwrite question. Confirm and both
    // cancel routes send separate events, and the handler clears the value to close the dialog.
    state.exportOverwritePendingId?.let { name ->
        AppAlertDialog(
            onDismissRequest = { onEvent(AnnotationsUiEvent.DismissExportOverwrite) },
            text = {
                Text(
                    text = stringResource(Res.string.annotations_export_overwrite_confirm, name),
                )
            },
            confirmButton = {
                DestructiveActionButton(
                    onClick = { onEvent(AnnotationsUiEvent.ConfirmExportOverwrite) },
                    content = {
                        Text(stringResource(Res.string.annotations_overwrite))
                    },
                )
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = { onEvent(AnnotationsUiEvent.DismissExportOverwrite) },
                    content = {
                        Text(stringResource(Res.string.dialog_cancel))
                    },
                )
            },
        )
    }
}

/**
 * Lets the user choose which parts to include (verses, comments, timestamps) and pick a plain-text
 * or HTML report. What happens next depends on whether the "all" category is selected.
 */
@Composable
private fun AnnotationsReportOptionsDialog(
    state: AnnotationsState,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    val sortingLabel = stringResource(sortingLabelResource(state.sorting))
    val reportTitle = stringResource(Res.string.annotations_report_title)
    val allCategoriesHeader = stringResource(Res.string.annotations_category_all)
    val reportChooserTitle = stringResource(Res.string.annotations_report)
    // Recomputed only when the selected id, the categories or the items change. It falls back to
    // the all-categories header for "all" and for an id with no matching category. For example, a
    // selected id "c2" with only "c1" in the list still shows the header.
    val selectedCategoryName = remember(
        state.selectedCategoryId,
        state.categories,
        state.items,
    ) {
        if (state.selectedCategoryId == "all") {
            allCategoriesHeader
        } else {
            state.categories.firstOrNull { it.id == state.selectedCategoryId }?.name
                ?: allCategoriesHeader
        }
    }
    // This share body names the selected category and is used only by the single-category branches
    // below. The "all" path builds its own share body in the grouping dialog.
    val categoryReportShareBody = stringResource(
        Res.string.annotations_report_share_body,
        selectedCategoryName,
    )
    AppAlertDialog(
        onDismissRequest = { onEvent(AnnotationsUiEvent.DismissReportOptions) },
        title = {},
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each checkbox reads its value from state and only sends a change event. The box
                // visibly toggles only after the handler writes the new value back into
                // AnnotationsState.
                SettingsCheckboxRow(
                    checked = state.reportIncludeVerses,
                    onCheckedChange = { value ->
                        onEvent(AnnotationsUiEvent.ReportIncludeVersesChanged(value))
                    },
                    label = stringResource(Res.string.annotations_report_include_verses),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
                SettingsCheckboxRow(
                    checked = state.reportIncludeComments,
                    onCheckedChange = { value ->
                        onEvent(AnnotationsUiEvent.ReportIncludeCommentsChanged(value))
                    },
                    label = stringResource(Res.string.annotations_report_include_comments),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
                SettingsCheckboxRow(
                    checked = state.reportIncludeTimestamps,
                    onCheckedChange = { value ->
                        onEvent(AnnotationsUiEvent.ReportIncludeTimestampsChanged(value))
                    },
                    label = stringResource(Res.string.annotations_report_include_timestamps),
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryActionButton(
                    onClick = { onEvent(AnnotationsUiEvent.DismissReportOptions) },
                    content = {
                        Text(stringResource(Res.string.dialog_cancel))
                    },
                )
                // For "all", only the format is recorded, which leads to the grouping confirmation
                // dialog. For a single category, grouping is meaningless, so the report is
                // confirmed at once, ungrouped and without an all-categories header.
                SecondaryActionButton(
                    onClick = {
                        if (state.selectedCategoryId == "all") {
                            // Sends no strings here; the grouping dialog resolves them again when
                            // it composes.
                            onEvent(
                                AnnotationsUiEvent.RequestReportFormat(
                                    AnnotationsReportFormat.PLAIN_TEXT,
                                ),
                            )
                        } else {
                            // Uses categoryReportShareBody, so the shared text names the chosen
                            // category instead of the all-categories header.
                            onEvent(
                                AnnotationsUiEvent.ConfirmReport(
                                    format = AnnotationsReportFormat.PLAIN_TEXT,
                                    groupByCategory = false,
                                    title = reportTitle,
                                    sortingLabel = sortingLabel,
                                    allCategoryHeader = null,
                                    shareBody = categoryReportShareBody,
                                    chooserTitle = reportChooserTitle,
                                ),
                            )
                        }
                    },
                    content = {
                        Text(stringResource(Res.string.annotations_report_plain_text_label))
                    },
                )
            }
        },
        confirmButton = {
            PrimaryActionButton(
                onClick = {
                    if (state.selectedCategoryId == "all") {
                        // The HTML path mirrors the plain-text button: for "all", the choice is
                        // deferred to the grouping dialog.
                        onEvent(
                            AnnotationsUiEvent.RequestReportFormat(
                                AnnotationsReportFormat.HTML,
                            ),
                        )
                    } else {
                        // Same single-category report as the plain-text branch, differing only in
                        // format.
                        onEvent(
                            AnnotationsUiEvent.ConfirmReport(
                                format = AnnotationsReportFormat.HTML,
                                groupByCategory = false,
                                title = reportTitle,
                                sortingLabel = sortingLabel,
                                allCategoryHeader = null,
                                shareBody = categoryReportShareBody,
                                chooserTitle = reportChooserTitle,
                            ),
                        )
                    }
                },
                content = {
                    Text(stringResource(Res.string.annotations_report_html_label))
                },
            )
        },
    )
}

/**
 * Asks for a collection name, starting from the draft in state, and sends a normalized id when the
 * user confirms.
 */
@Composable
private fun AnnotationsExportToCollectionDialog(
    state: AnnotationsState,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    // Typing edits only this local copy, and nothing is sent until confirm. Because remember is
    // keyed on the state draft, a change to that draft resets the field and drops the user's
    // unsent edits.
    var name by remember(state.exportToCollectionDraftName) {
        mutableStateOf(state.exportToCollectionDraftName)
    }
    // Unlike the report dialog, a selected id with no matching category gives an empty name here
    // rather than the all-categories header.
    val categoryName = if (state.selectedCategoryId != "all") {
        state.categories.firstOrNull { it.id == state.selectedCategoryId }?.name.orEmpty()
    } else {
        stringResource(Res.string.annotations_category_all)
    }
    // Recomputed on every keystroke. A null result disables the confirm button, so only a name
    // that passes normalization can be exported.
    val normalized = AnnotationCollectionsViewModel.normalizeCollectionId(name)

    AppAlertDialog(
        onDismissRequest = { onEvent(AnnotationsUiEvent.DismissExportToCollection) },
        title = {},
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(
                        Res.string.annotations_export_to_set_message,
                        categoryName,
                    ),
                    modifier = Modifier.padding(bottom = UiDimensions.spaceMd),
                    style = MaterialTheme.typography.bodyMedium,
                )
                InterfaceOutlinedTextField(
                    value = name,
                    onValueChange = { value -> name = value },
                    label = {
                        Text(stringResource(Res.string.annotation_collection_name))
                    },
                    singleLine = true,
                    autoFocus = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        dismissButton = {
            SecondaryActionButton(
                onClick = { onEvent(AnnotationsUiEvent.DismissExportToCollection) },
                content = {
                    Text(stringResource(Res.string.dialog_cancel))
                },
            )
        },
        confirmButton = {
            PrimaryActionButton(
                onClick = {
                    if (normalized != null) {
                        // Sends the normalized id, not the raw text, so the id the handler later
                        // checks for overwrite is the normalized one.
                        onEvent(AnnotationsUiEvent.ConfirmExportToCollection(normalized))
                    }
                },
                enabled = normalized != null,
                content = {
                    Text(stringResource(Res.string.annotations_export_to_set))
                },
            )
        },
    )
}

/**
 * Chooses the label that describes the current sort order in the report. Because the when is used
 * as an expression with no else branch, adding a new AnnotationsSorting entry will not compile
 * until it gets a label here.
 */
private fun sortingLabelResource(sorting: AnnotationsSorting): StringResource =
    when (sorting) {
        AnnotationsSorting.BIBLE_ORDER -> Res.string.annotations_sort_bible_order
        AnnotationsSorting.COMMENT -> Res.string.annotations_sort_comment
        AnnotationsSorting.MODIFIED_ASC -> Res.string.annotations_sort_modified_asc
        AnnotationsSorting.MODIFIED_DESC -> Res.string.annotations_sort_modified_desc
        AnnotationsSorting.CREATED_ASC -> Res.string.annotations_sort_created_asc
        AnnotationsSorting.CREATED_DESC -> Res.string.annotations_sort_created_desc
    }
