/*
 * Compose screen for creating or editing an annotation inside a task dialog, driven entirely by an
 * AnnotationsState snapshot and reporting every user action as an AnnotationsUiEvent through
 * onEvent. AnnotationEditorScreen builds the header (save, cancel, maximize toggle, overflow menu)
 * and hands the body to AnnotationEditorBody, which picks one of three arrangements: comment only
 * when maximized, two columns in landscape, or the measured portrait layout. Draft edits never
 * mutate state here; each goes out as AnnotationDraftChanged carrying a copy of the draft with one
 * field replaced. The only local state is the comment undo history, keyed by draft id, and the
 * section heights the portrait layout measures to split space between the comment and the verse
 * preview.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.layout.rememberLandscapeLayout
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_comment_preceding
import ua.fenvovan.mp.shared.generated.resources.annotations_comment_label
import ua.fenvovan.mp.shared.generated.resources.annotations_discard_changes_question
import ua.fenvovan.mp.shared.generated.resources.annotations_edit_annotation_title
import ua.fenvovan.mp.shared.generated.resources.annotations_maximize_comment_label
import ua.fenvovan.mp.shared.generated.resources.annotations_new_annotation_title
import ua.fenvovan.mp.shared.generated.resources.annotations_preview_comment_label
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_from
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_to
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfaceMenuItemColors
import ua.fenvovan.mp.shared.generated.resources.annotations_add_section
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_collapse_all_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_expand_all_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_export_xml
import ua.fenvovan.mp.shared.generated.resources.annotations_find_reference
import ua.fenvovan.mp.shared.generated.resources.annotations_find_text
import ua.fenvovan.mp.shared.generated.resources.annotations_overflow_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_properties
import ua.fenvovan.mp.shared.generated.resources.annotations_styles
import ua.fenvovan.mp.shared.generated.resources.dialog_action_save
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_ok_cd
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import ua.fenvovan.mp.shared.generated.resources.annotations_editor_category
import androidx.compose.runtime.MutableIntState
import ua.fenvovan.mp.shared.generated.resources.legacy_cancel
import ua.fenvovan.mp.shared.generated.resources.legacy_discard
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints

// Contents of the position selection row's text buttons: the from and to position labels,
// shown as an ellipsis while blank.

private val AnnotationPositionToLabelStartSpacing = 20.dp

/**
 * Entry point of the editor. The caller owns all state: the header's save and cancel, the maximize
 * toggle, the overflow menu and the discard dialog only emit events, and their visibility or
 * enabled state comes back through the next AnnotationsState.
 */
