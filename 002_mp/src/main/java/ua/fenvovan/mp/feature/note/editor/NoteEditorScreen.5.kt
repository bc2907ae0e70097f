package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TransformedText
import kotlinx.coroutines.CoroutineDispatcher
import ua.fenvovan.mp.common.ui.control.UndoRedoEditArea
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.note.NoteSpellCheckImeEffect
import ua.fenvovan.mp.feature.note.editor.toolbar.NoteFormattingToolbarBridge

/**
 * Runs body inside NoteSpellCheckImeEffect, passing spellCheckingEnabled straight through to it.
 */
@Composable
private fun NoteEditorSpellCheckContent(
    spellCheckingEnabled: Boolean,
    body: @Composable () -> Unit,
) {
    NoteSpellCheckImeEffect(spellCheckingEnabled) {
        body()
    }
}

/**
 * Wraps the note viewport in UndoRedoEditArea. Undo and redo go through noteEditorScreenUndo and
 * noteEditorScreenRedo, using the same editorState and editHistory that the viewport edits.
 */
@Composable
private fun NoteEditorUndoRedoArea(
    state: NoteEditorUiState,
    onEvent: (NoteEditorEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String?>,
    notesBaseFontSizeDp: Float,
    editorViewportModifier: Modifier,
    colors: InterfaceStyleColors,
    capitalizeSentences: Boolean,
    spellCheckingEnabled: Boolean,
    editorFieldModifier: Modifier,
    focusRequester: FocusRequester,
    textLayoutResult: MutableState<TextLayoutResult?>,
    viewportHeightPx: MutableIntState,
    displayWithReferences: TransformedText,
    bodyTextStyle: TextStyle,
    formattingTransformation: NoteEditorVisualTransformation,
) {
    // Reading editHistory.value during composition means each history change recomposes this area,
    // so the undo and redo buttons' enabled state stays current.
    val canUndo = editHistory.value.canUndo
    val canRedo = editHistory.value.canRedo
    // This lambda is rebuilt only when state, editorState or editHistory changes. If onEvent, the
    // colour lists or the font size change on their own, the lambda keeps the values it captured
    // earlier.
    val onUndo = remember(state, editorState, editHistory) {
        {
            noteEditorScreenUndo(
                state,
                editorState,
                editHistory,
                onEvent,
                textColorsHex,
                backgroundColorsHex,
                notesBaseFontSizeDp,
            )
        }
    }
    // Keyed the same way as onUndo, so undo and redo are always rebuilt together and share the
    // same captured arguments.
    val onRedo = remember(state, editorState, editHistory) {
        {
            noteEditorScreenRedo(
                state,
                editorState,
                editHistory,
                onEvent,
                textColorsHex,
                backgroundColorsHex,
                notesBaseFontSizeDp,
            )
        }
    }
    // In read-only mode only the buttons are hidden. The onUndo and onRedo callbacks are still
    // passed in.
    UndoRedoEditArea(
        canUndo = canUndo,
        canRedo = canRedo,
        onUndo = onUndo,
        onRedo = onRedo,
        textFieldValue = editorState.value.textFieldValue,
        modifier = Modifier.fillMaxSize(),
        showButtons = !state.isReadOnly,
    ) {
        // The viewport receives the same editorState and editHistory instances, so typed edits and
        // undo/redo steps operate on one shared history.
        NoteEditorViewportContent(
            editorViewportModifier = editorViewportModifier,
            state = state,
            colors = colors,
            capitalizeSentences = capitalizeSentences,
            spellCheckingEnabled = spellCheckingEnabled,
            editorFieldModifier = editorFieldModifier,
            focusRequester = focusRequester,
            editorState = editorState,
            textLayoutResult = textLayoutResult,
            viewportHeightPx = viewportHeightPx,
            displayWithReferences = displayWithReferences,
            editHistory = editHistory,
            textColorsHex = textColorsHex,
            backgroundColorsHex = backgroundColorsHex,
            notesBaseFontSizeDp = notesBaseFontSizeDp,
            onEvent = onEvent,
            bodyTextStyle = bodyTextStyle,
            formattingTransformation = formattingTransformation,
        )
    }
}

// Re-invokes NoteEditorScreen with the same arguments when its scope recomposes.
@Composable
private fun NoteEditorScreenRecomposed(
    state: NoteEditorUiState,
    onEvent: (NoteEditorEvent) -> Unit,
    parseDispatcher: CoroutineDispatcher,
    modifier: Modifier,
    isMaximized: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    pinchChangesContentScale: Boolean,
    onContentScalePreviewChanged: (Int?) -> Unit,
    onContentScaleCommitted: (Int) -> Unit,
    formattingControlArrangement: NoteFormattingControlButtonArrangement,
    availableFonts: List<String>,
    showSystemSelectionMenu: Boolean,
    spellCheckingEnabled: Boolean,
    capitalizeSentences: Boolean,
    onToggleSystemSelectionMenu: () -> Unit,
    onFormattingButtonsConfigure: () -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    formattingToolbarBridge: NoteFormattingToolbarBridge,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    onBibleReferenceActivated: (String) -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode,
    onWordActivated: (String) -> Unit,
    ttsHighlightPlainTextRange: IntRange?,
) {
    // Every parameter is forwarded by name with no change, so the two signatures must be kept in
    // step.
    NoteEditorScreen(
        state = state,
        onEvent = onEvent,
        parseDispatcher = parseDispatcher,
        modifier = modifier,
        isMaximized = isMaximized,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        pinchChangesContentScale = pinchChangesContentScale,
        onContentScalePreviewChanged = onContentScalePreviewChanged,
        onContentScaleCommitted = onContentScaleCommitted,
        formattingControlArrangement = formattingControlArrangement,
        availableFonts = availableFonts,
        showSystemSelectionMenu = showSystemSelectionMenu,
        spellCheckingEnabled = spellCheckingEnabled,
        capitalizeSentences = capitalizeSentences,
        onToggleSystemSelectionMenu = onToggleSystemSelectionMenu,
        onFormattingButtonsConfigure = onFormattingButtonsConfigure,
        controlPanelPlacement = controlPanelPlacement,
        formattingToolbarBridge = formattingToolbarBridge,
        recognizeBibleReferences = recognizeBibleReferences,
        onBibleReferenceActivated = onBibleReferenceActivated,
        wordActivationMode = wordActivationMode,
        onWordActivated = onWordActivated,
        ttsHighlightPlainTextRange = ttsHighlightPlainTextRange,
    )
}
