package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.common.ui.control.UndoRedoEditArea
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_date_created
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_date_modified
import ua.fenvovan.mp.shared.generated.resources.bible_remark_selection_menu_edit

// This file holds part of the bible remark balloon overlay: the content composable that lays out
// the remark editor or its read-only view, with undo, redo, timestamps and edit actions.
// Members used here that are declared elsewhere in this file:
//   private fun RemarkTimestampRow(label: String, value: String)
//   private fun editMenuBuilderAction(editMenuLabel: State<String>, latestOnEditRequested: State<() -> Unit>, scope: TextContextMenuBuilderScope)
//   private fun editingBody(undoState: TextFieldUndoState, focusRequester: FocusRequester, visualTransformation: RemarkReferenceVisualTransformation?, capitalizeSentences: Boolean, onDraftTextChanged: (String) -> Unit, remarkTextStyle: TextStyle, scope: BoxScope)
//   private fun readOnlyBody(recognizeBibleReferences: RecognizeBibleReferencesUseCase?, editorState: BibleRemarkEditorState, remarkTextStyle: TextStyle, moduleLanguage: String, moduleAbbreviation: String, recognizeModuleAbbreviationsInReferences: Boolean, onReferenceActivated: (RecognizedReference) -> Unit, fillMaxWidth: Boolean)
//   private fun RemarkBalloonEditActions(hadExistingRemark: Boolean, canSave: Boolean, onSaveRequested: () -> Unit, onCancelRequested: () -> Unit, onDeleteRequested: () -> Unit)
//   private fun rememberAwaitingSoftwareKeyboard(isEditing: Boolean): Boolean
//   private fun rememberRemarkBalloonTextStyle(contentScalePercentage: Int): TextStyle
//   private fun shouldShowRemarkTimestamps(editorState: BibleRemarkEditorState): Boolean
@Composable
private fun BibleRemarkBalloonContent(
    editorState: BibleRemarkEditorState,
    showTimestamps: Boolean,
    remarkEditingStartMode: BibleRemarkEditingStartMode,
    capitalizeSentences: Boolean,
    recognizeModuleAbbreviationsInReferences: Boolean,
    autoHyperlinkBibleReferencesAsYouType: Boolean,
    moduleLanguage: String,
    moduleAbbreviation: String,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    contentScalePercentage: Int,
    maxHeightPx: Int,
    fillMaxWidth: Boolean,
    onContentOverflowChanged: (Boolean) -> Unit,
    onDraftTextChanged: (String) -> Unit,
    onEditRequested: () -> Unit,
    onSaveRequested: () -> Unit,
    onCancelRequested: () -> Unit,
    onDeleteRequested: () -> Unit,
    onReferenceActivated: (RecognizedReference) -> Unit,
) {
    val density = LocalDensity.current
    val focusRequester = remember {
        FocusRequester()
    }
    val keyboardController = LocalSoftwareKeyboardController.current
    val remarkTextStyle = rememberRemarkBalloonTextStyle(contentScalePercentage)
    val bodyScrollState = rememberScrollState()
    val maxBodyHeight = with(density) { maxHeightPx.toDp() }
    val hyperlinkColor = interfaceStyleColors().hyperlink
    // The undo history is re-seeded only when the edited word or the editing mode changes;
    // later draft changes are synced into it.
    val undoState = remember(editorState.initialWordKey, editorState.isEditing) {
        TextFieldUndoState(editorState.draftText)
    }
    // Runs on every recomposition so that draft changes made by the owner, not just typing, are
    // folded into the undo history.
    undoState.syncFromOwner(editorState.draftText)
    val onUndo: () -> Unit = remember(undoState, onDraftTextChanged) {
        {
            // A null result from undo or redo leaves the draft untouched; onDraftTextChanged is
            // called only when a text comes back.
            undoState.undo()?.let(onDraftTextChanged)
        }
    }
    val onRedo: () -> Unit = remember(undoState, onDraftTextChanged) {
        {
            undoState.redo()?.let(onDraftTextChanged)
        }
    }
    // Keyed on the draft text, so every edit resets the list to empty. Ranges recognized for an
    // older draft are therefore never applied to newer text while the effect below recomputes
    // them.
    var editingReferences by remember(
        editorState.draftText,
        editorState.isEditing,
        moduleLanguage,
        moduleAbbreviation,
        recognizeModuleAbbreviationsInReferences,
        autoHyperlinkBibleReferencesAsYouType,
    ) { mutableStateOf(emptyList<RecognizedReference>()) }
    // Recognize Bible references in the draft so they can be highlighted as hyperlinks while typing.
    if (editorState.isEditing && autoHyperlinkBibleReferencesAsYouType && recognizeBibleReferences != null) {
        // Restarts on each draft change, which cancels any recognition still running for the
        // previous text.
        LaunchedEffect(
            editorState.draftText,
            moduleLanguage,
            moduleAbbreviation,
            recognizeModuleAbbreviationsInReferences,
        ) {
            // Blank drafts skip recognition and simply clear the highlighted references.
            val recognized = if (editorState.draftText.isBlank()) {
                emptyList()
            } else {
                // A blank module language falls back to "en" for reference recognition.
                recognizeBibleReferences(
                    editorState.draftText,
                    moduleLanguage.ifBlank { "en" },
                    recognizeModuleAbbreviationsInReferences,
                    moduleAbbreviation,
                )
            }
            editingReferences = recognized
        }
    }
    // The transformation is only built when there is something to highlight. Otherwise the edit
    // field gets null instead of a no-op transformation.
    val editingVisualTransformation = if (editorState.isEditing && autoHyperlinkBibleReferencesAsYouType &&
        editingReferences.isNotEmpty()
    ) {
        remember(editingReferences, hyperlinkColor) {
            RemarkReferenceVisualTransformation(editingReferences, hyperlinkColor)
        }
    } else {
        null
    }
    // Keeps the balloon reported as not ready while entering edit mode and waiting for the
    // software keyboard.
    BalloonContentReadiness.ReportPending(rememberAwaitingSoftwareKeyboard(editorState.isEditing))
    // Focus is requested before the keyboard is shown, so the keyboard opens for the remark field.
    // Leaving edit mode hides it.
    LaunchedEffect(editorState.isEditing) {
        if (editorState.isEditing) {
            focusRequester.requestFocus()
            keyboardController?.show()
        } else {
            keyboardController?.hide()
        }
    }
    val shouldShowTimestamps = showTimestamps && shouldShowRemarkTimestamps(editorState)
    // Overflow is only reported in read-only mode, where the body is capped at maxBodyHeight. A
    // positive scroll range means the text is taller than that cap.
    val hasOverflow = !editorState.isEditing && bodyScrollState.maxValue > 0
    // The effect restarts only when hasOverflow flips, yet it always calls the latest callback.
    val currentOnContentOverflowChanged by rememberUpdatedState(onContentOverflowChanged)
    LaunchedEffect(hasOverflow) {
        currentOnContentOverflowChanged(hasOverflow)
    }
    val editMenuLabel = rememberUpdatedState(stringResource(Res.string.bible_remark_selection_menu_edit))
    val latestOnEditRequested = rememberUpdatedState(onEditRequested)
    // Remembered without keys so the context menu builder stays the same instance. It still sees
    // the current label and edit callback through the State holders.
    val editMenuBuilder: TextContextMenuBuilderScope.() -> Unit = remember {
        {
            editMenuBuilderAction(editMenuLabel, latestOnEditRequested, this)
        }
    }
    Column(
        modifier = Modifier
            .then(
                if (editorState.isEditing) {
                    Modifier
                } else {
                    // Chooses the gesture that opens editing from the effective start mode.
                    // MENU_ONLY adds no gesture, so editing starts only from the selection menu.
                    // Keying pointerInput on the mode restarts the detector when the mode changes.
                    when (RemarkSelectionEditMenu.effectiveStartMode(remarkEditingStartMode)) {
                        BibleRemarkEditingStartMode.DOUBLE_TAP -> Modifier.pointerInput(remarkEditingStartMode) {
                            detectTapGestures(onDoubleTap = { onEditRequested() })
                        }
                        BibleRemarkEditingStartMode.LONG_TOUCH -> Modifier.pointerInput(remarkEditingStartMode) {
                            detectTapGestures(onLongPress = { onEditRequested() })
                        }
                        BibleRemarkEditingStartMode.MENU_ONLY -> Modifier
                    }
                },
            )
            .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
            .then(
                if (editorState.isEditing) {
                    // While editing, the column takes the full available height so the edit area,
                    // weighted at 1f, can fill the remaining space.
                    Modifier.fillMaxHeight()
                } else {
                    // maxHeightPx is converted to dp through the current density to cap the
                    // read-only body.
                    Modifier.heightIn(max = maxBodyHeight)
                },
            )
            .verticalScroll(bodyScrollState),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (editorState.isEditing) {
            val canUndo = undoState.history.canUndo
            val canRedo = undoState.history.canRedo
            UndoRedoEditArea(
                canUndo = canUndo,
                canRedo = canRedo,
                onUndo = remember(onUndo) { { onUndo() } },
                onRedo = remember(onRedo) { { onRedo() } },
                undoState.value,
                Modifier.fillMaxWidth().weight(1f, fill = true),
            ) {
                editingBody(
                    undoState = undoState,
                    focusRequester = focusRequester,
                    visualTransformation = editingVisualTransformation,
                    capitalizeSentences = capitalizeSentences,
                    onDraftTextChanged = onDraftTextChanged,
                    remarkTextStyle = remarkTextStyle,
                    scope = this@UndoRedoEditArea,
                )
            }
        } else {
            SelectionContainer(
                modifier = Modifier
                    .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
                    .then(if (RemarkSelectionEditMenu.isSupported()) Modifier.appendTextContextMenuComponents(editMenuBuilder) else Modifier),
            ) {
                readOnlyBody(
                    recognizeBibleReferences = recognizeBibleReferences,
                    editorState = editorState,
                    remarkTextStyle = remarkTextStyle,
                    moduleLanguage = moduleLanguage,
                    moduleAbbreviation = moduleAbbreviation,
                    recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
                    onReferenceActivated = onReferenceActivated,
                    fillMaxWidth = fillMaxWidth,
                )
            }
        }
        if (shouldShowTimestamps) {
            RemarkTimestampRow(
                label = stringResource(Res.string.bible_remark_editor_date_created),
                value = editorState.dateCreatedIso,
            )
            RemarkTimestampRow(
                label = stringResource(Res.string.bible_remark_editor_date_modified),
                value = editorState.dateModifiedIso,
            )
        }
        if (editorState.isEditing) {
            // Save is enabled only for a non-blank draft.
            RemarkBalloonEditActions(
                editorState.hadExistingRemark,
                editorState.draftText.isNotBlank(),
                onSaveRequested,
                onCancelRequested,
                onDeleteRequested,
            )
        }
    }
}