@Composable
fun AnnotationEditorScreen(
    hostSize: IntSize,
    state: AnnotationsState,
    formatTimestamp: (String) -> String,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    val palette = interfaceStyleColors()
    val draft = state.annotationDraft
    val isMaximized = state.maximizeCommentEntry
    // A draft without an id has never been saved, which picks the "new" title and later hides the
    // dates row.
    val isNewAnnotation = draft.id == null
    val title = stringResource(
        if (isNewAnnotation) Res.string.annotations_new_annotation_title else Res.string.annotations_edit_annotation_title,
    )
    // Resolves the draft's category id against the loaded categories; an unknown or missing id
    // gives an empty name, which makes the category dropdown show its placeholder label.
    val categoryName = state.categories.firstOrNull { it.id == draft.categoryId }?.name.orEmpty()
    val neutralButtonColors = ButtonDefaults.textButtonColors(contentColor = palette.foreground)
    // Landscape is decided from the host size, not the device orientation, and selects the
    // side-by-side body.
    val landscapeLayout = rememberLandscapeLayout(hostSize)
    // The undo history is reset whenever another annotation is opened in the editor.
    val commentUndoState = androidx.compose.runtime.remember(draft.id) { TextFieldUndoState(draft.comment) }
    // The key includes draft, so this lambda is rebuilt whenever any draft field changes,
    // including on every comment edit. Keying on onEvent alone would hand the field a stable
    // callback.
    // Each comment edit goes out as a copy of the draft with only the comment replaced.
    val onCommentTextChange = androidx.compose.runtime.remember(onEvent, draft) {
        { text: String -> onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(comment = text))) }
    }
    // Dismissing the dialog and pressing cancel send the same DismissEditor event, so the state
    // holder decides whether to close at once or raise the discard confirmation; save is enabled
    // only while state.annotationEditorCanSave is true.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.DismissEditor) } },
        header = {
            TaskDialogConfirmCancelHeader(
                title = title,
                onConfirm = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.SaveAnnotation) } },
                onCancel = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.DismissEditor) } },
                confirmEnabled = state.annotationEditorCanSave,
            ) {
                // The toggle sends the inverse of the current maximize flag.
                SquareIconButton(
                    onClick = { onEvent(AnnotationsUiEvent.MaximizeCommentEntryChanged(!isMaximized)) },
                    imageVector = if (isMaximized) FenvoVanIcons.collapseAll else FenvoVanIcons.expandAll,
                    contentDescription = stringResource(
                        if (isMaximized) Res.string.annotations_editor_collapse_all_cd
                        else Res.string.annotations_editor_expand_all_cd
                    ),
                    tint = palette.foreground,
                )
                // The Box anchors the category menu to the overflow button.
                Box {
                    // Opening the overflow only sends OverflowMenuExpandedChanged(true); the menu
                    // appears once state.overflowMenuExpanded comes back true.
                    SquareIconButton(
                        onClick = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(true)) },
                        imageVector = FenvoVanIcons.moreVertical,
                        contentDescription = stringResource(Res.string.annotations_overflow_cd),
                        tint = palette.foreground,
                    )
                    // Expansion is read from state, and a dismiss request (tap outside or back)
                    // sends false, so the menu stays open until the state holder clears the flag.
                    InterfaceDropdownMenu(
                        expanded = state.overflowMenuExpanded,
                        onDismissRequest = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(false)) },
                    ) {
                        categoryMenuItems(onEvent, draft, state, palette)
                    }
                }
            }
        },
    ) {
        // The scaffold's content receiver is passed on along with the layout choice, the colours
        // and the callbacks built above.
        AnnotationEditorBody(
            maximize = isMaximized,
            draft = draft,
            state = state,
            onEvent = onEvent,
            commentUndoState = commentUndoState,
            onCommentChange = onCommentTextChange,
            useSideBySideLayout = landscapeLayout,
            isNew = isNewAnnotation,
            textButtonColors = neutralButtonColors,
            formatTimestamp = formatTimestamp,
            categoryName = categoryName,
            taskDialogScaffold = this,
        )
    }
    // The confirmation is composed after the scaffold and only while the state flag is set; both
    // of its buttons report events, so the flag must be cleared by the state holder for it to go
    // away.
    if (state.showDiscardAnnotationChangesConfirm) {
        AnnotationEditorDiscardChangesDialog(
            onDiscard = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.ConfirmDiscardAnnotationChanges) } },
            onCancel = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.CancelDiscardAnnotationChanges) } },
        )
    }
}

/**
 * Confirmation asked before unsaved annotation changes are dropped. A dismiss request outside the
 * buttons is routed to onCancel, so closing the dialog any other way keeps the edits.
 */
@Composable
private fun AnnotationEditorDiscardChangesDialog(
    onDiscard: () -> Unit,
    onCancel: () -> Unit,
) {
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            DiscardChangesButton(onDiscard)
        },
        dismissButton = {
            CancelChangesButton(onCancel)
        },
        text = {
            Text(stringResource(Res.string.annotations_discard_changes_question))
        },
    )
}

/**
 * Row of "from" and "to" labels, each followed by a text button showing the current position and
 * opening its picker. The minimum widths (96 dp and 72 dp) keep the buttons tappable when the
 * position label is empty or short, and the extra start spacing separates the "to" pair from the
 * "from" button.
 */
@Composable
private fun AnnotationPositionSelectionRow(
    fromLabel: String,
    toLabel: String,
    fromEnabled: Boolean,
    toEnabled: Boolean,
    textButtonColors: ButtonColors,
    onOpenFromPicker: () -> Unit,
    onOpenToPicker: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.annotations_editor_from),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
            onClick = onOpenFromPicker,
            modifier = Modifier.widthIn(min = 96.dp),
            enabled = fromEnabled,
            colors = textButtonColors,
            contentPadding = PaddingValues(UiDimensions.spaceSm, UiDimensions.spaceSm),
        ) {
            fromButtonLabel(fromLabel, colors)
        }
        Text(
            stringResource(Res.string.annotations_editor_to),
            modifier = Modifier.padding(start = AnnotationPositionToLabelStartSpacing),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
            onClick = onOpenToPicker,
            modifier = Modifier.widthIn(min = 72.dp),
            enabled = toEnabled,
            colors = textButtonColors,
            contentPadding = PaddingValues(UiDimensions.spaceSm, UiDimensions.spaceSm),
        ) {
            toButtonLabel(toLabel, colors)
        }
    }
}

