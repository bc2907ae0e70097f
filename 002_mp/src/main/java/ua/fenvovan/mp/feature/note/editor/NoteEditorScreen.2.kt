package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuComponent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.TextUnit
import kotlin.ranges.coerceIn
import ua.fenvovan.mp.common.text.TextEditHistory
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.note.html.NoteThemeSnapshot
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

// Top-level helpers of the note editor screen: text transforms for the editor
// (base font size and find highlights), reading and writing the screen's state holders,
// content publishing, undo and redo stepping, and small layout and menu helpers.

private fun TransformedText.withBaseFontSize(
    fontSize: TextUnit,
): TransformedText {
    val textLength = text.length
    // An unspecified size or empty text returns the same instance.
    if (fontSize == TextUnit.Unspecified || textLength == 0) return this

    // The base size span comes first, so spans already in the text are applied after it and keep
    // their own sizes. The characters are unchanged, so the offset mapping is reused as is.
    return TransformedText(
        text =
            AnnotatedString(
                text = text.text,
                spanStyles =
                    listOf(
                        AnnotatedString.Range(
                            item = SpanStyle(fontSize = fontSize),
                            start = 0,
                            end = textLength,
                        ),
                    ) + text.spanStyles,
                paragraphStyles = text.paragraphStyles,
            ),
        offsetMapping = offsetMapping,
    )
}

private fun AnnotatedString.withFindHighlight(
    originalRange: TextRange,
    offsetMapping: OffsetMapping,
    highlightColor: Color,
): AnnotatedString {
    // The find range is in original offsets and is mapped into the transformed text, then clamped.
    // The end is clamped to at least the start, so an empty or inverted result returns the text
    // unchanged.
    val transformedStart =
        offsetMapping.originalToTransformed(originalRange.min)
            .coerceIn(0, length)
    val transformedEnd =
        offsetMapping.originalToTransformed(originalRange.max)
            .coerceIn(transformedStart, length)
    if (transformedStart >= transformedEnd) return this

    return buildAnnotatedString {
        append(this@withFindHighlight)
        addStyle(
            style = SpanStyle(background = highlightColor),
            start = transformedStart,
            end = transformedEnd,
        )
    }
}

private fun readInitialEditorState(
    state: State<Pair<String, NoteEditorState>>,
): Pair<String, NoteEditorState> = state.value

internal fun readEditorState(state: MutableState<NoteEditorState>): NoteEditorState = state.value
internal fun writeEditorState(
    state: MutableState<NoteEditorState>,
    value: NoteEditorState,
) {
    state.value = value
}

private fun readEditHistory(
    state: MutableState<TextEditHistory<NoteEditorState>>,
): TextEditHistory<NoteEditorState> = state.value
private fun writeEditHistory(
    state: MutableState<TextEditHistory<NoteEditorState>>,
    history: TextEditHistory<NoteEditorState>,
) {
    state.value = history
}

private fun readRecognizedReferences(
    state: MutableState<List<RecognizedReference>>,
): List<RecognizedReference> = state.value
private fun writeRecognizedReferences(
    state: MutableState<List<RecognizedReference>>,
    value: List<RecognizedReference>,
) {
    state.value = value
}

internal fun readTextLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value
private fun writeTextLayoutResult(
    state: MutableState<TextLayoutResult?>,
    value: TextLayoutResult?,
) {
    state.value = value
}

