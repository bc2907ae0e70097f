package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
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

// Drops every component of the text context menu when the system selection menu is switched off.
private val SuppressAllNoteTextContextMenuComponents: (TextContextMenuComponent) -> Boolean = { false }

/**
 * Sentinel for "nothing recorded"; a scroll value is never negative, so -1 cannot clash with a
 * real position.
 */
private const val NO_MAXIMIZED_SCROLL = -1
/**
 * Sentinel for "no reference tapped"; it relies on reference start offsets never being negative.
 */
private const val NO_REFERENCE_OFFSET = -1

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
    onContentScalePreviewChanged: (Int) -> Unit = {},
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

    // While loading, an empty box keeps the layout slot without parsing content that is not final
    // yet.
    if (state.isLoading) {
        Box(modifier.fillMaxSize())
        return
    }

    val interfaceColors = interfaceStyleColors()
    val appearance = LocalAppearanceStyle.current
    val nightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val density = LocalDensity.current

    val style = appearance.study.resolvedBodyTextStyle(appearance.interfaceAppearance)
    // A pinch preview overrides the committed scale, so text resizes live and the committed value
    // applies once the preview is cleared.
    val resolvedContentScalePercentage = contentScalePreviewPercentage ?: contentScalePercentage
    val contentScale = WorkspaceContentScale.multiplier(resolvedContentScalePercentage)
    val baseFontSizeDp = style.textSizeDp
    val baseFontSize = styleFontSize(density, baseFontSizeDp * contentScale)
    val lineHeight = appearance.study.lineHeightEm().em

    val notePath = state.path
    val path = notePath?.normalizedRelativePath.orEmpty()

    val paletteHex = remember(appearance.bible.underlineColors, nightMode) {
        appearance.bible.underlineColors.map { dayNight ->
            "#" + (dayNight.resolveArgb(nightMode) and 0xFFFFFFL).toString(16).padStart(6, '0')
        }
    }
    val backgroundHex = remember(appearance.bible.annotationCategoryColors, nightMode) {
        appearance.bible.annotationCategoryColors.map { dayNight ->
            "#" + (dayNight.resolveArgb(nightMode) and 0xFFFFFFL).toString(16).padStart(6, '0')
        }
    }

    // Keyed on path only: the first parse of a note happens here, and later content changes for
    // the same path go through the rebuild effect below.
    val parsedState by produceState<Pair<String, NoteEditorState>?>(null, path) {
        val content = state.content
        val isHtml = state.isHtml
        val parsed = withContext(parseDispatcher) {
            NoteEditorState.parse(content, isHtml, paletteHex, backgroundHex, baseFontSizeDp)
        }
        value = path to parsed
    }
    // A result produced for the previous path is ignored, so a stale note is never shown while the
    // new one is still parsing.
    val localState = parsedState?.takeIf { it.first == path }?.second
    if (localState == null) {
        Box(modifier.fillMaxSize())
        return
    }

    // Editor-local state is keyed on path so switching notes discards selection, undo history,
    // scroll and layout from the previous note.
    var editorState by remember(path) { mutableStateOf(localState) }
    var editHistory by remember(path) { mutableStateOf(TextEditHistory<NoteEditorState>()) }
    val scrollState = remember(path) { ScrollState(0) }
    var textLayoutResult by remember(path) { mutableStateOf<TextLayoutResult?>(null) }
    var viewportHeightPx by remember(path) { mutableIntStateOf(0) }
    val focusRequester = remember(path) { FocusRequester() }
    var maximizedScrollToRestore by remember(path) { mutableStateOf<Int?>(null) }
    val lastMaximizedScroll = remember(path) { mutableIntStateOf(NO_MAXIMIZED_SCROLL) }
    val tappedReferenceWhileMaximized = remember(path) { mutableIntStateOf(NO_REFERENCE_OFFSET) }
    var referenceToReveal by remember(path) { mutableStateOf<Int?>(null) }
    val isMaximizedState = rememberUpdatedState(isMaximized)

    // Applies an edited state, optionally recording the previous one for undo, and reports the stored content.
    fun publishContent(next: NoteEditorState, recordHistory: Boolean = true) {
        if (recordHistory) {
            // The state being replaced is recorded, so undo returns to what was on screen before
            // this edit.
            editHistory = editHistory.recordChange(editorState)
        }
        editorState = next
        onEvent(NoteEditorUiEvent.ContentChanged(next.toStoredContent(state.isHtml, paletteHex, backgroundHex, baseFontSizeDp)))
    }

    val recordLinkTap = remember(onBibleReferenceActivated) {
        { reference: RecognizedReference ->
            if (isMaximizedState.value) tappedReferenceWhileMaximized.intValue = reference.startOffset
            onBibleReferenceActivated(reference)
        }
    }

    LaunchedEffect(path, isMaximized) {
        if (isMaximized) {
            // collect never completes, so this keeps tracking until the key change cancels it; the
            // last value seen is the position to restore.
            snapshotFlow { scrollState.value }.collect { lastMaximizedScroll.intValue = it }
        } else {
            // On leaving maximized mode, pending values are handed over and the sentinels reset so
            // they apply once.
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

    var lastRevealedSelection by remember(path) { mutableStateOf<TextRange?>(null) }

    LaunchedEffect(path, state.content, state.isHtml, state.pendingCaretOffset, state.errorMessage, paletteHex, backgroundHex) {
        val caretOffset = state.pendingCaretOffset
        val content = state.content
        val isHtml = state.isHtml
        // Snapshot of the state the parse starts from, used to detect edits made while parsing off
        // the main thread.
        val parsedBeforeParse = editorState
        val parsed = withContext(parseDispatcher) {
            parsedBeforeParse.rebuiltFromContent(content, isHtml, paletteHex, backgroundHex, baseFontSizeDp, caretOffset)
        } ?: return@LaunchedEffect
        // If the user edited during the background parse, the parsed result is stale and would
        // overwrite those edits, so it is dropped.
        if (editorState !== parsedBeforeParse) return@LaunchedEffect
        val textLength = parsed.plainText.length
        // A requested caret wins and is clamped to the new length; otherwise the current selection
        // is clamped, e.g. selection 40..50 on a 45-character text becomes 40..45.
        val caret = if (caretOffset != null) {
            TextRange(caretOffset.coerceIn(0, textLength))
        } else {
            TextRange(
                start = editorState.selection.start.coerceIn(0, textLength),
                end = editorState.selection.end.coerceIn(0, textLength),
            )
        }
        // Undo is recorded only when text or formatting actually changed, so a reload that yields
        // identical content adds no undo step.
        if (parsed.plainText != editorState.plainText || parsed.hasDifferentFormattingThan(editorState)) {
            editHistory = editHistory.recordChange(editorState)
        }
        editorState = parsed.copy(textFieldValue = parsed.textFieldValue.copy(selection = caret))
        // Clearing the request prevents the caret from being forced back on the next rebuild.
        if (caretOffset != null) onEvent(NoteEditorUiEvent.ClearPendingCaretOffset)
    }

    // Applies a selection requested through the UI state.
    LaunchedEffect(state.pendingSelectRange) {
        val pending = state.pendingSelectRange ?: return@LaunchedEffect
        val textLength = editorState.plainText.length
        val start = pending.first.coerceIn(0, textLength)
        // The requested IntRange is inclusive and TextRange is end-exclusive, so 2..4 becomes
        // TextRange(2, 5); end is clamped to at least start.
        val end = (pending.last + 1).coerceIn(start, textLength)
        editorState = editorState.copy(textFieldValue = editorState.textFieldValue.copy(selection = TextRange(start, end)))
        onEvent(NoteEditorUiEvent.ClearPendingSelectRange)
        yield()
    }

    LaunchedEffect(state.pendingFocusEditor, state.isReadOnly) {
        if (state.pendingFocusEditor && !state.isReadOnly) {
            // Waiting one frame lets the focus requester attach to the field; runCatching covers
            // the case where it is still unattached.
            withFrameNanos { }
            runCatching { focusRequester.requestFocus() }
            onEvent(NoteEditorUiEvent.ClearPendingFocusEditor)
        }
    }

    // Inserts the pending text at the caret and publishes the result.
    LaunchedEffect(state.pendingInsertAtCaret, state.isReadOnly) {
        val insertText = state.pendingInsertAtCaret ?: return@LaunchedEffect
        // An insert requested for a read-only note is discarded but still cleared, so it does not
        // apply later when editing is enabled.
        if (state.isReadOnly) {
            onEvent(NoteEditorUiEvent.ClearPendingInsertAtCaret)
            return@LaunchedEffect
        }
        val inserted = NoteEditorTextInsertion.insertAtSelection(editorState.textFieldValue, insertText)
        publishContent(editorState.withTextFieldValue(inserted))
        onEvent(NoteEditorUiEvent.ClearPendingInsertAtCaret)
        runCatching { focusRequester.requestFocus() }
    }

    val displayTransform = remember(editorState.plainText, editorState.spans, editorState.paragraphSpans, editorState.isHtml, contentScale, density.density, density.fontScale) {
        // The formatted display is built only for HTML notes that have spans; otherwise the plain
        // text is shown with identity offsets.
        if (editorState.isHtml && (editorState.spans.isNotEmpty() || editorState.paragraphSpans.isNotEmpty())) {
            editorState.formattedDisplay(contentScale, density)
        } else {
            TransformedText(AnnotatedString(editorState.plainText), OffsetMapping.Identity)
        }
    }
    val linkColor = interfaceColors.hyperlink
    val uriHandler = LocalUriHandler.current
    val currentBibleReferenceTapped by rememberUpdatedState(recordLinkTap)
    val currentUriHandler by rememberUpdatedState(uriHandler)
    // Stable lambdas that read the latest callbacks, so changing a callback does not rebuild the
    // linked display.
    val openReference = remember { { reference: RecognizedReference -> currentBibleReferenceTapped(reference) } }
    val openUrl = remember { { url: String -> currentUriHandler.openUri(url) } }
    // Keyed on the recognition inputs, so old references are reset to empty at once and their
    // offsets are never applied to new text.
    var recognizedReferences by remember(
        editorState.plainText,
        state.moduleLanguage,
        state.moduleAbbreviation,
        state.recognizeModuleAbbreviations,
    ) { mutableStateOf<List<RecognizedReference>>(emptyList()) }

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

    val editableReferenceHighlight = !state.isReadOnly && recognizedReferences.isNotEmpty()
    val showReferenceLinks = recognizedReferences.isNotEmpty() && (state.isReadOnly || editableReferenceHighlight)
    // References are recognized in plain-text offsets; the offset mapping moves them onto the
    // formatted display.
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
    val highlightedDisplay = remember(linkedDisplay, ttsHighlightPlainTextRange, highlightColor) {
        val range = ttsHighlightPlainTextRange
        // An empty range means no highlight; the inclusive IntRange becomes an end-exclusive
        // TextRange, e.g. 5..9 becomes TextRange(5, 10).
        if (range != null && !range.isEmpty()) {
            TransformedText(
                withFindHighlight(
                    linkedDisplay.text,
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
    val visualTransformation = remember(highlightedDisplay, baseFontSize) {
        NoteEditorVisualTransformation(highlightedDisplay.withBaseFontSize(baseFontSize))
    }
    // Compact key of layout size, text length and line count, so effects rerun on relayout without
    // keying on the layout object itself.
    val layoutKey = textLayoutResult?.let { "${it.size.width}x${it.size.height}/${it.layoutInput.text.text.length}/${it.lineCount}" }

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
        // The layout must belong to the current display text; otherwise transformed offsets would
        // index a different text.
        if (layout.layoutInput.text.text != highlightedDisplay.text.text) return@LaunchedEffect
        val originalLength = editorState.plainText.length
        val selection = editorState.selection
        // In read-only mode the view scrolls only when the selection changes, so relayouts do not
        // pull the viewport back while the user reads.
        if (state.isReadOnly && selection == lastRevealedSelection) return@LaunchedEffect
        lastRevealedSelection = selection
        // A caret is revealed at its position and a selection from its start; the end is passed
        // only for a real selection.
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
        // A null target means the line is already visible.
        val target = NoteEditorCaretScroll.targetScrollToRevealEditedLine(scrollState, viewportHeightPx, layout, start, end)
            ?: return@LaunchedEffect
        scrollState.scrollTo(target)
    }

    LaunchedEffect(isMaximized, viewportHeightPx, scrollState.maxValue, layoutKey) {
        val target = maximizedScrollToRestore ?: return@LaunchedEffect
        // Restoring waits until the editor is maximized, laid out and measured, since an earlier
        // scroll would be clamped to a smaller maxValue.
        if (!isMaximized || textLayoutResult == null || viewportHeightPx == 0) return@LaunchedEffect
        scrollState.scrollTo(target.coerceIn(0, scrollState.maxValue))
        // If content has not grown enough yet, e.g. target 1200 with maxValue 800, it scrolls to
        // 800 and keeps the target to retry when maxValue grows.
        if (target <= scrollState.maxValue) {
            maximizedScrollToRestore = null
        }
    }

    // A reference tapped while maximized is revealed once the editor is back to its normal size.
    LaunchedEffect(isMaximized, viewportHeightPx, scrollState.maxValue, layoutKey) {
        val reference = referenceToReveal ?: return@LaunchedEffect
        val layout = textLayoutResult ?: return@LaunchedEffect
        // Revealing happens only at normal size and against a layout that matches the current
        // display text.
        if (isMaximized || viewportHeightPx == 0 || layout.layoutInput.text.text != highlightedDisplay.text.text) return@LaunchedEffect
        val transformed = highlightedDisplay.offsetMapping.originalToTransformed(
            reference.coerceIn(0, editorState.plainText.length),
        ).coerceIn(0, layout.layoutInput.text.length)
        val target = NoteEditorCaretScroll.targetScrollToRevealEditedLine(scrollState, viewportHeightPx, layout, transformed)
        // Already visible: drop the request instead of retrying.
        if (target == null) {
            referenceToReveal = null
            return@LaunchedEffect
        }
        scrollState.scrollTo(target.coerceIn(0, scrollState.maxValue))
        // Same as the maximized restore: the request is kept until the content is tall enough for
        // the full target.
        if (target <= scrollState.maxValue) {
            referenceToReveal = null
        }
    }

    // The formatting toolbar is only offered for editable HTML notes.
    val showFormattingToolbar = state.isHtml && editorState.isHtml && !state.isReadOnly
    val dropdownAnchorPosition = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> InterfaceDropdownAnchorPosition.BELOW
        ControlPanelPlacement.BOTTOM -> InterfaceDropdownAnchorPosition.ABOVE
    }

    if (formattingToolbarBridge != null) {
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
        // Clearing on dispose means the toolbar no longer holds this editor's state and apply
        // callback.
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
    // The disabled toolbar replaces the native one for the whole field, so the menu stays hidden
    // on every later selection.
    val textToolbar = if (allowSystemSelectionMenu) nativeTextToolbar else DisabledNoteSelectionTextToolbar

    LaunchedEffect(allowSystemSelectionMenu) {
        val selection = editorState.selection
        // A caret has no menu to refresh; only hiding is needed when the menu was turned off.
        if (selection.collapsed) {
            if (!allowSystemSelectionMenu) nativeTextToolbar.hide()
            return@LaunchedEffect
        }

        // Collapsing and restoring the selection across a yield makes the field see a selection
        // change and re-evaluate the menu with the toolbar now provided.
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

    val bodyTextStyle = TextStyle(
        color = interfaceColors.foreground,
        fontSize = baseFontSize,
        fontFamily = composeFontFamilyForName(style.fontName),
        lineHeight = lineHeight,
    )
    // The top gap follows the content scale, like the text size.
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

    // Mutable one-slot holder updated on positioning, so handlers read the current coordinates
    // without causing recomposition.
    val hostCoordinates = remember { arrayOfNulls<LayoutCoordinates>(1) }

    // Dictionary lookup of the selected word from the text context menu.
    val currentWordActivated = rememberUpdatedState(onWordActivated)
    val currentDictionaryLabel = rememberUpdatedState(stringResource(Res.string.note_selection_dictionary_lookup))
    val currentResolveDictionary = rememberUpdatedState<() -> ModuleHtmlWordActivation?> {
        resolveNoteWordActivation(wordActivationMode, highlightedDisplay, hostCoordinates, textLayoutResult, editorState)
    }
    // Built once; the label, resolver and callback are read through updated state at click time.
    val dictionaryMenuBuilder = remember {
        { builderScope: TextContextMenuBuilderScope ->
            with(builderScope) {
                item(
                    key = NoteDictionaryContextMenuItemKey,
                    label = currentDictionaryLabel.value,
                    onClick = {
                        currentResolveDictionary.value()?.let(currentWordActivated.value)
                        close()
                    },
                )
            }
        }
    }
    val currentDisplay = rememberUpdatedState(highlightedDisplay.text)

    // Read-only notes activate words through taps on the text.
    val readOnlyInterceptModifier = if (!state.isReadOnly) Modifier else {
        // Keyed only on the activation mode; the display text is read through state, so the
        // gesture loop is not restarted on every text change.
        Modifier.pointerInput(wordActivationMode) {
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

    // The dictionary entry needs word activation turned on and the selection menu allowed.
    val dictionaryEnabled = wordActivationMode != ModuleHtmlWordActivationMode.OFF && allowSystemSelectionMenu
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

    // The chosen toolbar is provided around the field so its selection menu uses it.
    CompositionLocalProvider(LocalTextToolbar provides textToolbar) {
        Box(modifier = editorViewportModifier) {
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
