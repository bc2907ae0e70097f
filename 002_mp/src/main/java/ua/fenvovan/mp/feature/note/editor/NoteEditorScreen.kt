/*
 * Shows a note in an editable or read-only Compose text field. The stored content is parsed on the
 * parse dispatcher and held as a per-note editor state with its own undo history, all keyed on the
 * note path. The display text is built in layers: formatted spans for HTML notes, then recognized
 * Bible reference links, then a text-to-speech highlight, then a base font size. The result
 * reaches the field through a visual transformation, and later effects map plain-text offsets
 * through its offset mapping to scroll the caret or a tapped reference into view. Edits go back
 * through publishContent, which records undo history and emits the serialized content. The lower
 * helpers do the same publishing, undo, redo and toolbar binding against MutableState holders
 * passed in by the caller.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuComponent
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.foundation.text.contextmenu.modifier.filterTextContextMenuComponents
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.text.TextEditHistory
import ua.fenvovan.mp.common.ui.gesture.contentScalePinchGestures
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.composeFontFamilyForName
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.StyleFontPresets
import ua.fenvovan.mp.feature.bible.markup.editor.overlayBibleReferenceHyperlinks
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.note.editor.toolbar.NoteFormattingToolbarBridge
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.note_selection_dictionary_lookup
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import kotlin.ranges.coerceIn
import ua.fenvovan.mp.domain.note.html.NoteThemeSnapshot
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.domain.style.AppearanceStyle
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.control.UndoRedoEditArea
import ua.fenvovan.mp.feature.note.NoteSpellCheckImeEffect

// Top-level helpers of the note editor screen: text transforms for the editor
// (base font size and find highlights), reading and writing the screen's state holders,
// content publishing, undo and redo stepping, and small layout and menu helpers.

// Drops every component of the text context menu when the system selection menu is switched off.
private val SuppressAllNoteTextContextMenuComponents: (TextContextMenuComponent) -> Boolean = { false }

/**
 * Marks that no scroll offset was recorded while maximized. A ScrollState value is never negative,
 * so -1 cannot clash with a real offset.
 */
private const val NO_MAXIMIZED_SCROLL = -1

/**
 * Marks that no Bible reference was tapped while maximized. A character index into the text is
 * never negative, so -1 means "no pending reveal".
 */
private const val NO_REFERENCE_OFFSET = -1

/**
 * The preview percentage, when non-null, takes the place of the committed content scale. Each
 * remember(path) below starts fresh state whenever a different note is shown.
 */
