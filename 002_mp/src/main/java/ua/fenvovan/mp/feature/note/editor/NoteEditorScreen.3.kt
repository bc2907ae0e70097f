package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.note.editor.toolbar.NoteFormattingToolbarBridge

// Top-level helpers of the note editor screen: binding the formatting toolbar, handling
// Bible reference, link and word taps, and tracking the viewport height.
private fun handleBibleReferenceTap(
    reference: RecognizedReference,
    isMaximizedState: State<Boolean>,
    tappedReferenceWhileMaximized: MutableIntState,
    onBibleReferenceActivated: (RecognizedReference) -> Unit,
) {
    // The start index is recorded only while maximized, and the callback below runs either way, so
    // a tap is never swallowed by the bookkeeping.
    if (isMaximizedState.value) {
        // Only the reference's inclusive start character index is kept, not the reference itself.
        tappedReferenceWhileMaximized.intValue = reference.startCharacterIndexInclusive
    }
    onBibleReferenceActivated(reference)
}

/** Forwards a tapped reference to the most recent tap callback. */
private fun handleLatestBibleReferenceTap(
    reference: RecognizedReference,
    latestOnBibleReferenceTapped: State<(RecognizedReference) -> Unit>,
) {
    // The callback is read from the State at tap time, so a lambda captured earlier still calls
    // the latest callback.
    latestOnBibleReferenceTapped.value(reference)
}

/** Opens a tapped link with the most recent URI handler. */
private fun openLinkUri(
    url: String,
    latestUriHandler: State<UriHandler>,
) {
    // The handler is read at tap time, so a later handler replaces an earlier one without
    // rebinding.
    latestUriHandler.value.openUri(url)
}

/**
 * This and the apply, toggle and clear functions below read the editor state when the toolbar
 * action fires, apply one change, and hand the result to publishContent with the same history,
 * color lists and base font size.
 */