internal fun readViewportHeightPx(state: MutableIntState): Int = state.intValue
private fun writeViewportHeightPx(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun readMaximizedScrollToRestore(state: MutableState<Int?>): Int? = state.value
private fun writeMaximizedScrollToRestore(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun readReferenceToReveal(state: MutableState<Int?>): Int? = state.value
private fun writeReferenceToReveal(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun readLastRevealedSelection(state: MutableState<TextRange>): TextRange = state.value
private fun writeLastRevealedSelection(
    state: MutableState<TextRange>,
    value: TextRange,
) {
    state.value = value
}

private fun serializeContent(
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    next: NoteEditorState,
): String {
    // A theme snapshot is attached only for HTML notes; plain text is serialized with a null
    // theme.
    val theme =
        if (next.isHtml) {
            NoteThemeSnapshot(
                textColorsHex,
                backgroundColorsHex,
                notesBaseFontSizeDp,
            )
        } else {
            null
        }
    return next.serializedContent(theme)
}

private fun publishContent(
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    next: NoteEditorState,
    recordHistory: Boolean = true,
) {
    // History is recorded before the editor state is replaced, because each branch reads the
    // current state as the snapshot to return to. Read-only notes record no history.
    if (recordHistory && !state.isReadOnly) {
        writeEditHistory(
            editHistory,
            when {
                // A text edit goes through recordTextChange with old and new text and a timestamp;
                // a formatting-only change records the current state as a plain snapshot; anything
                // else leaves history as it is.
                next.plainText != readEditorState(editorState).plainText ->
                    readEditHistory(editHistory).recordTextChange(
                        previousSnapshot = readEditorState(editorState),
                        oldText = readEditorState(editorState).plainText,
                        newText = next.plainText,
                        nowMillis = kotlin.time.Clock.System.now().toEpochMilliseconds(),
                    )

                next.hasDifferentFormattingThan(readEditorState(editorState)) ->
                    readEditHistory(editHistory).recordChange(readEditorState(editorState))

                else -> readEditHistory(editHistory)
            },
        )
    }
    writeEditorState(editorState, next)
    val serializedContent =
        serializeContent(
            textColorsHex = textColorsHex,
            backgroundColorsHex = backgroundColorsHex,
            notesBaseFontSizeDp = notesBaseFontSizeDp,
            next = next,
        )
    // The event fires only when the serialized text really changed, so re-publishing an identical
    // state sends nothing.
    if (!state.isReadOnly && serializedContent != state.content) {
        onEvent(NoteEditorUiEvent.ContentChanged(serializedContent))
    }
}

private fun applyHistoryStep(
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    editorState: MutableState<NoteEditorState>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    step: TextEditHistory.Step<NoteEditorState>,
) {
    // The history is stored first, and the step is then published with recordHistory = false, so
    // undoing or redoing never adds a history entry of its own.
    writeEditHistory(editHistory, step.history)
    // Composition is cleared so a restored snapshot never carries an old input-method composing
    // range.
    val snapshot = step.snapshot.copy(textFieldValue = step.snapshot.textFieldValue.copy(composition = null))
    // When the snapshot's format differs from the screen's, the content is sent with SetHtmlFormat
    // instead of a ContentChanged event.
    if (snapshot.isHtml == state.isHtml) {
        publishContent(
            state = state,
            onEvent = onEvent,
            editorState = editorState,
            editHistory = editHistory,
            textColorsHex = textColorsHex,
            backgroundColorsHex = backgroundColorsHex,
            notesBaseFontSizeDp = notesBaseFontSizeDp,
            next = snapshot,
            recordHistory = false,
        )
    } else {
        writeEditorState(editorState, snapshot)
        onEvent(
            NoteEditorUiEvent.SetHtmlFormat(
                isHtml = snapshot.isHtml,
                content =
                    serializeContent(
                        textColorsHex = textColorsHex,
                        backgroundColorsHex = backgroundColorsHex,
                        notesBaseFontSizeDp = notesBaseFontSizeDp,
                        next = snapshot,
                    ),
            ),
        )
    }
}

private fun canStepHistory(
    state: NoteEditorUiState,
    editorState: MutableState<NoteEditorState>,
): Boolean = !state.isReadOnly && readEditorState(editorState).isHtml == state.isHtml

private fun undo(
    state: NoteEditorUiState,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    onEvent: (NoteEditorUiEvent) -> Unit,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    if (!canStepHistory(state, editorState)) return
    // A null step means there is nothing left to undo.
    readEditHistory(editHistory).undo(readEditorState(editorState))?.let { step ->
        applyHistoryStep(state, onEvent, editHistory, editorState, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp, step)
    }
}

private fun redo(
    state: NoteEditorUiState,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    onEvent: (NoteEditorUiEvent) -> Unit,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    if (!canStepHistory(state, editorState)) return
    // A null step means there is nothing left to redo.
    readEditHistory(editHistory).redo(readEditorState(editorState))?.let { step ->
        applyHistoryStep(state, onEvent, editHistory, editorState, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp, step)
    }
}

// Stores the new layout unless its size, line count and text match the stored one.
internal fun rememberTextLayout(
    textLayoutResult: MutableState<TextLayoutResult?>,
    result: TextLayoutResult,
) {
    val previous = readTextLayoutResult(textLayoutResult)
    // Skipping an equal layout leaves the state value untouched, so readers are not notified of a
    // layout that shows the same text at the same size.
    if (
        previous == null ||
        previous.size != result.size ||
        previous.lineCount != result.lineCount ||
        previous.layoutInput.text != result.layoutInput.text
    ) {
        writeTextLayoutResult(textLayoutResult, result)
    }
}

// Rejects every text context menu component.
private fun suppressAllNoteTextContextMenuComponents(component: TextContextMenuComponent): Boolean = false

private fun unitForInteger(value: Int?) = Unit
private fun unitForInt(value: Int) = Unit
private fun unitForRecognizedReference(value: RecognizedReference) = Unit
private fun unitForModuleHtmlWordActivation(value: ModuleHtmlWordActivation) = Unit