/**
 * Label inside the "from" button. The weight lets the text take the button's remaining width so a
 * long position is cut to one line with an ellipsis; a blank label shows just "…".
 */
@Composable
private fun RowScope.fromButtonLabel(
    fromLabel: String,
    colors: InterfaceStyleColors,
) {
    Text(
        fromLabel.ifBlank { "…" },
        modifier = Modifier.weight(1f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = colors.foreground,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Label inside the "to" button, right-aligned within the weighted box so short values sit at the
 * button's end; long values are cut to one line, and a blank label shows "…".
 */
@Composable
private fun RowScope.toButtonLabel(
    toLabel: String,
    colors: InterfaceStyleColors,
) {
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
        Text(
            toLabel.ifBlank { "…" },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Verse text shown under the position row, scrollable when taller than the space it is given.
 * While loading it shows only a centred spinner; when not loading and the text is blank it draws
 * nothing, leaving an empty box.
 */
@Composable
private fun AnnotationVersePreview(
    loading: Boolean,
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    Box(
        modifier = modifier.verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else if (text.isNotBlank()) {
            Text(
                text = text,
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Chooses between the three body arrangements. In every case the comment field is weighted so it
 * takes whatever height the other rows leave, and all three share the same undo state and comment
 * callback, so switching layouts keeps the undo history.
 */
@Composable
private fun AnnotationEditorBody(
    maximize: Boolean,
    draft: AnnotationsAnnotationDraft,
    state: AnnotationsState,
    onEvent: (AnnotationsUiEvent) -> Unit,
    commentUndoState: TextFieldUndoState,
    onCommentChange: (String) -> Unit,
    useSideBySideLayout: Boolean,
    isNew: Boolean,
    textButtonColors: ButtonColors,
    formatTimestamp: (String) -> String,
    categoryName: String,
    taskDialogScaffold: ColumnScope
) {
            // All weights below are taken from this column, which fills the scaffold's content
            // area.
            Column(modifier = Modifier.fillMaxSize()) {

                // --- Category dropdown (hidden in maximized comment mode) ---
                if (!maximize) {
                    // The label is passed only when no category name resolved (takeIf yields null
                    // otherwise), so the placeholder appears just for an unset or unknown
                    // category. Usage counts are fetched only when the dropdown asks for them
                    // through RequestCategoryUsageCounts.
                    AnnotationsCategoryDropdown(
                        selectedCategoryId = draft.categoryId,
                        categories = state.categories,
                        annotationCountByCategoryId = state.annotationCountByCategoryId,
                        onCategorySelected = { categoryId ->
                            onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(categoryId = categoryId)))
                        },
                        label = stringResource(Res.string.annotations_editor_category).takeIf { categoryName.isBlank() },
                        onNeedUsageCounts = {
                            onEvent(AnnotationsUiEvent.RequestCategoryUsageCounts)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = UiDimensions.spaceMd),
                    )
                }

                // --- Layout: comment maximize / side-by-side / portrait ---
                if (maximize) {
                    // Only the comment field fills the dialog
                    AnnotationEditorCommentField(
                        comment = draft.comment,
                        undoState = commentUndoState,
                        onCommentChange = onCommentChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    )
                } else if (useSideBySideLayout) {
                    // Two columns of equal weight split the width in half: comment and placement
                    // checkbox on the left, positions, verse preview and dates on the right.
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        ) {
                            // Weighted so the comment grows to fill the column's height above the
                            // checkbox row.
                            AnnotationEditorCommentField(
                                comment = draft.comment,
                                undoState = commentUndoState,
                                onCommentChange = onCommentChange,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                            )
                            AnnotationCommentPrecedingRow(
                                checked = draft.commentIsPreceding,
                                onCheckedChange = { preceding ->
                                    onEvent(AnnotationsUiEvent.AnnotationDraftChanged(
                                        draft.copy(commentIsPreceding = preceding)
                                    ))
                                },
                            )
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(start = UiDimensions.spaceMd),
                        ) {
                            // The "to" picker stays disabled until a book is chosen (bookNumber
                            // greater than 0); the "from" picker is always enabled.
                            AnnotationPositionSelectionRow(
                                fromLabel = state.fromLabel,
                                toLabel = state.toLabel,
                                fromEnabled = true,
                                toEnabled = draft.bookNumber > 0,
                                textButtonColors = textButtonColors,
                                onOpenFromPicker = { onEvent(AnnotationsUiEvent.OpenFromPositionPicker) },
                                onOpenToPicker = { onEvent(AnnotationsUiEvent.OpenToPositionPicker) },
                            )
                            // The preview takes all height left in the right column below the
                            // position row and above the dates.
                            AnnotationVersePreview(
                                loading = state.versePreviewLoading,
                                text = state.versePreviewText,
                                modifier = Modifier.fillMaxWidth().weight(1f),
                            )
                            // Dates appear only for an already saved annotation that has at least
                            // one non-blank timestamp; null and blank count the same.
                            if (!isNew && (!draft.createdAt.isNullOrBlank() || !draft.modifiedAt.isNullOrBlank())) {
                                AnnotationEditorDatesRow(
                                    createdAt = draft.createdAt,
                                    modifiedAt = draft.modifiedAt,
                                    formatTimestamp = formatTimestamp,
                                )
                            }
                        }
                    }
                } else {
                    // Portrait mode
                    AnnotationEditorPortraitLayout(
                        scope = this@Column,
                        draft = draft,
                        state = state,
                        isNew = isNew,
                        textButtonColors = textButtonColors,
                        formatTimestamp = formatTimestamp,
                        commentUndoState = commentUndoState,
                        onCommentChange = onCommentChange,
                        onEvent = onEvent,
                    )
                }
            }
}

/**
 * Buttons of the discard-changes dialog and the callbacks that report the measured
 * heights of the portrait layout sections and the draft checkbox changes.
 */
@Composable
private fun DiscardChangesButton(onDiscard: () -> Unit): Unit =
        DestructiveActionButton(onDiscard) { Text(stringResource(Res.string.legacy_discard)) }

/**
 * Secondary button labelled cancel, used by the discard dialog's dismiss slot.
 */
@Composable
private fun CancelChangesButton(onCancel: () -> Unit): Unit =
        SecondaryActionButton(onCancel) { Text(stringResource(Res.string.legacy_cancel)) }

/**
 * onSizeChanged handler for the portrait container; stores its pixel height so the content can
 * compute the space left for comment and preview.
 */
private fun containerSizeChanged(
        containerHeightPx: MutableIntState,
        size: IntSize
) {
    setContainerHeightPx(containerHeightPx, size.height)
}

/**
 * Sends a copy of the draft with only the preceding flag replaced, the same event shape the
 * checkbox rows use.
 */
private fun draftCheckedChanged(
        onEvent: (AnnotationsUiEvent) -> Unit,
        draft: AnnotationsAnnotationDraft,
        checked: Boolean
) {
    onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(commentIsPreceding = checked)))
}

/**
 * Stores the measured pixel height of the placement checkbox row.
 */
private fun checkboxSizeChanged(
        checkboxHeightPx: MutableIntState,
        size: IntSize
) {
    setCheckboxHeightPx(checkboxHeightPx, size.height)
}

/**
 * Stores the measured pixel height of the from/to position row.
 */
private fun fromToSizeChanged(
        fromToHeightPx: MutableIntState,
        size: IntSize
) {
    setFromToHeightPx(fromToHeightPx, size.height)
}

/**
 * Stores the measured pixel height of the dates row.
 */
private fun datesSizeChanged(
        datesHeightPx: MutableIntState,
        size: IntSize
) {
    setDatesHeightPx(datesHeightPx, size.height)
}

/**
 * Portrait body: comment, placement checkbox, position row, verse preview and optional dates
 * stacked in one column. The fixed rows report their heights through onSizeChanged into the shared
 * MutableIntStates; writing those states recomposes this function, so the split between comment
 * and preview is recalculated once real sizes arrive. Before the first measurement every height is
 * 0.
 */
@Composable
private fun BoxWithConstraintsScope.AnnotationEditorPortraitContent(
    state: AnnotationsState,
    verseTextStyle: TextStyle,
    textMeasurer: TextMeasurer,
    containerHeightPx: MutableIntState,
    checkboxHeightPx: MutableIntState,
    fromToHeightPx: MutableIntState,
    datesHeightPx: MutableIntState,
    draft: AnnotationsAnnotationDraft,
    commentUndoState: TextFieldUndoState,
    onCommentChange: (String) -> Unit,
    onEvent: (AnnotationsUiEvent) -> Unit,
    textButtonColors: ButtonColors,
    showDates: Boolean,
    formatTimestamp: (String) -> String,
) {
    // Measures the verse text at the box's maximum width with the preview's text style, so its
    // laid-out height can be compared with the free space. Remembered per text, width and style;
    // blank text counts as height 0 and skips measuring.
    val verseTextHeightPx = remember(state.versePreviewText, constraints.maxWidth, verseTextStyle) {
        if (state.versePreviewText.isBlank()) {
            0
        } else {
            textMeasurer.measure(
                text = state.versePreviewText,
                style = verseTextStyle,
                constraints = Constraints(maxWidth = constraints.maxWidth),
            ).size.height
        }
    }
    // Height left for the comment and the verse preview once the fixed rows are laid out.
    val availableBottomHeightPx =
        (containerHeightPx.intValue - checkboxHeightPx.intValue - fromToHeightPx.intValue - datesHeightPx.intValue)
            .coerceAtLeast(0)
    // The preview gets half of the free space only once the container has been measured and the
    // verse would need more than half of it. Example: container 1000 px, checkbox 60, position row
    // 50, dates 40 leaves 850 px; a 300 px verse stays at its own height (not above 425) and the
    // comment takes the rest, while a 600 px verse exceeds 425, so preview and comment both get
    // weight 1 and share the 850 px equally.
    val shouldHalveVerseAndCommentHeights = containerHeightPx.intValue > 0 && verseTextHeightPx > availableBottomHeightPx / 2
    // Fixed rows keep their natural height; only the comment and, when halving, the preview are
    // weighted.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weighted so it takes everything the other rows leave, or half of it when the preview is
        // weighted too.
        AnnotationEditorCommentField(
            comment = draft.comment,
            undoState = commentUndoState,
            onCommentChange = onCommentChange,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
        // The callback is remembered per onEvent and draft, so it always copies the current draft;
        // its measured height is fed into the space calculation.
        AnnotationCommentPrecedingRow(
            checked = draft.commentIsPreceding,
            onCheckedChange = remember(onEvent, draft) {
                { checked: Boolean ->
                    onEvent(
                        AnnotationsUiEvent.AnnotationDraftChanged(
                            draft.copy(commentIsPreceding = checked),
                        ),
                    )
                }
            },
            modifier = Modifier.onSizeChanged { checkboxHeightPx.intValue = it.height },
        )
        // Same enabling rule as the side-by-side layout: "to" needs a book number above 0. Its
        // height is recorded for the space calculation.
        AnnotationPositionSelectionRow(
            fromLabel = state.fromLabel,
            toLabel = state.toLabel,
            fromEnabled = true,
            toEnabled = draft.bookNumber > 0,
            textButtonColors = textButtonColors,
            onOpenFromPicker = remember(onEvent) { { onEvent(AnnotationsUiEvent.OpenFromPositionPicker) } },
            onOpenToPicker = remember(onEvent) { { onEvent(AnnotationsUiEvent.OpenToPositionPicker) } },
            modifier = Modifier.onSizeChanged { fromToHeightPx.intValue = it.height },
        )
        // Weighted only when halving; otherwise it wraps its text height, which is at most half
        // the free space, and scrolls if needed.
        AnnotationVersePreview(
            loading = state.versePreviewLoading,
            text = state.versePreviewText,
            modifier = if (shouldHalveVerseAndCommentHeights) {
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            } else {
                Modifier.fillMaxWidth()
            },
        )
        // When shown, the dates row's height is recorded and subtracted from the space left for
        // the comment and preview.
        if (showDates) {
            AnnotationEditorDatesRow(
                createdAt = draft.createdAt,
                modifiedAt = draft.modifiedAt,
                formatTimestamp = formatTimestamp,
                modifier = Modifier.onSizeChanged { datesHeightPx.intValue = it.height },
            )
        }
    }
}

/**
 * Plain "from" label text for a row, with "…" when blank; unlike the button label it has no line
 * limit or ellipsis.
 */
@Composable
private fun RowScope.FromLabelContent(
    label: String,
    colors: InterfaceStyleColors
) {
    Text(
        text = label.ifBlank { "…" },
        color = colors.foreground
    )
}

/**
 * Plain "to" label text for a row, with "…" when blank and no line limit.
 */
@Composable
private fun RowScope.ToLabelContent(
    label: String,
    colors: InterfaceStyleColors
) {
    Text(
        text = label.ifBlank { "…" },
        color = colors.foreground
    )
}

/**
 * Writes the container height into its state, which recomposes every reader of intValue.
 */
private fun setContainerHeightPx(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Writes the checkbox row height into its state.
 */
private fun setCheckboxHeightPx(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Writes the position row height into its state.
 */
private fun setFromToHeightPx(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Writes the dates row height into its state.
 */
private fun setDatesHeightPx(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Portrait layout: a box that takes the height left in the dialog column and measures itself, so
// the portrait content can split that height between the comment and the verse preview.
@Composable
private fun AnnotationEditorPortraitLayout(
    scope: ColumnScope,
    draft: AnnotationsAnnotationDraft,
    state: AnnotationsState,
    isNew: Boolean,
    textButtonColors: ButtonColors,
    formatTimestamp: (String) -> String,
    commentUndoState: TextFieldUndoState,
    onCommentChange: (String) -> Unit,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    // Section heights survive recomposition and start at 0 until the first layout pass reports
    // real sizes.
    val containerHeightPx = remember { mutableIntStateOf(0) }
    val checkboxHeightPx = remember { mutableIntStateOf(0) }
    val fromToHeightPx = remember { mutableIntStateOf(0) }
    val datesHeightPx = remember { mutableIntStateOf(0) }
    // One remembered measurer is reused for every verse measurement.
    val textMeasurer = rememberTextMeasurer()
    val verseTextStyle = MaterialTheme.typography.bodyMedium
    // Weight is only available in the parent column's scope, so the box is built inside it.
    with(scope) {
        // BoxWithConstraints exposes the box's max width used to measure the verse, and
        // onSizeChanged records the height the weight gave it.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onSizeChanged { containerSizeChanged(containerHeightPx, it) },
        ) {
            AnnotationEditorPortraitContent(
                state = state,
                verseTextStyle = verseTextStyle,
                textMeasurer = textMeasurer,
                containerHeightPx = containerHeightPx,
                checkboxHeightPx = checkboxHeightPx,
                fromToHeightPx = fromToHeightPx,
                datesHeightPx = datesHeightPx,
                draft = draft,
                commentUndoState = commentUndoState,
                onCommentChange = onCommentChange,
                onEvent = onEvent,
                textButtonColors = textButtonColors,
                // As in the side-by-side layout: only an existing annotation with a timestamp.
                showDates = !isNew && (!draft.createdAt.isNullOrBlank() || !draft.modifiedAt.isNullOrBlank()),
                formatTimestamp = formatTimestamp,
            )
        }
    }
}

// Comment field of the editor. Edits go through the undo state; Ctrl+Z (Cmd+Z) undoes and
// Ctrl+Y (Cmd+Shift+Z) redoes.
@Composable
private fun AnnotationEditorCommentField(
    comment: String,
    undoState: TextFieldUndoState,
    onCommentChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Called on every composition with the comment from the draft, before the field reads the undo
    // state's value, so the field shows the owner's current text.
    undoState.syncFromOwner(comment)
    // The edit is reported upward only when the undo state's onValueChange returns true, so a
    // change it rejects or treats as no edit never reaches the draft.
    InterfaceOutlinedTextField(
        value = undoState.value,
        onValueChange = { next -> if (undoState.onValueChange(next)) onCommentChange(next.text) },
        modifier = modifier,
        label = { Text(stringResource(Res.string.annotations_comment_label)) },
    )
}

// Checkbox that puts the comment before the verse instead of after it.
@Composable
private fun AnnotationCommentPrecedingRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Thin wrapper that supplies the preceding-comment label to the shared settings checkbox row.
    SettingsCheckboxRow(
        checked = checked,
        label = stringResource(Res.string.annotations_comment_preceding),
        onCheckedChange = onCheckedChange,
        modifier = modifier,
    )
}