@Composable
fun NoteEditorScreen(
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    parseDispatcher: CoroutineDispatcher,
    modifier: Modifier = Modifier,
    isMaximized: Boolean = false,
    contentScalePercentage: Int = 100,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    formattingControlArrangement: NoteFormattingControlButtonArrangement = NoteFormattingControlButtonIds.defaultArrangement(),
    availableFonts: List<String> = StyleFontPresets.ALL,
    showSystemSelectionMenu: Boolean = true,
    spellCheckingEnabled: Boolean = true,
    capitalizeSentences: Boolean = true,
    onToggleSystemSelectionMenu: () -> Unit = {},
    onFormattingButtonsConfigure: () -> Unit = {},
    controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
    formattingToolbarBridge: NoteFormattingToolbarBridge? = null,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase? = null,
    onBibleReferenceActivated: (RecognizedReference) -> Unit = {},
    wordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    ttsHighlightPlainTextRange: IntRange? = null,
) {

    // While the UI state is loading, an empty box keeps the screen's size. No editor state,
    // history or effects are created until loading ends.
    if (state.isLoading) {
        Box(modifier.fillMaxSize())
        return
    }

    val interfaceColors = interfaceStyleColors()
    val appearance = LocalAppearanceStyle.current
    val nightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val density = LocalDensity.current

    // The body size is scaled before it is converted through the density. For example, a
    // multiplier of 1.5 turns a 16 dp body size into 24 dp.
    val style = appearance.study.resolvedBodyTextStyle(appearance.interfaceAppearance)
    val resolvedContentScalePercentage = contentScalePreviewPercentage ?: contentScalePercentage
    val contentScale = WorkspaceContentScale.multiplier(resolvedContentScalePercentage)
    val baseFontSizeDp = style.textSizeDp
    val baseFontSize = styleFontSize(density, baseFontSizeDp * contentScale)
    val lineHeight = appearance.study.lineHeightEm().em

    val notePath = state.path
    val path = notePath?.normalizedRelativePath.orEmpty()

    // Builds "#rrggbb" strings by masking off the alpha byte of each resolved ARGB colour. For
    // example, 0xFF336699 gives "#336699", and 0xFF00000A gives "a", which is padded to "#00000a".
    // The list is recomputed only when the colours or day and night mode change.
    val paletteHex = remember(appearance.bible.underlineColors, nightMode) {
        appearance.bible.underlineColors.map { dayNight ->
            "#" + (dayNight.resolveArgb(nightMode) and 0xFFFFFFL).toString(16).padStart(6, '0')
        }
    }
    // Does the same hex conversion for the annotation category colours, which serve as the
    // background palette for parsing and serializing.
    val backgroundHex = remember(appearance.bible.annotationCategoryColors, nightMode) {
        appearance.bible.annotationCategoryColors.map { dayNight ->
            "#" + (dayNight.resolveArgb(nightMode) and 0xFFFFFFL).toString(16).padStart(6, '0')
        }
    }

    // Parses the content once per path, off the main thread. The result is paired with the path it
    // was parsed for. It captures the content present when the producer starts; later content
    // changes are handled by the reparse effect further down.
    val parsedState by produceState<Pair<String, NoteEditorState>?>(null, path) {
        val content = state.content
        val isHtml = state.isHtml
        val parsed = withContext(parseDispatcher) {
            NoteEditorState.fromStoredContent(content, isHtml, paletteHex, backgroundHex, baseFontSizeDp)
        }
        value = path to parsed
    }
    // Right after a note switch, produceState still holds the previous note's pair until the new
    // parse finishes. The path check drops that stale pair, so an empty box shows instead of the
    // wrong note.
    val localState = parsedState?.takeIf { it.first == path }?.second
    if (localState == null) {
        Box(modifier.fillMaxSize())
        return
    }

    // Seeded once per path from the first parse. From then on only edits, the reparse effect and
    // selection effects replace it.
    var editorState by remember(path) { mutableStateOf(localState) }
    // Each note starts with an empty undo history. Undo never crosses from one note into another.
    var editHistory by remember(path) { mutableStateOf(TextEditHistory<NoteEditorState>()) }
    val scrollState = remember(path) { ScrollState(0) }
    // Holds the most recent layout reported by the text field. It stays null until the first
    // layout, and the effects that need offsets or line positions wait for it.
    var textLayoutResult by remember(path) { mutableStateOf<TextLayoutResult?>(null) }
    // Holds the height of the scrolling viewport, not of the text. Zero means the viewport has not
    // been measured yet, and the scroll effects skip while it is zero.
    var viewportHeightPx by remember(path) { mutableIntStateOf(0) }
    val focusRequester = remember(path) { FocusRequester() }
    // A scroll offset saved from the last maximized session. It is re-applied the next time the
    // editor is maximized, and it stays set until the content is tall enough to reach it.
    var maximizedScrollToRestore by remember(path) { mutableStateOf<Int?>(null) }
    // The latest scroll offset observed while maximized, or NO_MAXIMIZED_SCROLL. It is kept as a
    // plain MutableIntState so the collecting coroutine can write it on every scroll.
    val lastMaximizedScroll = remember(path) { mutableIntStateOf(NO_MAXIMIZED_SCROLL) }
    // The start index of the last reference tapped while maximized, or NO_REFERENCE_OFFSET when
    // there is none.
    val tappedReferenceWhileMaximized = remember(path) { mutableIntStateOf(NO_REFERENCE_OFFSET) }
    // A plain-text offset to scroll into view once the editor is back at its normal size. It is
    // cleared after it has been reached or when no scroll is needed.
    var referenceToReveal by remember(path) { mutableStateOf<Int?>(null) }
    // Wrapped in rememberUpdatedState so recordLinkTap, which is remembered across recompositions,
    // reads the maximized flag at the moment of the tap.
    val isMaximizedState = rememberUpdatedState(isMaximized)

    // Applies an edited state, optionally recording the previous one for undo, and reports the stored content.
    fun publishContent(next: NoteEditorState, recordHistory: Boolean = true) {
        val contentChanged = next.plainText != editorState.plainText || next.hasDifferentFormattingThan(editorState)
        if (recordHistory && contentChanged) {
            editHistory = editHistory.recordChange(editorState)
        }
        editorState = next
        if (contentChanged) {
            onEvent(NoteEditorUiEvent.ContentChanged(serializeContent(paletteHex, backgroundHex, baseFontSizeDp, next)))
        }
    }

    // Before forwarding a tap, notes the reference's start index if the editor is maximized at
    // that moment. This lets the reference be revealed after the editor shrinks back.
    val recordLinkTap = remember(onBibleReferenceActivated, tappedReferenceWhileMaximized) {
        { reference: RecognizedReference ->
            if (isMaximizedState.value) tappedReferenceWhileMaximized.intValue = reference.startCharacterIndexInclusive
            onBibleReferenceActivated(reference)
        }
    }

    // While maximized, collect never returns, so every scroll value is copied until the flag or
    // the path changes and the coroutine is cancelled. On the run with the flag false, the
    // recorded values are handed on, and the sentinels are reset so a later run does not apply
    // them twice.
    LaunchedEffect(path, isMaximized) {
        if (isMaximized) {
            snapshotFlow { scrollState.value }.collect { lastMaximizedScroll.intValue = it }
        } else {
            if (lastMaximizedScroll.intValue != NO_MAXIMIZED_SCROLL) {
                maximizedScrollToRestore = lastMaximizedScroll.intValue
                lastMaximizedScroll.intValue = NO_MAXIMIZED_SCROLL
            }
            if (tappedReferenceWhileMaximized.intValue != NO_REFERENCE_OFFSET) {
                referenceToReveal = tappedReferenceWhileMaximized.intValue
                tappedReferenceWhileMaximized.intValue = NO_REFERENCE_OFFSET
            }
        }
    }

    // The last selection this screen scrolled for. Read-only notes compare against it so a new
    // layout with an unmoved selection does not keep pulling the view back.
    var lastRevealedSelection by remember(path) { mutableStateOf<TextRange?>(null) }

    // Rebuilds the editor state when the stored content, format, pending caret, error message or
    // palettes change. A null rebuild result leaves the editor untouched.
    LaunchedEffect(path, state.content, state.isHtml, state.pendingCaretOffset, state.errorMessage, paletteHex, backgroundHex) {
        val caretOffset = state.pendingCaretOffset
        val content = state.content
        val isHtml = state.isHtml
        val parsedBeforeParse = editorState
        val parsed = withContext(parseDispatcher) {
            rebuiltEditorState(parsedBeforeParse, paletteHex, backgroundHex, baseFontSizeDp, content, isHtml, caretOffset)
        } ?: return@LaunchedEffect
        // If the user edited while the parse ran, editorState is a different object. The parsed
        // result is then dropped so it cannot overwrite the newer edit.
        if (editorState !== parsedBeforeParse) return@LaunchedEffect
        val textLength = parsed.plainText.length
        // A pending caret offset is clamped to the new text, so an offset of 50 in a 20-character
        // text lands at 20. Without one, the current selection is kept but clamped to the new
        // length.
        val caret = if (caretOffset != null) {
            TextRange(caretOffset.coerceIn(0, textLength))
        } else {
            TextRange(
                start = editorState.selection.start.coerceIn(0, textLength),
                end = editorState.selection.end.coerceIn(0, textLength),
            )
        }
        // An external change that differs from the current text or formatting is pushed onto the
        // history, so it can be undone like a local edit.
        if (parsed.plainText != editorState.plainText || parsed.hasDifferentFormattingThan(editorState)) {
            editHistory = editHistory.recordChange(editorState)
        }
        editorState = parsed.copy(textFieldValue = parsed.textFieldValue.copy(selection = caret))
        // Clears the pending offset so it is applied only once. An offset that stays pending would
        // move the caret again on the next reparse.
        if (caretOffset != null) onEvent(NoteEditorUiEvent.ClearPendingCaretOffset)
    }

    // Applies a selection requested through the UI state.
    LaunchedEffect(state.pendingSelectRange) {
        val pending = state.pendingSelectRange ?: return@LaunchedEffect
        val textLength = editorState.plainText.length
        val start = pending.first.coerceIn(0, textLength)
        // The pending range is inclusive, while TextRange ends are exclusive. For example, 3..7
        // becomes TextRange(3, 8). An empty range such as 5..4 collapses to a caret at 5, because
        // the end is clamped to at least the start.
        val end = (pending.last + 1).coerceIn(start, textLength)
        editorState = editorState.copy(textFieldValue = editorState.textFieldValue.copy(selection = TextRange(start, end)))
        onEvent(NoteEditorUiEvent.ClearPendingSelectRange)
        yield()
    }

    // Waits one frame so the field can be attached before focus is requested. runCatching swallows
    // the error requestFocus throws when the requester is not attached yet. The pending flag is
    // cleared whether or not focus was gained.
    LaunchedEffect(state.pendingFocusEditor, state.isReadOnly) {
        if (state.pendingFocusEditor && !state.isReadOnly) {
            withFrameNanos { }
            runCatching { focusRequester.requestFocus() }
            onEvent(NoteEditorUiEvent.ClearPendingFocusEditor)
        }
    }

    // Inserts the pending text at the caret and publishes the result.
    LaunchedEffect(state.pendingInsertAtCaret, state.isReadOnly) {
        val insertText = state.pendingInsertAtCaret ?: return@LaunchedEffect
        // In a read-only note the text is discarded but the request is still cleared, so it does
        // not linger and fire after the note becomes editable.
        if (state.isReadOnly) {
            onEvent(NoteEditorUiEvent.ClearPendingInsertAtCaret)
            return@LaunchedEffect
        }
        // The text replaces the current selection or goes in at the caret. publishContent records
        // undo history and emits the new content, and focus is then returned to the field.
        val inserted = NoteEditorTextInsertion.insertAtSelection(editorState.textFieldValue, insertText)
        publishContent(editorState.withTextFieldValue(inserted))
        onEvent(NoteEditorUiEvent.ClearPendingInsertAtCaret)
        runCatching { focusRequester.requestFocus() }
    }

    // Only HTML notes with character or paragraph spans get the formatted display. All other notes
    // show the plain text with an identity mapping. The display is rebuilt when the scale or
    // density changes because formatted sizes depend on them.
    val displayTransform = remember(editorState.plainText, editorState.spans, editorState.paragraphSpans, editorState.isHtml, contentScale, density.density, density.fontScale) {
        if (editorState.isHtml && (editorState.spans.isNotEmpty() || editorState.paragraphSpans.isNotEmpty())) {
            editorState.formattedDisplay(contentScale, density)
        } else {
            TransformedText(AnnotatedString(editorState.plainText), OffsetMapping.Identity)
        }
    }
    val linkColor = interfaceColors.hyperlink
    val uriHandler = LocalUriHandler.current
    // The two lambdas below are remembered once, so linkedDisplay is not rebuilt just because a
    // callback or URI handler changed. Each call still goes to the newest one through the updated
    // states.
    val currentBibleReferenceTapped by rememberUpdatedState(recordLinkTap)
    val currentUriHandler by rememberUpdatedState(uriHandler)
    val openReference = remember { { reference: RecognizedReference -> currentBibleReferenceTapped(reference) } }
    val openUrl = remember { { url: String -> currentUriHandler.openUri(url) } }
    // Keyed on the same inputs as the recognition effect. A text change therefore resets the list
    // to empty at once, and reference offsets from the old text are never overlaid on the new one.
    var recognizedReferences by remember(
        editorState.plainText,
        state.moduleLanguage,
        state.moduleAbbreviation,
        state.recognizeModuleAbbreviations,
    ) { mutableStateOf<List<RecognizedReference>>(emptyList()) }

    // Recognition runs only when a use case is supplied. Blank text yields no references, and a
    // blank module language falls back to "en".
    if (recognizeBibleReferences != null) {
        LaunchedEffect(
            editorState.plainText,
            state.moduleLanguage,
            state.moduleAbbreviation,
            state.recognizeModuleAbbreviations,
        ) {
            recognizedReferences = if (editorState.plainText.isBlank()) {
                emptyList()
            } else {
                recognizeBibleReferences(
                    editorState.plainText,
                    state.moduleLanguage.ifBlank { "en" },
                    state.recognizeModuleAbbreviations,
                    state.moduleAbbreviation,
                )
            }
        }
    }

    // Taken together, these two flags show links whenever any reference was found, in both
    // read-only and editable notes.
    val editableReferenceHighlight = !state.isReadOnly && recognizedReferences.isNotEmpty()
    val showReferenceLinks = recognizedReferences.isNotEmpty() && (state.isReadOnly || editableReferenceHighlight)
    // Reference offsets are plain-text offsets. The overlay receives originalToTransformed so it
    // can place links on the formatted display text, and the formatted display's offset mapping is
    // kept unchanged.
    val linkedDisplay = remember(displayTransform, recognizedReferences, linkColor, state.isReadOnly, showReferenceLinks) {
        if (!showReferenceLinks) {
            displayTransform
        } else {
            TransformedText(
                overlayBibleReferenceHyperlinks(
                    displayTransform.text,
                    recognizedReferences,
                    linkColor,
                    state.isReadOnly,
                    openReference,
                    openUrl,
                    displayTransform.offsetMapping::originalToTransformed,
                ),
                displayTransform.offsetMapping,
            )
        }
    }
    // Highlights the text-to-speech range on top of the reference links.
    val highlightColor = interfaceColors.selectionBackground
    // The inclusive speech range becomes an exclusive TextRange, so 10..14 highlights characters
    // 10 to 14 as TextRange(10, 15). An empty range leaves the linked display as it is.
    val highlightedDisplay = remember(linkedDisplay, ttsHighlightPlainTextRange, highlightColor) {
        val range = ttsHighlightPlainTextRange
        if (range != null && !range.isEmpty()) {
            TransformedText(
                linkedDisplay.text.withFindHighlight(
                    TextRange(range.first, range.last + 1),
                    linkedDisplay.offsetMapping,
                    interfaceColors.selectionBackground,
                ),
                linkedDisplay.offsetMapping,
            )
        } else {
            linkedDisplay
        }
    }
    // The base size span is applied to the final display layer. Font sizes set by the note's own
    // spans therefore still win over it.
    val visualTransformation = remember(highlightedDisplay, baseFontSize) {
        NoteEditorVisualTransformation(highlightedDisplay.withBaseFontSize(baseFontSize))
    }
    // A fingerprint of the layout, for example "1080x2400/512/31" for width x height / text length
    // / line count. Effects keyed on it rerun when the geometry changes, but not when an identical
    // layout arrives again.
    val layoutKey = textLayoutResult?.let { "${it.size.width}x${it.size.height}/${it.layoutInput.text.text.length}/${it.lineCount}" }

    // Scrolls so the caret or selection stays in view after edits, selection moves, relayouts or
    // viewport changes.
    LaunchedEffect(
        editorState.selection,
        editorState.plainText,
        highlightedDisplay.text.text,
        layoutKey,
        viewportHeightPx,
        scrollState.maxValue,
        state.isReadOnly,
    ) {
        val layout = textLayoutResult ?: return@LaunchedEffect
        // A layout built from an older display text has offsets that no longer match, so the
        // effect waits for the layout of the current text.
        if (layout.layoutInput.text.text != highlightedDisplay.text.text) return@LaunchedEffect
        val originalLength = editorState.plainText.length
        val selection = editorState.selection
        if (state.isReadOnly && selection == lastRevealedSelection) return@LaunchedEffect
        lastRevealedSelection = selection
        // A caret anchors at its position, and a range anchors at its start. The end is passed
        // only for a non-collapsed selection. Both are mapped into display offsets and clamped to
        // the laid-out length.
        val anchor = if (selection.collapsed) {
            selection.end.coerceIn(0, originalLength)
        } else {
            selection.min.coerceIn(0, originalLength)
        }
        val start = highlightedDisplay.offsetMapping.originalToTransformed(anchor)
            .coerceIn(0, layout.layoutInput.text.length)
        val end = if (selection.collapsed) null else highlightedDisplay.offsetMapping.originalToTransformed(
            selection.max.coerceIn(0, originalLength),
        ).coerceIn(0, layout.layoutInput.text.length)
        // A null target means no scroll is wanted, and the scroll position is left alone.
        val target = NoteEditorCaretScroll.targetScrollToRevealEditedLine(scrollState, viewportHeightPx, layout, start, end)
            ?: return@LaunchedEffect
        scrollState.scrollTo(target)
    }

    // Re-applies the saved maximized scroll offset only while maximized, after a layout exists and
    // the viewport has been measured.
    LaunchedEffect(isMaximized, viewportHeightPx, scrollState.maxValue, layoutKey) {
        val target = maximizedScrollToRestore ?: return@LaunchedEffect
        if (!isMaximized || textLayoutResult == null || viewportHeightPx == 0) return@LaunchedEffect
        scrollState.scrollTo(target.coerceIn(0, scrollState.maxValue))
        // If the content is still shorter than the target, the scroll stops at maxValue and the
        // request stays pending. For example, a target of 3000 with a maxValue of 2000 scrolls to
        // 2000, and when maxValue grows to 3500 the effect reruns, scrolls to 3000 and clears it.
        if (target <= scrollState.maxValue) {
            maximizedScrollToRestore = null
        }
    }

    // A reference tapped while maximized is revealed once the editor is back to its normal size.
    LaunchedEffect(isMaximized, viewportHeightPx, scrollState.maxValue, layoutKey) {
        val reference = referenceToReveal ?: return@LaunchedEffect
        val layout = textLayoutResult ?: return@LaunchedEffect
        // Waits until the editor is no longer maximized, the viewport is measured and the layout
        // matches the current display, so the mapped offset points at the right line.
        if (isMaximized || viewportHeightPx == 0 || layout.layoutInput.text.text != highlightedDisplay.text.text) return@LaunchedEffect
        val transformed = highlightedDisplay.offsetMapping.originalToTransformed(
            reference.coerceIn(0, editorState.plainText.length),
        ).coerceIn(0, layout.layoutInput.text.length)
        val target = NoteEditorCaretScroll.targetScrollToRevealEditedLine(scrollState, viewportHeightPx, layout, transformed)
        // A null target means no scroll is needed, so the request is dropped instead of retried.
        if (target == null) {
            referenceToReveal = null
            return@LaunchedEffect
        }
        scrollState.scrollTo(target.coerceIn(0, scrollState.maxValue))
        // As with the maximized restore, the request stays pending while maxValue is too small to
        // reach the target.
        if (target <= scrollState.maxValue) {
            referenceToReveal = null
        }
    }

    // The formatting toolbar is only offered for editable HTML notes.
    val showFormattingToolbar = state.isHtml && editorState.isHtml && !state.isReadOnly
    // Dropdowns open away from the panel: below a top panel and above a bottom panel.
    val dropdownAnchorPosition = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> InterfaceDropdownAnchorPosition.BELOW
        ControlPanelPlacement.BOTTOM -> InterfaceDropdownAnchorPosition.ABOVE
    }

    if (formattingToolbarBridge != null) {
        // After every successful composition, pushes the current editor state and inputs to the
        // toolbar. Its edits come back through publishContent, so they get undo history and emit
        // content like typing does.
        SideEffect {
            formattingToolbarBridge.update(
                visible = showFormattingToolbar,
                arrangement = formattingControlArrangement,
                showSystemSelectionMenu = showSystemSelectionMenu,
                availableFonts = availableFonts,
                appearanceStyle = appearance,
                useNightMode = nightMode,
                baseFontSizeDp = baseFontSizeDp,
                anchorPosition = dropdownAnchorPosition,
                onToggleSystemSelectionMenu = onToggleSystemSelectionMenu,
                onConfigure = onFormattingButtonsConfigure,
                editorState = editorState,
                onApply = { next -> publishContent(next) },
            )
        }
        // Clears the toolbar when this screen leaves composition or a different bridge is passed
        // in, so the toolbar does not act on a note that is gone.
        DisposableEffect(formattingToolbarBridge) {
            onDispose {
                formattingToolbarBridge.clear()
            }
        }
    }

    // The system selection menu stays available for read-only and plain-text notes.
    val allowSystemSelectionMenu = state.isReadOnly || !state.isHtml || showSystemSelectionMenu

    // Selection context menu: when disabled, hide it persistently, not just for the next tap.
    val nativeTextToolbar = LocalTextToolbar.current
    // The choice is provided through LocalTextToolbar further down. While the menu is off, the
    // field gets a toolbar that never shows, so the menu stays hidden after later taps too.
    val textToolbar = if (allowSystemSelectionMenu) nativeTextToolbar else DisabledNoteSelectionTextToolbar

    // Also runs on first composition, where a collapsed caret with the menu off just hides the
    // native toolbar. With an active selection, the selection is collapsed to its end, one yield
    // gives a frame, and then the same range is set again. The field therefore meets the selection
    // afresh under the newly provided toolbar.
    LaunchedEffect(allowSystemSelectionMenu) {
        val selection = editorState.selection
        if (selection.collapsed) {
            if (!allowSystemSelectionMenu) nativeTextToolbar.hide()
            return@LaunchedEffect
        }

        editorState = editorState.copy(
            textFieldValue = editorState.textFieldValue.copy(
                selection = TextRange(selection.end, selection.end),
            ),
        )
        yield()
        editorState = editorState.copy(
            textFieldValue = editorState.textFieldValue.copy(selection = selection),
        )
        if (!allowSystemSelectionMenu) nativeTextToolbar.hide()
    }

    // The text colour, size, font and line height come from the appearance style, and the size is
    // already content-scaled.
    val bodyTextStyle = TextStyle(
        color = interfaceColors.foreground,
        fontSize = baseFontSize,
        fontFamily = composeFontFamilyForName(style.fontName),
        lineHeight = lineHeight,
    )
    // The top padding scales with the content. onSizeChanged sits before verticalScroll, so it
    // reports the viewport height rather than the full height of the scrolled text.
    val editorViewportModifier = modifier
        .fillMaxSize()
        .padding(top = (appearance.bible.spaceBeforeParagraphDp * contentScale).dp)
        .contentScalePinchGestures(
            pinchChangesContentScale,
            contentScalePercentage,
            contentScalePreviewPercentage,
            onContentScalePreviewChanged,
            onContentScaleCommitted,
        )
        .onSizeChanged { viewportHeightPx = it.height }
        .verticalScroll(scrollState)

    // A one-slot array is written from onGloballyPositioned and read at tap or menu time. Updating
    // it never triggers a recomposition.
    val hostCoordinates = remember { arrayOfNulls<LayoutCoordinates>(1) }

    // Dictionary lookup of the selected word from the text context menu.
    val currentWordActivated = rememberUpdatedState(onWordActivated)
    // The label and the resolver are read through State, so the menu builder, remembered once,
    // always uses the current label, display, layout and selection.
    val currentDictionaryLabel = rememberUpdatedState(stringResource(Res.string.note_selection_dictionary_lookup))
    val currentResolveDictionary = rememberUpdatedState<() -> ModuleHtmlWordActivation?> {
        resolveNoteWordActivation(wordActivationMode, highlightedDisplay, hostCoordinates, textLayoutResult, editorState)
    }
    // The builder is remembered without keys so the menu component keeps one identity. Its item
    // resolves the word at click time, forwards it only when non-null, and then closes the menu.
    val dictionaryMenuBuilder = remember {
        { builderScope: TextContextMenuBuilderScope ->
            with(builderScope) {
                item(
                    key = NoteDictionaryLookupMenuKey,
                    label = currentDictionaryLabel.value,
                    onClick = {
                        currentResolveDictionary.value()?.let(currentWordActivated.value)
                        close()
                    },
                )
            }
        }
    }
    // Lets the gesture loop read the latest display text without being restarted.
    val currentDisplay = rememberUpdatedState(highlightedDisplay.text)

    // Read-only notes activate words through taps on the text.
    val readOnlyInterceptModifier = if (!state.isReadOnly) Modifier else {
        // Keyed on the activation mode and the note path; the display text is read through state,
        // so the gesture loop is not restarted on every text change.
        Modifier.pointerInput(wordActivationMode, path) {
            // Handles one tap per gesture. The layout is a delegated state read at each call, so
            // every gesture uses the newest layout.
            awaitEachGesture {
                awaitReadOnlyWordActivation(
                    currentDisplay.value,
                    wordActivationMode,
                    hostCoordinates,
                    textLayoutResult,
                )?.let(currentWordActivated.value)
            }
        }
    }

    // The dictionary entry needs word activation on and the selection menu allowed. With the menu
    // off, it would be filtered out anyway.
    val dictionaryEnabled = wordActivationMode != ModuleHtmlWordActivationMode.OFF && allowSystemSelectionMenu
    // onGloballyPositioned records the field's coordinates for converting tap positions. The
    // filter with an always-false predicate then removes every context menu component while the
    // menu is disabled.
    val fieldModifier = Modifier
        .trackSoftwareKeyboardFocus()
        .fillMaxWidth()
        .onGloballyPositioned { hostCoordinates[0] = it }
        .then(
            if (dictionaryEnabled) Modifier.appendTextContextMenuComponents(dictionaryMenuBuilder) else Modifier,
        )
        // With the selection menu disabled, every contributed component is filtered out, not only the dictionary entry.
        .then(if (allowSystemSelectionMenu) Modifier else Modifier.filterTextContextMenuComponents(SuppressAllNoteTextContextMenuComponents))
        .then(readOnlyInterceptModifier)

    CompositionLocalProvider(LocalTextToolbar provides textToolbar) {
        Box(modifier = editorViewportModifier) {
            // Every value change, including caret and selection moves, goes through
            // publishContent. onTextLayout stores each new layout for the scroll and tap logic.
            BasicTextField(
                value = editorState.textFieldValue,
                onValueChange = { newValue -> publishContent(editorState.withTextFieldValue(newValue)) },
                modifier = fieldModifier.focusRequester(focusRequester),
                readOnly = state.isReadOnly,
                textStyle = bodyTextStyle,
                keyboardOptions = KeyboardOptions(
                    capitalization = if (capitalizeSentences) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
                    autoCorrectEnabled = spellCheckingEnabled,
                ),
                visualTransformation = visualTransformation,
                onTextLayout = { textLayoutResult = it },
                cursorBrush = SolidColor(interfaceColors.foreground),
            )
        }
    }
}