private fun applyFormatToggle(
    toggle: NoteFormatToggle,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    // The state is read here, at action time, so an action fired long after binding starts from
    // the current text and selection.
    val newState = currentEditorState(editorState)
        .toggleFormat(toggle)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

private fun applyAlignToggle(
    align: NoteAlignToggle,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = currentEditorState(editorState)
        .toggleAlign(align)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

private fun applyListToggle(
    kind: NoteListKind,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = currentEditorState(editorState)
        .toggleList(kind)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

private fun applyFontFamily(
    family: String?,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = currentEditorState(editorState)
        .applyFontFamily(family)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

private fun applyFontSizePx(
    sizePx: Int?,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = currentEditorState(editorState)
        .applyFontSizePx(sizePx)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

private fun applyFontColor(
    color: Int?,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = currentEditorState(editorState)
        .applyColor(color)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

private fun applyBackgroundColor(
    color: Int?,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = currentEditorState(editorState)
        .applyBackground(color)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

private fun clearFormattingOnSelection(
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = currentEditorState(editorState)
        .clearFormattingOnSelection()
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        newState = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

/** Pushes the current state of the editor and toolbar inputs directly onto the toolbar bridge. */
private fun bindFormattingToolbar(
    bridge: NoteFormattingToolbarBridge,
    showFormattingButtons: Boolean,
    formattingButtonsArrangement: NoteFormattingControlButtonArrangement?,
    enableNoteEditorBuiltInSelectionToolbar: Boolean,
    availableFontFamilies: List<String>,
    visualStyle: AppearanceStyle,
    nightMode: Boolean,
    notesBaseFontSizeDp: Float,
    formattingControlAnchorPosition: InterfaceDropdownAnchorPosition,
    toggleSystemSelectionMenu: () -> Unit,
    onConfigureFormattingButtons: (() -> Unit)?,
    editorState: MutableState<NoteEditorState>,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editHistory: MutableState<NoteEditHistory>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
) {
    // Every bridge field is overwritten on each bind, so the bridge always holds the most recently
    // bound inputs.
    bridge.visible = showFormattingButtons
    bridge.arrangement = formattingButtonsArrangement
    // activeFormats and activeParagraph are computed now, so they reflect the editor state only as
    // of this bind until the next bind overwrites them.
    bridge.activeFormats = currentEditorState(editorState).activeFormats()
    bridge.activeParagraph = currentEditorState(editorState).activeParagraphStyle()
    bridge.showSystemSelectionMenu = enableNoteEditorBuiltInSelectionToolbar
    bridge.availableFonts = availableFontFamilies
    bridge.underlineColors = visualStyle.bible.underlineColors
    bridge.annotationCategoryColors = visualStyle.bible.annotationCategoryColors
    bridge.useNightMode = nightMode
    bridge.notesBaseFontSizeDp = notesBaseFontSizeDp
    bridge.popupAnchorPosition = formattingControlAnchorPosition
    // Each lambda captures this call's state, onEvent, color lists and base size, and is replaced
    // on the next bind. editorState is held as MutableState and read only when the action fires.
    bridge.onToggleFormat = { toggle ->
        applyFormatToggle(toggle, state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    bridge.onToggleAlign = { align ->
        applyAlignToggle(align, state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    bridge.onToggleList = { kind ->
        applyListToggle(kind, state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    bridge.onApplyFontFamily = { family ->
        applyFontFamily(family, state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    bridge.onApplyFontSizePx = { sizePx ->
        applyFontSizePx(sizePx, state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    bridge.onApplyFontColor = { color ->
        applyFontColor(color, state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    bridge.onApplyBackgroundColor = { color ->
        applyBackgroundColor(color, state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    bridge.onClearFormatting = {
        clearFormattingOnSelection(state, onEvent, editorState, editHistory, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp)
    }
    // Passed through as is. The system selection menu toggle is not routed through publishContent.
    bridge.onToggleSystemSelectionMenu = toggleSystemSelectionMenu
    // May be null, which the bridge receives unchanged.
    bridge.onConfigure = onConfigureFormattingButtons
}

/** Clears the formatting-toolbar bridge when the editor is left. */
private fun DisposableEffectScope.formattingToolbarDisposableEffect(
    bridge: NoteFormattingToolbarBridge,
): DisposableEffectResult = onDispose { bridge.clear() }

/** Records the viewport height reported at layout time when it differs from the stored one. */
private fun viewportSizeChanged(viewportHeightPx: MutableIntState, newSize: IntSize) {
    // The height is written only when it differs, so repeated layout passes with the same size
    // don't rewrite the state.
    if (currentViewportHeightPx(viewportHeightPx) != newSize.height) {
        setViewportHeightPx(viewportHeightPx, newSize.height)
    }
}

/** Resolves the word under the current caret/selection, for the selection-toolbar dictionary action; null when no layout is measured yet or word activation is off. */
private fun currentWordActivation(
    wordActivationMode: ModuleHtmlWordActivationMode,
    textLayoutDisplay: TransformedText,
    hostCoordinates: Array<LayoutCoordinates?>,
    textLayoutResult: MutableState<TextLayoutResult?>,
    editorState: MutableState<NoteEditorState>,
): ModuleHtmlWordActivation? {
    val layout = currentTextLayout(textLayoutResult)
    // The layout is checked first, so a missing layout returns null regardless of the activation
    // mode.
    if (layout == null || wordActivationMode == ModuleHtmlWordActivationMode.OFF) return null
    // The selection and plain text are read when this runs, so the word matches the selection at
    // that moment. The offset mapping translates between plain and displayed text.
    return NoteReadOnlyWordActivation.selectionActivation(
        plainText = currentEditorState(editorState).plainText,
        displayedText = textLayoutDisplay.text,
        selection = currentEditorState(editorState).selection,
        layout = layout,
        offsetMapping = textLayoutDisplay.offsetMapping,
        textLayoutCoordinates = hostCoordinates[0],
    )
}

/** Activates the word resolved for the current selection, if any, and then closes the context menu. */
private fun TextContextMenuSession.resolveCurrentBoundsAndWord(
    resolveDictionaryActivation: State<() -> ModuleHtmlWordActivation?>,
    onWordActivatedState: State<(ModuleHtmlWordActivation) -> Unit>,
) {
    // Both State values are read at tap time. close() runs even when no word resolves, so the menu
    // closes whether or not a word was activated.
    resolveDictionaryActivation.value()?.let { wordActivation -> onWordActivatedState.value.invoke(wordActivation) }
    close()
}
