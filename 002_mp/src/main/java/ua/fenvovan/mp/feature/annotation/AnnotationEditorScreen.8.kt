// Versions of AnnotationEditorScreen kept out of the desktop build. The first is the body the hosts'
// overload had (comment preview, reference and detail fields, AppTextField); the second is an
// overload for another editor design (sections, XML export, properties, styles). Both call
// classes, members and resources that no file declares and whose behaviour the code shows
// nowhere. AnnotationEditorScreen.kt holds the hosts' overload built from the editor body that the
// file keeps (AnnotationEditorBody).
package ua.fenvovan.mp.feature.annotation

/*
// Body of AnnotationEditorScreen(hostSize, state, formatTimestamp, onEvent) after its local values:
    val onCommentTextChange = androidx.compose.runtime.remember(onEvent, draft) {
        { text: String -> onEvent(AnnotationsUiEvent.AnnotationCommentTextChanged(text)) }
    }
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = androidx.compose.runtime.remember(onEvent) { { onEvent(AnnotationsUiEvent.DismissEditor) } },
        maximizedDialogSidePadding = dialogContentPadding(),
        headerContent = {
            Text(
                text = title,
                modifier = Modifier.padding(end = dimensions.spacing.xlarge),
                style = MaterialTheme.typography.titleLarge,
            )
        },
    ) {
        Column {
            // When the comment is maximized, the reference and detail fields are left out
            // entirely. The comment field's weight then gives it the whole column height.
            if (!isMaximized) {
                if (landscapeLayout) {
                    // In landscape, the reference fields and the detail fields sit side by side in
                    // two equal-width columns. The comment field still spans the full width below
                    // them.
                    Row {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = dimensions.spacing.small),
                        ) {
                            AnnotationReferenceTextFields(draft, isNewAnnotation)
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = dimensions.spacing.small),
                        ) {
                            AnnotationDetailFields(
                                state = state,
                                draft = draft,
                                onEvent = onEvent,
                                neutralButtonColors = neutralButtonColors,
                                formatTimestamp = formatTimestamp,
                                categoryName = categoryName,
                            )
                        }
                    }
                } else {
                    AnnotationReferenceTextFields(draft, isNewAnnotation)
                    // Both this block and the comment field carry weight(1f), so they split the
                    // leftover height evenly. fill = false lets the details stay shorter than
                    // their half when their content is small.
                    AnnotationDetailFields(
                        state = state,
                        draft = draft,
                        onEvent = onEvent,
                        neutralButtonColors = neutralButtonColors,
                        formatTimestamp = formatTimestamp,
                        categoryName = categoryName,
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f, fill = false),
                    )
                }
            }
            // Key events go to the undo state, while text changes go out as events. The field
            // always shows draft.comment from state rather than keeping its own copy.
            AppTextField(
                value = draft.comment,
                onValueChange = onCommentTextChange,
                onKeyEvent = commentUndoState::onKeyEvent,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimensions.spacing.xlarge)
                    .weight(1f),
                label = { Text(stringResource(Res.string.annotations_comment_label)) },
                textStyle = MaterialTheme.typography.bodyMedium,
                maxLines = Int.MAX_VALUE,
                trailingIcon = {
                    IconButton(onClick = { onEvent(AnnotationsUiEvent.ToggleCommentPreview) }) {
                        Icon(
                            painter = painterResource(UiIcons.Preview),
                            contentDescription = stringResource(Res.string.annotations_preview_comment_label),
                            tint = palette.foreground,
                        )
                    }
                    IconButton(onClick = { onEvent(AnnotationsUiEvent.ToggleMaximizedComment) }) {
                        Icon(
                            painter = painterResource(UiIcons.Maximize),
                            contentDescription = stringResource(Res.string.annotations_maximize_comment_label),
                            tint = palette.foreground,
                        )
                    }
                },
            )
            val previewText = state.commentPreviewText
            // The preview needs both the toggle and a non-null text. If the toggle is on while the
            // text is still null, nothing is shown.
            if (state.showCommentPreview && previewText != null) {
                Text(
                    text = previewText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dimensions.spacing.xlarge),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(modifier = Modifier.size(dimensions.spacing.small))
        }
    }

@Composable
fun AnnotationEditorScreen(
    state: AnnotationsState,
    libraries: List<AnnotationCommentStorageSummary>,
    categories: List<AnnotationCategory>,
    onEvent: (AnnotationsUiEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once per composition. The toggle sends the inverse of this value, and the editor below
    // gets the same value, so the header button and the editor always agree.
    val maximize = state.maximizeCommentEntry
    val colors = LocalInterfaceStyleColors.current
    val draft = state.annotationDraft
    // The title depends only on annotationEditorIsNew. The editor below gets the inverse of the
    // same flag as editingExistingAnnotation.
    val title = stringResource(if (state.annotationEditorIsNew) Res.string.annotations_new_annotation_title else Res.string.annotations_edit_annotation_title)
    // Cancel and dismissing the dialog both send DismissEditor, so closing the dialog in either
    // way is handled the same.
    TaskDialogScaffold(
        visible = state.annotationEditorOpen,
        onDismiss = { onEvent(AnnotationsUiEvent.DismissEditor) },
        modifier = modifier,
        header = {
            TaskDialogConfirmCancelHeader(
                title,
                { onEvent(AnnotationsUiEvent.SaveAnnotation) },
                { onEvent(AnnotationsUiEvent.DismissEditor) },
                confirmEnabled = state.annotationEditorCanSave,
                confirmContentDescription = stringResource(Res.string.dialog_ok_cd),
                confirmButtonText = stringResource(Res.string.dialog_action_save),
                cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
            ) {
                // Sends the same event as onMaximizeCommentEntryChanged in the editor below.
                // Either control flips the shared state, and the icon and description then follow
                // it.
                SquareIconButton(
                    onClick = {
                        onEvent(AnnotationsUiEvent.MaximizeCommentEntryChanged(!maximize))
                    },
                    imageVector = if (maximize) FenvoVanIcons.collapseAll else FenvoVanIcons.expandAll,
                    contentDescription = stringResource(
                        if (maximize) Res.string.annotations_editor_collapse_all_cd
                        else Res.string.annotations_editor_expand_all_cd
                    ),
                    tint = colors.foreground,
                )
                // The Box anchors the dropdown to the overflow button, so the menu opens next to
                // it rather than at the header's origin.
                Box {
                    SquareIconButton(
                        onClick = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(true)) },
                        imageVector = FenvoVanIcons.moreVertical,
                        contentDescription = stringResource(Res.string.annotations_overflow_cd),
                        tint = colors.foreground,
                    )
                    // Visibility comes only from state.overflowMenuExpanded. Item clicks here send
                    // just their own event and never OverflowMenuExpandedChanged(false), so
                    // whether the menu closes after an item depends on how that event is handled.
                    InterfaceDropdownMenu(
                        expanded = state.overflowMenuExpanded,
                        onDismissRequest = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(false)) },
                    ) {
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_add_section)) },
                            onClick = { onEvent(AnnotationsUiEvent.AddSection) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_export_xml)) },
                            onClick = { onEvent(AnnotationsUiEvent.ExportXml) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_properties)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowProperties) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_find_text)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowFindTextDialog) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_find_reference)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowReferenceDialog) },
                        )
                        AnnotationsDropdownItem(
                            text = { Text(stringResource(Res.string.annotations_styles)) },
                            onClick = { onEvent(AnnotationsUiEvent.ShowStylesDialog) },
                        )
                    }
                }
            }
        },
    ) {
        // onCategorySelected and onImportIntoPubMarksChanged rebuild from the draft captured in
        // this composition. Only the named field changes, and every other field keeps its value
        // from that draft.
        AnnotationEditor(
            draft = draft,
            categories = categories,
            highlightStyles = state.highlightStyleDefaults,
            editingExistingAnnotation = !state.annotationEditorIsNew,
            canImportIntoPubMarks = true,
            modifier = Modifier.fillMaxWidth(),
            onDraftChanged = { onEvent(AnnotationsUiEvent.AnnotationDraftChanged(it)) },
            onCategorySelected = { categoryId ->
                onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(categoryId = categoryId)))
            },
            onColorPickerDialogChanged = { onEvent(AnnotationsUiEvent.AnnotationColorPickerDialogChanged(it)) },
            onImportIntoPubMarksChanged = {
                onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(importIntoPubMarks = it)))
            },
            onTextFromCommentCopySelected = {
                onEvent(AnnotationsUiEvent.AnnotationWorkflowRequested(AnnotationsAnnotationWorkflow.CopyComment))
            },
            maximizeCommentEntry = maximize,
            onMaximizeCommentEntryChanged = { onEvent(AnnotationsUiEvent.MaximizeCommentEntryChanged(it)) },
            categoryMarkAvailable = { markName -> AnnotationsUiFormatting.isAnnotationCategoryMarkAvailable(markName) },
            categoryMarkName = { AnnotationsUiFormatting.annotationCategoryMarkNameForResourceKey(it) },
            onCategoryDraftChanged = { category, sectionKey, name, markFile ->
                onEvent(
                    AnnotationsUiEvent.AnnotationCategoryDraftChanged(
                        category = category,
                        sectionKey = sectionKey,
                        displayName = name,
                        markFileName = markFile,
                    ),
                )
            },
        )
    }
}

/**
 * Gives every overflow item the same colors, an 8 dp corner shape and a minimum height, so new
 * items need only text and a click handler.
 */
@Composable
private fun AnnotationsDropdownItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // The 48 dp minimum keeps each item at the usual touch-target height even when its text is
    // short.
    DropdownMenuItem(
        onClick = onClick,
        colors = interfaceMenuItemColors(),
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.heightIn(min = 48.dp),
        text = text,
    )
}
*/