/**
 * Puts one font size span over the whole text ahead of the existing spans, so later spans that set
 * their own size override it. For example, a 12-character text gets the range 0 to 12. An
 * unspecified size or an empty text returns the transform unchanged.
 */
private fun TransformedText.withBaseFontSize(
    fontSize: TextUnit,
): TransformedText {
    val textLength = text.length
    if (fontSize == TextUnit.Unspecified || textLength == 0) return this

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

/**
 * Maps the highlight's plain-text ends through the offset mapping and clamps them, with the end
 * never before the start. The text is copied with append, which keeps every existing style, and a
 * background span is added on top. A range that maps to nothing returns the string unchanged.
 */
private fun AnnotatedString.withFindHighlight(
    originalRange: TextRange,
    offsetMapping: OffsetMapping,
    highlightColor: Color,
): AnnotatedString {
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

/**
 * Reads and writes of the state holders are kept as small functions so the holder-based helpers
 * below share one access path.
 */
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

/**
 * HTML notes are serialized with a theme built from the palettes and the base size. Plain-text
 * notes get a null theme.
 */
private fun serializeContent(
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    next: NoteEditorState,
): String {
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

/**
 * Does the same job as the local publishContent, but on state holders. A read-only note never
 * records history or emits content. A text change records the previous state together with both
 * texts and the current wall-clock milliseconds. A formatting-only change records just the
 * previous state, and anything else leaves the history as it is.
 */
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
    if (recordHistory && !state.isReadOnly) {
        writeEditHistory(
            editHistory,
            when {
                next.plainText != readEditorState(editorState).plainText ->
                    readEditHistory(editHistory).recordTextChange(
                        before = readEditorState(editorState),
                        beforeText = readEditorState(editorState).plainText,
                        afterText = next.plainText,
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
    // The event fires only when the serialized result differs from the stored content, so a
    // selection move or an edit that serializes back to the stored text raises nothing.
    if (!state.isReadOnly && serializedContent != state.content) {
        onEvent(NoteEditorUiEvent.ContentChanged(serializedContent))
    }
}

/**
 * The history is replaced first, and publishing then runs with recordHistory false. Without that
 * order, the restored snapshot would be pushed back onto the history and undo would loop.
 */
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
    writeEditHistory(editHistory, step.history)
    // Drops any IME composition region carried in the snapshot, so the restored text is not shown
    // as still being composed.
    val snapshot = step.snapshot.copy(textFieldValue = step.snapshot.textFieldValue.copy(composition = null))
    // When the snapshot matches the note's current format, it is published normally. When the
    // format differs, the state is written and SetHtmlFormat carries the serialized snapshot, so
    // the UI state switches format together with the content.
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
                useHtml = snapshot.isHtml,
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

/**
 * Stepping is refused for read-only notes, and also while the editor's format differs from the UI
 * state's, such as when a format switch is still pending.
 */
private fun canStepHistory(
    state: NoteEditorUiState,
    editorState: MutableState<NoteEditorState>,
): Boolean = !state.isReadOnly && readEditorState(editorState).isHtml == state.isHtml

/**
 * The current editor state goes to the history. A null step means there is nothing to undo, and
 * nothing changes.
 */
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
    readEditHistory(editHistory).undo(readEditorState(editorState))?.let { step ->
        applyHistoryStep(state, onEvent, editHistory, editorState, textColorsHex, backgroundColorsHex, notesBaseFontSizeDp, step)
    }
}

/**
 * Mirrors undo. A null step means there is nothing to redo.
 */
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
    // AnnotatedString equality takes styles into account, so a layout whose text differs only in
    // styling is still stored.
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

// Top-level helpers of the note editor screen: binding the formatting toolbar, handling
// Bible reference, link and word taps, and tracking the viewport height.
private fun handleBibleReferenceTap(
    reference: RecognizedReference,
    isMaximizedState: State<Boolean>,
    tappedReferenceWhileMaximized: MutableIntState,
    onBibleReferenceActivated: (RecognizedReference) -> Unit,
) {
    // The offset is noted only while maximized. The non-maximized branch of the scroll effect
    // later turns it into a reveal request.
    if (isMaximizedState.value) {
        tappedReferenceWhileMaximized.intValue = reference.startCharacterIndexInclusive
    }
    onBibleReferenceActivated(reference)
}

/** Forwards a tapped reference to the most recent tap callback. */
private fun handleLatestBibleReferenceTap(
    reference: RecognizedReference,
    latestOnBibleReferenceTapped: State<(RecognizedReference) -> Unit>,
) {
    latestOnBibleReferenceTapped.value(reference)
}

/** Opens a tapped link with the most recent URI handler. */
private fun openLinkUri(
    url: String,
    latestUriHandler: State<UriHandler>,
) {
    latestUriHandler.value.openUri(url)
}

/**
 * Like every apply helper below, reads the current editor state at call time, applies one change
 * to it, and publishes the result with history recorded, so each toolbar action can be undone on
 * its own.
 */
private fun applyFormatToggle(
    toggle: NoteFormatToggle,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .toggleFormat(toggle)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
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
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .toggleAlign(align)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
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
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .toggleList(kind)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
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
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .applyFontFamily(family)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

/**
 * The size value is handed to the editor state as given, null included.
 */
private fun applyFontSizePx(
    sizePx: Int?,
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .applyFontSizePx(sizePx)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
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
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .applyColor(color)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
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
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .applyBackground(color)
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
    )
}

/**
 * Removes the formatting from the current selection and publishes the result like any other
 * toolbar action.
 */
private fun clearFormattingOnSelection(
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
) {
    val newState = readEditorState(editorState)
        .clearFormattingOnSelection()
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        next = newState,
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
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
) {
    // Some of the values are copied at bind time: the active formats and paragraph style describe
    // the state at this moment and need a fresh bind to change. The callbacks capture the holders,
    // so they act on the editor state current at click time. A null arrangement keeps the bridge's
    // arrangement, and a null configure callback becomes a no-op.
    bridge.visible = showFormattingButtons
    bridge.arrangement = formattingButtonsArrangement ?: bridge.arrangement
    bridge.activeFormats = readEditorState(editorState).activeFormats()
    bridge.activeParagraph = readEditorState(editorState).activeParagraphStyle()
    bridge.showSystemSelectionMenu = enableNoteEditorBuiltInSelectionToolbar
    bridge.availableFonts = availableFontFamilies
    bridge.underlineColors = visualStyle.bible.underlineColors
    bridge.annotationCategoryColors = visualStyle.bible.annotationCategoryColors
    bridge.useNightMode = nightMode
    bridge.notesBaseFontSizeDp = notesBaseFontSizeDp
    bridge.popupAnchorPosition = formattingControlAnchorPosition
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
    bridge.onToggleSystemSelectionMenu = toggleSystemSelectionMenu
    bridge.onConfigure = onConfigureFormattingButtons ?: {}
}

/** Clears the formatting-toolbar bridge when the editor is left. */
private fun DisposableEffectScope.formattingToolbarDisposableEffect(
    bridge: NoteFormattingToolbarBridge,
): DisposableEffectResult = onDispose { bridge.clear() }

/** Records the viewport height reported at layout time when it differs from the stored one. */
private fun viewportSizeChanged(viewportHeightPx: MutableIntState, newSize: IntSize) {
    // Writes only when the height changed, which skips a state write on every layout pass with the
    // same height.
    if (readViewportHeightPx(viewportHeightPx) != newSize.height) {
        writeViewportHeightPx(viewportHeightPx, newSize.height)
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
    val layout = readTextLayoutResult(textLayoutResult)
    if (layout == null || wordActivationMode == ModuleHtmlWordActivationMode.OFF) return null
    // hostCoordinates[0] stays null until the field has been positioned, and it is passed through
    // as is.
    return NoteReadOnlyWordActivation.selectionActivation(
        plainText = readEditorState(editorState).plainText,
        displayText = textLayoutDisplay.text,
        selection = readEditorState(editorState).selection,
        layout = layout,
        offsetMapping = textLayoutDisplay.offsetMapping,
        hostCoordinates = hostCoordinates[0],
    )
}

/** Activates the word resolved for the current selection, if any, and then closes the context menu. */
private fun TextContextMenuSession.resolveCurrentBoundsAndWord(
    resolveDictionaryActivation: State<() -> ModuleHtmlWordActivation?>,
    onWordActivatedState: State<(ModuleHtmlWordActivation) -> Unit>,
) {
    resolveDictionaryActivation.value()?.let { wordActivation -> onWordActivatedState.value.invoke(wordActivation) }
    close()
}

@OptIn(ExperimentalFoundationApi::class)
private fun TextContextMenuBuilderScope.addDictionaryLookupMenuItems(
    dictionaryLabelState: State<String?>,
    resolveDictionaryActivation: State<() -> ModuleHtmlWordActivation?>,
    onWordActivatedState: State<(ModuleHtmlWordActivation) -> Unit>,
) {
    // A separator sets the dictionary entry apart from the built-in entries. A null label becomes
    // empty.
    separator()
    addNoteDictionaryLookupItem(
        label = dictionaryLabelState.value.orEmpty(),
    ) { session ->
        session.resolveCurrentBoundsAndWord(resolveDictionaryActivation, onWordActivatedState)
    }
}

private fun captureHostCoordinates(hostCoordinates: Array<LayoutCoordinates?>, coordinates: LayoutCoordinates) {
    // Slot 0 is the only slot. Readers take whatever coordinates the last positioning left there.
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

/**
 * An unchanged value returns at once. A read-only note accepts only changes that keep the text,
 * such as selection moves, and stores them without history or events. Everything else goes through
 * publishContent.
 */
@Suppress("LongParameterList")
private fun onEditorValueChange(
    state: NoteEditorUiState,
    editorState: MutableState<NoteEditorState>,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    next: TextFieldValue,
) {
    val currentContent: NoteEditorState = editorState.value
    if (next == currentContent.textFieldValue) return
    if (state.isReadOnly) {
        // Read-only notes accept selection changes only, never text edits.
        if (next.text != currentContent.plainText) return
        editorState.value = currentContent.withTextFieldValue(next)
        return
    }
    publishContent(
        state = state,
        onEvent = onEvent,
        editorState = editorState,
        editHistory = editHistory,
        textColorsHex = textColorsHex,
        backgroundColorsHex = backgroundColorsHex,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
        next = currentContent.withTextFieldValue(next),
    )
}

/**
 * The focus rules and key handler are attached only to editable notes. The value-change, focus and
 * key-handler lambdas are remembered so the field does not get new lambdas on every recomposition.
 * Each layout is written straight into the holder.
 */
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
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
    notesBaseFontSizeDp: Float,
    onEvent: (NoteEditorUiEvent) -> Unit,
    bodyTextStyle: TextStyle,
    formattingTransformation: NoteEditorVisualTransformation,
) {
    Box(modifier = editorViewportModifier) {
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
                                // Rebuilt when the holders or the display change, so key
                                // navigation maps offsets through the current display.
                                NoteEditorKeyEventHandler(
                                    displayWithReferences,
                                    editorState,
                                    textLayoutResult,
                                    viewportHeightPx,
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

/**
 * Runs the body inside the spell-check IME effect for the given flag.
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
 * The undo and redo flags are read from the history state, so the surrounding area recomposes when
 * they change. The text field value serves as the activity key.
 */
@Composable
private fun NoteEditorUndoRedoArea(
    state: NoteEditorUiState,
    onEvent: (NoteEditorUiEvent) -> Unit,
    editorState: MutableState<NoteEditorState>,
    editHistory: MutableState<TextEditHistory<NoteEditorState>>,
    textColorsHex: List<String>,
    backgroundColorsHex: List<String>,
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
    val canUndo = editHistory.value.canUndo
    val canRedo = editHistory.value.canRedo
    // Both handlers go through canStepHistory, so they do nothing for read-only notes or while the
    // note's format is mismatched.
    val onUndo = remember(state, editorState, editHistory) {
        {
            undo(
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
    val onRedo = remember(state, editorState, editHistory) {
        {
            redo(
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
    UndoRedoEditArea(
        canUndo = canUndo,
        canRedo = canRedo,
        onUndo = onUndo,
        onRedo = onRedo,
        activityKey = editorState.value.textFieldValue,
        modifier = Modifier.fillMaxSize(),
        editable = !state.isReadOnly,
    ) {
        noteEditorUndoRedoEditArea(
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
    onEvent: (NoteEditorUiEvent) -> Unit,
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
    onBibleReferenceActivated: (RecognizedReference) -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit,
    ttsHighlightPlainTextRange: IntRange?,
) {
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

// Text toolbar that never shows, used while the system selection menu is turned off.
private object DisabledNoteSelectionTextToolbar : TextToolbar {
    /**
     * The status always reports Hidden, and showMenu and hide do nothing, so no selection menu
     * ever appears while this toolbar is provided.
     */
    override val status: TextToolbarStatus get() = TextToolbarStatus.Hidden

    override fun hide() = Unit

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) = Unit
}

// The word at the editor selection for the dictionary menu entry; null before the first layout or
// with word activation off.
private fun resolveNoteWordActivation(
    wordActivationMode: ModuleHtmlWordActivationMode,
    display: TransformedText,
    hostCoordinates: Array<LayoutCoordinates?>,
    layout: TextLayoutResult?,
    editorState: NoteEditorState,
): ModuleHtmlWordActivation? {
    // Returns null before the first layout and when word activation is off. Otherwise it resolves
    // the word from the plain text, the display, the selection and the host coordinates.
    if (layout == null || wordActivationMode == ModuleHtmlWordActivationMode.OFF) return null
    return NoteReadOnlyWordActivation.selectionActivation(
        plainText = editorState.plainText,
        displayText = display.text,
        selection = editorState.selection,
        layout = layout,
        offsetMapping = display.offsetMapping,
        hostCoordinates = hostCoordinates[0],
    )
}

// One read-only tap: a link is invoked in place; in TAP mode a word gives its activation. A long
// press or an unhandled tap gives null and is left unconsumed.
private suspend fun AwaitPointerEventScope.awaitReadOnlyWordActivation(
    displayText: AnnotatedString,
    wordActivationMode: ModuleHtmlWordActivationMode,
    hostCoordinates: Array<LayoutCoordinates?>,
    layout: TextLayoutResult?,
): ModuleHtmlWordActivation? {
    // Watches the Initial pass, ahead of handlers that use the Main pass. When this code consumes
    // the down and up, those handlers do not act on the same tap.
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    // No release within the long-press timeout, or a cancelled pointer, gives null. A press held
    // that long is left to the field, for example for selection.
    val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        waitForUpOrCancellation(pass = PointerEventPass.Initial)
    } ?: return null
    if (layout == null) return null
    // Links are checked before words, so tapping a linked reference opens it rather than a
    // dictionary entry, and the tap is consumed.
    if (NoteReadOnlyWordActivation.invokeLinkAt(displayText, layout, up.position)) {
        down.consume()
        up.consume()
        return null
    }
    // Only TAP mode turns a plain tap into a word activation. In other modes the tap is returned
    // unconsumed.
    if (wordActivationMode != ModuleHtmlWordActivationMode.TAP) return null
    // A tap that lands on no word gives null and is not consumed. A resolved word consumes both
    // events before it is returned.
    val activation = NoteReadOnlyWordActivation.resolve(displayText, layout, up.position, hostCoordinates[0]) ?: return null
    down.consume()
    up.consume()
    return activation
}
