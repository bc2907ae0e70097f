package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

@OptIn(ExperimentalFoundationApi::class)
private fun TextContextMenuBuilderScope.addDictionaryLookupMenuItems(
    dictionaryLabelState: State<String?>,
    resolveDictionaryActivation: State<((TextContextMenuSession) -> DictionaryLookupTarget?)?>,
    onWordActivatedState: State<((ScriptureWordTapTarget) -> Unit)?>,
) {
    // The separator sets the dictionary entry apart from the items above it.
    separator()
    // The label is read from the state when the menu is built, so it reflects the current value.
    addNoteDictionaryLookupItem(
        itemLabel = dictionaryLabelState.value,
    ) { session ->
        resolveDictionaryLookup(
            resolveDictionaryActivation = resolveDictionaryActivation,
            onWordActivatedState = onWordActivatedState,
            session = session,
        )
    }
}

/**
 * Only slot 0 is written; the one-element array works as a mutable holder that can be read after
 * layout.
 */
private fun captureHostCoordinates(hostCoordinates: Array<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    hostCoordinates[0] = coordinates
}

// Keeps focus inside the editor: directional and tab navigation are cancelled.
private fun configureEditorFocus(focusProperties: FocusProperties) {
    focusProperties.canFocus = true
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = FocusRequester.Cancel
    focusProperties.up = FocusRequester.Cancel
    focusProperties.down = FocusRequester.Cancel
    focusProperties.next = FocusRequester.Cancel
    focusProperties.previous = FocusRequester.Cancel
}

@Suppress("LongParameterList")
private fun onEditorValueChange(
    state: NoteEditorUiState,
    editorState: MutableState<NoteEditorState>,
    onEvent: (NoteEditorEvent) -> Unit,
    editHistory: MutableState<NoteEditHistory?>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    next: TextFieldValue,
) {
    val currentContent: NoteEditorState = editorState.value
    // An identical value is dropped, so nothing is published or recorded in history when the field
    // reports back the value it was given.
    if (next == currentContent.textFieldValue) return
    if (state.isReadOnly) {
        // Read-only notes accept selection changes only, never text edits.
        if (next.text != currentContent.plainText) return
        // The selection is stored locally only; nothing is published for a read-only note.
        editorState.value = currentContent.withTextFieldValue(next)
        return
    }
    // The new content is built on the current editor state, so formatting and other fields are
    // kept while the text and selection change.
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
        content = currentContent.withTextFieldValue(next),
    )
}

@Suppress("LongParameterList")
@Composable
private fun BoxScope.noteEditorUndoRedoEditArea(
    editorViewportModifier: Modifier,
    state: NoteEditorUiState,
    colors: InterfaceStyleColors,
    capitalizeSentences: Boolean,
    spellCheckingEnabled: Boolean,
    editorFieldModifier: Modifier,
    focusRequester: FocusRequester,
    editorState: MutableState<NoteEditorState>,
    textLayoutResult: MutableState<TextLayoutResult?>,
    viewportHeightPx: MutableIntState,
    displayWithReferences: TransformedText,
    editHistory: MutableState<NoteEditHistory?>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    onEvent: (NoteEditorEvent) -> Unit,
    bodyTextStyle: TextStyle,
    formattingTransformation: NoteEditorVisualTransformation,
) {
    Box(modifier = editorViewportModifier) {
        // The state is read inside the box, so a change to it recomposes only this part.
        val currentContent = editorState.value
        BasicTextField(
            value = currentContent.textFieldValue,
            readOnly = state.isReadOnly,
            onValueChange = remember(
                editorState,
                state,
                editHistory,
                textColorsHex,
                backgroundColorsHex,
                notesBaseFontSizeDp,
                onEvent,
            ) {
                { next: TextFieldValue ->
                    onEditorValueChange(
                        state = state,
                        editorState = editorState,
                        onEvent = onEvent,
                        editHistory = editHistory,
                        textColorsHex = textColorsHex,
                        backgroundColorsHex = backgroundColorsHex,
                        notesBaseFontSizeDp = notesBaseFontSizeDp,
                        next = next,
                    )
                }
            },
            modifier = editorFieldModifier.then(
                if (state.isReadOnly) {
                    // Read-only fields get no focus requester or key handler, so the navigation
                    // limits and key handling apply only while editing.
                    Modifier
                } else {
                    Modifier
                        .focusRequester(focusRequester)
                        .focusProperties(
                            remember<FocusProperties.() -> Unit> {
                                {
                                    configureEditorFocus(this)
                                }
                            },
                        )
                        .onPreviewKeyEvent(
                            remember(
                                editorState,
                                textLayoutResult,
                                viewportHeightPx,
                                displayWithReferences,
                            ) {
                                previewKeyHandler(
                                    editorState,
                                    textLayoutResult,
                                    viewportHeightPx,
                                    displayWithReferences,
                                )
                            },
                        )
                }
            ),
            textStyle = bodyTextStyle,
            cursorBrush = SolidColor(colors.foreground),
            keyboardOptions = KeyboardOptions(
                capitalization = if (capitalizeSentences) {
                    KeyboardCapitalization.Sentences
                } else {
                    KeyboardCapitalization.None
                },
                autoCorrectEnabled = spellCheckingEnabled,
            ),
            visualTransformation = formattingTransformation,
            onTextLayout = remember(textLayoutResult) {
                { layoutResult: TextLayoutResult ->
                    textLayoutResult.value = layoutResult
                    Unit
                }
            },
        )
    }
}
