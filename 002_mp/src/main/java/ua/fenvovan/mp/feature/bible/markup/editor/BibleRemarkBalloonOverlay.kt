/*
 * Shows a remark attached to a word of the Bible text as a balloon over the scroll viewport, in
 * read-only, expanded or editing form. BibleRemarkBalloonOverlay reads editorState, the
 * soft-keyboard inset and the anchor line's geometry. From them it picks the balloon's width and
 * height limits, its placement mode and, while editing, whether it sits above the anchor. It then
 * hands the body to BibleRemarkBalloonOverlayContent and BibleRemarkBalloonContent. These write
 * the overflow and expansion flags back through shared MutableState holders and report every user
 * action as a BibleWindowUiEvent through onEvent. While a delete or discard confirmation is
 * pending, only the dialog is composed and the balloon is removed.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.feature.bible.balloon.Balloon
import ua.fenvovan.mp.feature.bible.balloon.BalloonMaximize
import ua.fenvovan.mp.feature.bible.balloon.BalloonPlacementMode
import ua.fenvovan.mp.feature.bible.balloon.remarkBalloonEditingPlacementPlaceAbove
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.common.ui.control.UndoRedoEditArea
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_date_created
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_date_modified
import ua.fenvovan.mp.shared.generated.resources.bible_remark_selection_menu_edit
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Text
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.input.platformUsesSoftwareKeyboard
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.em
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.common.ui.gesture.studyContentScalePinchLayer
import ua.fenvovan.mp.feature.bible.balloon.BalloonInBodyMaximizeButton
import ua.fenvovan.mp.feature.bible.balloon.BalloonMaximizeButton
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.focus.caretArrowKeysStayInField
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.layout.rememberContentWidthText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import ua.fenvovan.mp.shared.generated.resources.bible_remark_delete_confirm_message
import ua.fenvovan.mp.shared.generated.resources.bible_remark_delete_confirm_title
import ua.fenvovan.mp.shared.generated.resources.bible_remark_discard_confirm_message
import ua.fenvovan.mp.shared.generated.resources.bible_remark_discard_confirm_title
import ua.fenvovan.mp.shared.generated.resources.bible_remark_timestamp_unknown
import ua.fenvovan.mp.shared.generated.resources.close
import ua.fenvovan.mp.shared.generated.resources.remark_continue_editing
import ua.fenvovan.mp.shared.generated.resources.remark_delete
import ua.fenvovan.mp.shared.generated.resources.remark_discard

/**
 * Width cap for a compact, non-editing balloon, as a share of contentWidthPx: a content width of
 * 1000 px gives a balloon at most 850 px wide.
 */
private const val RemarkBalloonMaxContentWidthFraction = 0.85f

private const val KeyboardSettledFrames = 3

private const val KeyboardSettleTimeoutMillis = 1_000L

/**
 * Entry composable. It owns the expansion and overflow flags, the full-height latch and the
 * latched placement side, and turns them into the size limits and placement mode passed to
 * Balloon. Nothing here writes editorState; every change is requested through onEvent, and the
 * next editorState drives the next composition.
 */
@Suppress("LongMethod")
@Composable
fun BibleRemarkBalloonOverlay(
    editorState: BibleRemarkEditorState,
    snapshot: BibleScrollLinesSnapshot,
    scrollController: BibleScrollController,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    contentWidthPx: Int,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    showTimestamps: Boolean,
    remarkEditingStartMode: BibleRemarkEditingStartMode,
    capitalizeSentences: Boolean,
    recognizeModuleAbbreviationsInReferences: Boolean,
    autoHyperlinkBibleReferencesAsYouType: Boolean,
    moduleLanguage: String,
    moduleAbbreviation: String,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    onBoundsInParentChanged: (Rect) -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
    /** When true, the maximize button is shown under the balloon instead of in its body. */
    showControlButtonsUnderBalloon: Boolean = false,
    /** True when the host Bible page is rendered edge-to-edge. */
    edgeToEdgeHost: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // wordKey keys the remembered flags below, so opening a different remark starts compact and
    // with no overflow recorded.
    val wordKey = editorState.wordKey

    // Whether THIS balloon instance is showing in expanded (maximized) mode.
    // Keyed on wordKey so it resets to COMPACT for a different remark's balloon.
    val expandedToHost = remember(wordKey) { mutableStateOf(false) }
    // True when the balloon body text overflows its frame in the current mode;
    // drives the maximize-button visibility condition.
    val contentOverflows = remember(wordKey) { mutableStateOf(false) }

    // Collapse the balloon back to COMPACT whenever editing begins.
    val editing = editorState.isEditing
    // The effect reruns on each change of the captured flag. Leaving editing does not restore an
    // earlier expansion, because the flag was already set to false when editing began.
    LaunchedEffect(editing) {
        if (editorState.isEditing) expandedToHost.value = false
    }

    // Back press is handled here only while no confirmation is pending.
    OverlayBackHandler(enabled = editorState.pendingConfirmation == null) {
        // A balloon expanded to the host is collapsed first; only a collapsed balloon closes.
        if (expandedToHost.value) {
            expandedToHost.value = false
        } else {
            onEvent(BibleWindowUiEvent.RemarkEditorDismissRequested)
        }
    }

    // The dialogs are composed before the early return, so they stay on screen while the balloon
    // itself is dropped.
    BibleRemarkEditorConfirmations(
        editorState = editorState,
        onDeleteConfirmed = { onEvent(BibleWindowUiEvent.RemarkEditorDeleteConfirmed) },
        onDiscardConfirmed = { onEvent(BibleWindowUiEvent.RemarkEditorDiscardConfirmed) },
        onConfirmationDismissed = { onEvent(BibleWindowUiEvent.RemarkEditorConfirmationDismissed) },
    )
    // Everything remembered after this point leaves the composition while a dialog is shown. When
    // the dialog closes, the full-height latch and the latched side start again from their initial
    // values, while expandedToHost and contentOverflows, remembered above, survive.
    if (editorState.pendingConfirmation != null) return

    val isExpanded = expandedToHost.value
    // While editing or expanded the balloon may use the full content width;
    // otherwise it is limited to a fraction of it.
    val maxContentWidthPx = if (isExpanded || editing) {
        // A zero content width stays 0 on this branch; only the compact branch below is forced up
        // to at least 1.
        contentWidthPx
    } else {
        (contentWidthPx * RemarkBalloonMaxContentWidthFraction).roundToInt().coerceAtLeast(1)
    }

    // The soft keyboard counts as visible while it has a bottom inset.
    val density = LocalDensity.current
    // The inset is read during composition, so the overlay recomposes as the keyboard inset
    // changes size.
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    // Any non-zero bottom inset counts, including partial values while the inset is still
    // changing.
    val keyboardVisible = imeBottomPx > 0

    // The latch is per-edit-session (keyed on `editing`): once the keyboard is
    // observed visible during the current session, the balloon stays at
    // full-viewport height until that edit ends.
    val editingFullHeightLatched = remember(editing) { mutableStateOf(false) }
    // This writes state during composition. The check on the latch makes the write happen once per
    // session, so the extra recomposition it triggers sees true and does not write again.
    if (editing && keyboardVisible && !editingFullHeightLatched.value) {
        editingFullHeightLatched.value = true
    }
    // If the keyboard hides partway through an edit, the latch keeps full height. The balloon
    // therefore does not drop back to half the viewport until editing ends and the latch is
    // re-created.
    val editingFullHeight = keyboardVisible || editingFullHeightLatched.value

    // Editing without full height gets half of the viewport; otherwise the whole viewport.
    val maxContentHeightPx = if (editing && editingFullHeight) {
        // Example: with a 1200 px viewport, editing at full height allows 1200 px and editing
        // without it allows 600 px. A viewport of 0 or 1 px still yields 1.
        viewportHeightPx.coerceAtLeast(1)
    } else if (editing) {
        (viewportHeightPx / 2).coerceAtLeast(1)
    } else {
        viewportHeightPx.coerceAtLeast(1)
    }

    // Geometry of the remark anchor's line in the current snapshot, if any.
    val anchorGeometry = remember(snapshot.lines, wordKey) {
        // The geometry is recomputed only when the snapshot's lines or the word change, not on
        // scroll; the scroll offset is subtracted later wherever a viewport Y is needed. The
        // result may be null, and every use below has a fallback for that.
        snapshot.remarkAnchorGeometry(wordKey)
    }

    // Latched placement side (above/below) for editing mode. It is seeded when the
    // effect starts and then handed to a collector observing scroll progress.
    val editingLatchedPlaceAbove: MutableState<Boolean?> =
        remember(wordKey, editing) { mutableStateOf(null) }
    // The effect exists only while editing, so leaving editing cancels it together with the scroll
    // collector it runs.
    if (editing) {
        // The coroutine below is long-lived, so it reads snapshot, controller and full-height flag
        // through these holders and sees current values without restarting on each change.
        val latestSnapshot = rememberUpdatedState(snapshot)
        val latestScrollController = rememberUpdatedState(scrollController)
        val latestEditingFullHeight = rememberUpdatedState(editingFullHeight)
        // A restart happens when the word, the editing flag, the viewport height or the
        // full-height flag changes, and each restart seeds the latched side again from the
        // anchor's current position.
        LaunchedEffect(wordKey, editing, viewportHeightPx, editingFullHeight) {
            run {
                val geometry = latestSnapshot.value.remarkAnchorGeometry(editorState.wordKey)
                // With no geometry, the latch keeps its value, which is null at the start of a
                // session, and the composition-time fallback below supplies a side instead.
                if (geometry != null) {
                    // Anchor line top in viewport coordinates.
                    val anchorLineTopY = geometry.lineTopInContentSpace -
                        latestScrollController.value.drawOffsetPx
                    // keyboardVisible receives the latched full-height flag rather than the raw
                    // inset, so the side stays consistent with the height mode chosen above.
                    editingLatchedPlaceAbove.value = remarkBalloonEditingPlacementPlaceAbove(
                        keyboardVisible = latestEditingFullHeight.value,
                        anchorLineTopViewportY = anchorLineTopY,
                        anchorLineHeightPx = geometry.lineHeightPx,
                        viewportHeightPx = viewportHeightPx,
                    )
                }
            }
            // snapshotFlow emits each change of isScrollInProgress, and collect keeps the effect
            // suspended until it is cancelled. The collector gets the same state holders and the
            // latch holder, so placement can be re-evaluated as scrolling starts and stops.
            snapshotFlow { latestScrollController.value.scrollableState.isScrollInProgress }
                .collect(
                    BibleRemarkBalloonPlacementCollector(
                        editorState,
                        viewportHeightPx,
                        latestSnapshot,
                        latestScrollController,
                        latestEditingFullHeight,
                        editingLatchedPlaceAbove,
                    )
                )
        }
    }
    // While editing: above when at full height, else the latched side, else
    // computed from the current anchor position. Not editing: null.
    val editingPlacementPlaceAbove: Boolean? = if (editing) {
        // At full height the balloon always goes above, whatever side was latched.
        if (editingFullHeight) {
            true
        } else {
            // On the first frame of a session, before the effect has seeded the latch, or when no
            // geometry was found, the side is computed from the current scroll position. Missing
            // geometry is treated as a line at Y 0 with zero height.
            editingLatchedPlaceAbove.value
                ?: remarkBalloonEditingPlacementPlaceAbove(
                    keyboardVisible = false,
                    anchorLineTopViewportY = anchorGeometry?.let {
                        it.lineTopInContentSpace - scrollController.drawOffsetPx
                    } ?: 0f,
                    anchorLineHeightPx = anchorGeometry?.lineHeightPx ?: 0,
                    viewportHeightPx = viewportHeightPx,
                )
        }
    } else {
        // Outside editing, null tells Balloon that no editing placement side applies.
        null
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While editing, the key is (true, Unit), so a change of wordKey mid-edit does not rebuild
        // the subtree. Outside editing, a new wordKey recreates it, which drops the body's scroll
        // and undo state. Toggling editing also recreates the subtree.
        key(editing, if (editing) Unit else wordKey) {
            // The maximize button is never shown while editing.
            val showMaximizeButton = !editing && BalloonMaximize.shouldShowButton(
                expandedToHost = expandedToHost.value,
                contentOverflows = contentOverflows.value,
            )
            // The two flags are mutually exclusive, so the button is drawn in at most one place.
            val maximizeUnderBalloon = showMaximizeButton && showControlButtonsUnderBalloon
            val maximizeInBody = showMaximizeButton && !showControlButtonsUnderBalloon

            // The anchor inputs are lambdas, so Balloon reads scrollController.drawOffsetPx when
            // it calls them rather than a value fixed at composition.
            Balloon(
                anchorCenterXViewport = {
                    anchorCenterXInViewport(
                        anchorGeometry = anchorGeometry,
                        viewportWidthPx = viewportWidthPx,
                    )
                },
                anchorLineTopViewportY = {
                    anchorGeometry?.lineTopInContentSpace?.minus(scrollController.drawOffsetPx)
                },
                anchorLineHeightPx = { anchorGeometry?.lineHeightPx ?: 0 },
                anchorGeometry = anchorGeometry,
                scrollController = scrollController,
                viewportWidthPx = viewportWidthPx,
                viewportHeightPx = viewportHeightPx,
                maxContentWidthPx = maxContentWidthPx,
                maxContentHeightPx = maxContentHeightPx,
                // Placement mode:
                // • editing + full height      → EDITING_FILL_VIEWPORT
                // • editing                    → EDITING_HALF_SCREEN
                // • idle + expanded to host    → HOST_FILL
                // • idle                       → COMPACT
                placementMode = when {
                    // The editing cases are checked first, so expandedToHost has no effect on
                    // placement while editing.
                    editing && editingFullHeight -> BalloonPlacementMode.EDITING_FILL_VIEWPORT
                    editing -> BalloonPlacementMode.EDITING_HALF_SCREEN
                    expandedToHost.value -> BalloonPlacementMode.HOST_FILL
                    else -> BalloonPlacementMode.COMPACT
                },
                editingLatchedPlaceAbove = editingPlacementPlaceAbove,
                edgeToEdgeHost = edgeToEdgeHost,
                onBoundsInParentChanged = onBoundsInParentChanged,
                modifier = Modifier.fillMaxSize(),
                buttons = if (maximizeUnderBalloon) {
                    {
                        // The button receives the current flag plus expand and restore callbacks
                        // that write expandedToHost directly.
                        BalloonMaximizeButton(
                            expandedToHost.value,
                            { expandedToHost.value = true },
                            { expandedToHost.value = false },
                        )
                    }
                } else {
                    // Null means Balloon draws no button area beneath the body.
                    null
                },
            ) {
                // expandedToHost and contentOverflows are passed as holders, so the body can
                // change them. Those writes recompose this overlay and may show or hide the
                // maximize button.
                BibleRemarkBalloonOverlayContent(
                    editorState = editorState,
                    pinchChangesContentScale = pinchChangesContentScale,
                    contentScalePercentage = contentScalePercentage,
                    contentScalePreviewPercentage = contentScalePreviewPercentage,
                    onContentScalePreviewChanged = onContentScalePreviewChanged,
                    onContentScaleCommitted = onContentScaleCommitted,
                    expandedToHost = expandedToHost,
                    showTimestamps = showTimestamps,
                    remarkEditingStartMode = remarkEditingStartMode,
                    capitalizeSentences = capitalizeSentences,
                    recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
                    autoHyperlinkBibleReferencesAsYouType = autoHyperlinkBibleReferencesAsYouType,
                    moduleLanguage = moduleLanguage,
                    moduleAbbreviation = moduleAbbreviation,
                    recognizeBibleReferences = recognizeBibleReferences,
                    maxContentHeightPx = maxContentHeightPx,
                    contentOverflows = contentOverflows,
                    onEvent = onEvent,
                    maximizeInBody = maximizeInBody,
                )
            }
        }
    }
}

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
    // Density converts the pixel height limit into dp for heightIn.
    val density = LocalDensity.current
    // A single requester for the lifetime of this body; it is attached to the text field so the
    // editing effect below can focus it.
    val focusRequester = remember {
        FocusRequester()
    }
    val keyboardController = LocalSoftwareKeyboardController.current
    val remarkTextStyle = rememberRemarkBalloonTextStyle(contentScalePercentage)
    // The scroll state doubles as the overflow probe: its maxValue is above 0 only when the
    // read-only body is taller than maxBodyHeight.
    val bodyScrollState = rememberScrollState()
    // Example: 600 px at density 2 gives 300 dp.
    val maxBodyHeight = with(density) { maxHeightPx.toDp() }
    val hyperlinkColor = interfaceStyleColors().hyperlink
    // The undo history is re-seeded only when the edited word or the editing mode changes;
    // later draft changes are synced into it.
    val undoState = remember(editorState.initialWordKey, editorState.isEditing) {
        TextFieldUndoState(editorState.draftText)
    }
    undoState.syncFromOwner(editorState.draftText)
    val onUndo: () -> Unit = remember(undoState, onDraftTextChanged) {
        {
            // undo returns null when there is nothing to undo, so only real text changes go
            // upward, through the same draft callback that typing uses.
            undoState.undo()?.let(onDraftTextChanged)
        }
    }
    // Redo mirrors undo: a null result sends no draft change. Both lambdas are remembered against
    // the undo state and callback, so they keep their identity across recompositions.
    val onRedo: () -> Unit = remember(undoState, onDraftTextChanged) {
        {
            undoState.redo()?.let(onDraftTextChanged)
        }
    }
    // Because the state is keyed on the draft text, every keystroke starts with an empty list.
    // References computed for old text are therefore never applied to new text; the effect below
    // fills the list for the current draft.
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
        // Each new draft or settings change cancels the running recognition and starts another
        // one. The auto-hyperlink flag is not a key, but turning it off removes the effect from
        // the composition.
        LaunchedEffect(
            editorState.draftText,
            moduleLanguage,
            moduleAbbreviation,
            recognizeModuleAbbreviationsInReferences,
        ) {
            // A blank draft skips recognition and leaves the list empty.
            val recognized = if (editorState.draftText.isBlank()) {
                emptyList()
            } else {
                recognizeBibleReferences(
                    editorState.draftText,
                    moduleLanguage.ifBlank { "en" },
                    recognizeModuleAbbreviationsInReferences,
                    moduleAbbreviation,
                )
            }
            // The assignment reaches the state holder remembered for the current keys, and those
            // match this effect's run.
            editingReferences = recognized
        }
    }
    // A transformation is built only when references were found, so a field with no references
    // uses VisualTransformation.None.
    val editingVisualTransformation = if (editorState.isEditing && autoHyperlinkBibleReferencesAsYouType &&
        editingReferences.isNotEmpty()
    ) {
        // The transformation is rebuilt only when the reference list or the hyperlink color
        // changes.
        remember(editingReferences, hyperlinkColor) {
            RemarkReferenceVisualTransformation(editingReferences, hyperlinkColor)
        }
    } else {
        null
    }
    // The body is reported as pending for as long as rememberAwaitingSoftwareKeyboard returns
    // true, which lasts until the keyboard inset appears or the fallback delay passes.
    BalloonContentReadiness.ReportPending(rememberAwaitingSoftwareKeyboard(editorState.isEditing))
    // The effect runs on every switch between editing and viewing. If no software keyboard
    // controller exists, only focus is requested.
    LaunchedEffect(editorState.isEditing) {
        if (editorState.isEditing) {
            focusRequester.requestFocus()
            keyboardController?.show()
        } else {
            keyboardController?.hide()
        }
    }
    // Timestamps need both the user setting and the rule from the editor state.
    val shouldShowTimestamps = showTimestamps && shouldShowRemarkTimestamps(editorState)
    // Overflow is counted only in read-only mode, because the editing body fills the height
    // instead of scrolling within a cap.
    val hasOverflow = !editorState.isEditing && bodyScrollState.maxValue > 0
    // The effect below is keyed only on hasOverflow, so it reads the callback through this holder
    // to always call the latest one.
    val currentOnContentOverflowChanged by rememberUpdatedState(onContentOverflowChanged)
    // The effect runs once at first composition and again each time the flag flips. Layout sets
    // maxValue, so the first report can be false, with true following once the body has been
    // measured.
    LaunchedEffect(hasOverflow) {
        currentOnContentOverflowChanged(hasOverflow)
    }
    // The label and callback are held as State because the menu builder below is remembered once
    // and reads them at menu-build time.
    val editMenuLabel = rememberUpdatedState(stringResource(Res.string.bible_remark_selection_menu_edit))
    val latestOnEditRequested = rememberUpdatedState(onEditRequested)
    // The builder is remembered without keys; it stays current only because it reads through the
    // two State holders.
    val editMenuBuilder: TextContextMenuBuilderScope.() -> Unit = remember {
        {
            addRemarkEditMenuItems(editMenuLabel, latestOnEditRequested)
        }
    }
    Column(
        modifier = Modifier
            .then(
                if (editorState.isEditing) {
                    Modifier
                } else {
                    // The stored mode is passed through effectiveStartMode before choosing a
                    // gesture. Keying pointerInput on the setting restarts gesture detection when
                    // it changes. MENU_ONLY adds no gesture, so editing can start only from the
                    // selection menu.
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
                    // The editing body takes the full height given to it, while the read-only body
                    // is capped at maxBodyHeight and scrolls within it.
                    Modifier.fillMaxHeight()
                } else {
                    Modifier.heightIn(max = maxBodyHeight)
                },
            )
            .verticalScroll(bodyScrollState),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (editorState.isEditing) {
            // The flags are read from the undo history on each composition, so the undo and redo
            // controls follow every edit.
            val canUndo = undoState.history.canUndo
            val canRedo = undoState.history.canRedo
            // The current TextFieldValue is passed as a positional argument after the undo and
            // redo callbacks, which are wrapped in lambdas remembered against the originals.
            UndoRedoEditArea(
                canUndo = canUndo,
                canRedo = canRedo,
                onUndo = remember(onUndo) { { onUndo() } },
                onRedo = remember(onRedo) { { onRedo() } },
                undoState.value,
                Modifier.fillMaxWidth().weight(1f, fill = true),
            ) {
                BibleRemarkEditingField(
                    undoState = undoState,
                    focusRequester = focusRequester,
                    editingVisualTransformation = editingVisualTransformation,
                    capitalizeSentences = capitalizeSentences,
                    onDraftTextChanged = onDraftTextChanged,
                    remarkTextStyle = remarkTextStyle,
                )
            }
        } else {
            // The read-only text is selectable, and the edit entry is added to its context menu
            // only where RemarkSelectionEditMenu reports support.
            SelectionContainer(
                modifier = Modifier
                    .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
                    .then(if (RemarkSelectionEditMenu.isSupported) Modifier.appendTextContextMenuComponents(editMenuBuilder) else Modifier),
            ) {
                BibleRemarkDraftText(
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
        // Timestamps sit below the body in both modes, above the edit actions.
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
            // Delete appears only for a remark that already existed. Save stays disabled while the
            // draft is blank, so this button never saves empty text.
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

/**
 * How long the body waits for the software keyboard to appear before it stops reporting itself as
 * pending.
 */
private const val RemarkBalloonSoftwareKeyboardFallbackMillis: Long = 1_000L

@Composable
private fun rememberAwaitingSoftwareKeyboard(editing: Boolean): Boolean {
    // Keyed on the editing flag, so each new edit session starts waiting again. Outside editing,
    // or on platforms without a software keyboard, it starts and stays false.
    var awaiting by remember(editing) {
        mutableStateOf(editing && platformUsesSoftwareKeyboard)
    }
    if (awaiting) {
        val imeInsets = WindowInsets.ime
        val density = LocalDensity.current
        // The effect is composed only while waiting, and setting awaiting to false below removes
        // it.
        LaunchedEffect(imeInsets, density) {
            // Stop waiting once the keyboard shows up or the fallback timeout passes.
            withTimeoutOrNull(RemarkBalloonSoftwareKeyboardFallbackMillis) {
                // first { it } suspends until the inset's bottom first becomes positive;
                // withTimeoutOrNull returns null after the fallback delay instead of throwing.
                snapshotFlow { imeInsets.getBottom(density) > 0 }.first { it }
            }
            // This runs on both outcomes, whether the keyboard appeared or the time ran out, so
            // waiting always ends.
            awaiting = false
        }
    }
    // Example: on a platform without a software keyboard this returns false at once, and nothing
    // is reported as pending.
    return awaiting
}

@Composable
private fun RemarkBalloonEditActions(
    showDelete: Boolean,
    saveEnabled: Boolean,
    onSaveRequested: () -> Unit,
    onCancelRequested: () -> Unit,
    onDeleteRequested: () -> Unit,
) {
    // The minimum size applies to the Delete and Cancel buttons; Save keeps its own default size.
    val compactActionModifier = Modifier.defaultMinSize(
        UiDimensions.iconButtonSize,
        UiDimensions.iconButtonSize,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showDelete) {
            DestructiveActionButton(
                onClick = onDeleteRequested,
                modifier = compactActionModifier,
            ) {
                Text("Delete")
            }
        }
        // The weighted spacer pushes Cancel and Save to the end of the row, with Delete, when
        // present, at the start.
        Spacer(modifier = Modifier.weight(1f))
        SecondaryActionButton(
            onClick = onCancelRequested,
            modifier = compactActionModifier,
        ) {
            Text("Cancel")
        }
        PrimaryActionButton(
            onClick = onSaveRequested,
            enabled = saveEnabled,
        ) {
            Text("Save")
        }
    }
}

@Composable
@JvmName("RemarkTimestampRowOrNone")
private fun RemarkTimestampRow(
    label: String,
    value: String?,
) {
    // In this nullable overload, a null or blank value draws nothing at all.
    if (value.isNullOrBlank()) return
    // Label and value are drawn on one line in the ancillary text color.
    Text(
        text = "$label: $value",
        color = interfaceStyleColors().ancillaryText,
    )
}

@Composable
private fun rememberRemarkBalloonTextStyle(contentScalePercentage: Int): TextStyle {
    val appearanceStyle = LocalAppearanceStyle.current
    // The multiplier is derived from the percentage on each composition, but the style is rebuilt
    // only when one of the keys below changes.
    val contentScaleMultiplier = WorkspaceContentScale.multiplier(contentScalePercentage)
    val density = LocalDensity.current
    val useNightMode = useAppearanceNightMode()
    // The font size is converted with the current density, so density and fontScale are keys as
    // well as the appearance style and night mode.
    return remember(
        appearanceStyle,
        useNightMode,
        contentScaleMultiplier,
        density.density,
        density.fontScale,
    ) {
        // The study body style is resolved against the interface appearance and converted with the
        // content scale applied. The inputs and the resulting pixel font size are logged each time
        // the style is rebuilt.
        appearanceStyle.study.resolvedBodyTextStyle(
            appearanceStyle.interfaceAppearance,
        ).toComposeTextStyle(
            useNightMode = useNightMode,
            contentScaleMultiplier = contentScaleMultiplier,
            lineHeightEm = appearanceStyle.study.lineHeightEm(),
            density = density,
        ).also { textStyle ->
            // #region agent log
            agentDebugLog(
                location = "remarkBalloon",
                message = "text style",
                data =
                    mapOf(
                        "sizeDp" to appearanceStyle.study.bodyTextStyle.textSizeDp.toString(),
                        "font" to appearanceStyle.study.bodyTextStyle.fontName,
                        "scale" to contentScaleMultiplier.toString(),
                        "density" to density.density.toString(),
                        "fontScale" to density.fontScale.toString(),
                        "fontPx" to with(density) { textStyle.fontSize.toPx() }.toString(),
                        "lineHeightEm" to appearanceStyle.study.lineHeightEm().toString(),
                    ),
                hypothesisId = "BTS",
            )
            // #endregion
        }
    }
}

private fun StyleTextStyle.toComposeTextStyle(
    useNightMode: Boolean,
    contentScaleMultiplier: Float,
    lineHeightEm: Float,
    density: Density,
): TextStyle {
    // Example: a 16 dp text size at a multiplier of 1.25 gives 20 before conversion to a font
    // size.
    val scaledSize = textSizeDp * contentScaleMultiplier
    // The color is resolved for day or night, and the line height is given in em, so it scales
    // with the font size.
    return TextStyle(
        color = color.resolveArgb(useNightMode).toComposeColorFromArgb(),
        fontSize = density.styleFontSize(scaledSize),
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        lineHeight = lineHeightEm.em,
    )
}

/**
 * A new remark never shows timestamps. An existing one shows them whenever it is not being edited;
 * while editing, it shows them only if at least one timestamp is non-blank.
 */
private fun shouldShowRemarkTimestamps(editorState: BibleRemarkEditorState): Boolean =
    editorState.hadExistingRemark &&
        (
            !editorState.isEditing ||
                !editorState.dateCreatedIso.isNullOrBlank() ||
                !editorState.dateModifiedIso.isNullOrBlank()
        )

/**
 * The anchor tip's content-space X is used as-is for the viewport X, with no horizontal offset
 * subtracted. Without geometry the balloon centers on the viewport: a width of 1080 px gives 540.
 */
private fun anchorCenterXInViewport(
    anchorGeometry: BibleRemarkAnchorGeometry?,
    viewportWidthPx: Int,
): Float =
    anchorGeometry?.tipInContentSpace?.x
        ?: (viewportWidthPx / 2f)

@Composable
private fun BibleRemarkBalloonOverlayContent(
    editorState: BibleRemarkEditorState,
    pinchChangesContentScale: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onContentScalePreviewChanged: (Int?) -> Unit,
    onContentScaleCommitted: (Int) -> Unit,
    expandedToHost: MutableState<Boolean>,
    showTimestamps: Boolean,
    remarkEditingStartMode: BibleRemarkEditingStartMode,
    capitalizeSentences: Boolean,
    recognizeModuleAbbreviationsInReferences: Boolean,
    autoHyperlinkBibleReferencesAsYouType: Boolean,
    moduleLanguage: String,
    moduleAbbreviation: String,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    maxContentHeightPx: Int,
    contentOverflows: MutableState<Boolean>,
    onEvent: (BibleWindowUiEvent) -> Unit,
    maximizeInBody: Boolean
) {
    // The body fills the balloon while editing or when expanded to the host.
    val fillPlacedBody = editorState.isEditing || expandedToHost.value
    // The pinch layer wraps the whole body, so a pinch anywhere on it can preview and commit a new
    // content scale. The Box fills the balloon only while editing or expanded.
    Box(
        Modifier
            .let { if (fillPlacedBody) it.fillMaxSize() else it }
            .studyContentScalePinchLayer(
                pinchChangesContentScale,
                contentScalePercentage,
                contentScalePreviewPercentage,
                onContentScalePreviewChanged,
                onContentScaleCommitted
            )
    ) {
        // Each body callback is turned into one BibleWindowUiEvent, except the overflow report,
        // which writes the shared contentOverflows flag.
        BibleRemarkBalloonContent(
            editorState = editorState,
            showTimestamps = showTimestamps,
            remarkEditingStartMode = remarkEditingStartMode,
            capitalizeSentences = capitalizeSentences,
            recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
            autoHyperlinkBibleReferencesAsYouType = autoHyperlinkBibleReferencesAsYouType,
            moduleLanguage = moduleLanguage,
            moduleAbbreviation = moduleAbbreviation,
            recognizeBibleReferences = recognizeBibleReferences,
            contentScalePercentage = contentScalePercentage,
            maxHeightPx = maxContentHeightPx,
            fillMaxWidth = fillPlacedBody,
            onContentOverflowChanged = { overflows -> contentOverflows.value = overflows },
            onDraftTextChanged = { text -> onEvent(BibleWindowUiEvent.RemarkEditorDraftChanged(text)) },
            onEditRequested = { onEvent(BibleWindowUiEvent.RemarkEditorEditRequested) },
            onSaveRequested = { onEvent(BibleWindowUiEvent.RemarkEditorSaveRequested) },
            onCancelRequested = { onEvent(BibleWindowUiEvent.RemarkEditorCancelRequested) },
            onDeleteRequested = { onEvent(BibleWindowUiEvent.RemarkEditorDeleteRequested) },
            onReferenceActivated = { reference: RecognizedReference ->
                onEvent(BibleWindowUiEvent.RemarkReferenceActivated(reference))
            }
        )
        // Maximize/restore button overlaid on the body.
        if (maximizeInBody) {
            // The in-body button is drawn after the body, so it sits on top of the text.
            BalloonInBodyMaximizeButton(
                expandedToHost.value,
                { expandedToHost.value = true },
                { expandedToHost.value = false }
            )
        }
    }
}

// Appends the "edit remark" entry to the selection context menu; choosing it closes the menu first.
private fun TextContextMenuBuilderScope.addRemarkEditMenuItems(
    editMenuLabel: State<String>,
    latestOnEditRequested: State<() -> Unit>,
) {
    // A separator sets the edit entry apart from the platform's own selection entries.
    separator()
    // The menu session is closed before editing is requested, so the menu is not left open as the
    // balloon switches to the editor.
    RemarkSelectionEditMenu.addEditItem(this, editMenuLabel.value) { session ->
        session.close()
        latestOnEditRequested.value()
    }
}

@Composable
private fun BibleRemarkEditingField(
    undoState: TextFieldUndoState,
    focusRequester: FocusRequester,
    editingVisualTransformation: RemarkReferenceVisualTransformation?,
    capitalizeSentences: Boolean,
    onDraftTextChanged: (String) -> Unit,
    remarkTextStyle: TextStyle,
) {
    // The key handler is created once per undo state, so it always acts on the history currently
    // shown in the field.
    val onPreviewKeyEvent =
        remember(undoState) {
            BibleRemarkBalloonKeyHandler(undoState)
        }

    OutlinedTextField(
        value = undoState.value,
        onValueChange = { updatedValue: TextFieldValue ->
            if (undoState.onValueChange(updatedValue)) {
                onDraftTextChanged(updatedValue.text)
            }
        },
        modifier = Modifier
            .trackSoftwareKeyboardFocus()
            .focusRequester(focusRequester)
            .caretArrowKeysStayInField()
            .onPreviewKeyEvent(onPreviewKeyEvent)
            .padding(horizontal = 2.dp),
        textStyle = remarkTextStyle,
        visualTransformation = editingVisualTransformation ?: VisualTransformation.None,
        keyboardOptions =
            KeyboardOptions(
                capitalization =
                    if (capitalizeSentences) {
                        // Sentence capitalization is only a hint to the keyboard; the text itself
                        // is not changed here.
                        KeyboardCapitalization.Sentences
                    } else {
                        KeyboardCapitalization.None
                    },
            ),
        colors = interfaceTextFieldColors(),
    )
}

@Composable
private fun BibleRemarkDraftText(
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    editorState: BibleRemarkEditorState,
    remarkTextStyle: TextStyle,
    moduleLanguage: String,
    moduleAbbreviation: String,
    recognizeModuleAbbreviationsInReferences: Boolean,
    onReferenceActivated: (RecognizedReference) -> Unit,
    fillMaxWidth: Boolean,
) {
    // With a recognizer, the read-only text gets clickable reference links and wraps to its
    // content width unless the body fills the balloon.
    if (recognizeBibleReferences != null) {
        BibleRemarkHyperlinkedText(
            text = editorState.draftText,
            textStyle = remarkTextStyle,
            moduleLanguage = moduleLanguage,
            moduleAbbreviation = moduleAbbreviation,
            recognizeModuleAbbreviations = recognizeModuleAbbreviationsInReferences,
            recognizeBibleReferences = recognizeBibleReferences,
            clickable = true,
            onBibleReferenceClick = onReferenceActivated,
            wrapToContentWidth = !fillMaxWidth,
        )
        return
    }

    // Without a recognizer, plain text is used, and it shrinks to its content width unless the
    // body fills the balloon.
    val contentWidthText = rememberContentWidthText()
    Text(
        // A blank draft still takes up one line.
        text = editorState.draftText.ifBlank { " " },
        modifier = if (fillMaxWidth) Modifier else contentWidthText.modifier,
        style = remarkTextStyle,
        color = interfaceStyleColors().foreground,
        onTextLayout = contentWidthText.onTextLayout,
    )
}

@Composable
private fun DeleteConfirmationButton(
    onDeleteConfirmed: () -> Unit,
    content: @Composable () -> Unit,
) {
    DestructiveActionButton(onClick = onDeleteConfirmed) {
        content()
    }
}

@Composable
private fun BibleRemarkEditorConfirmations(
    editorState: BibleRemarkEditorState?,
    onDeleteConfirmed: () -> Unit,
    onDiscardConfirmed: () -> Unit,
    onConfirmationDismissed: () -> Unit,
) {
    // A null editor state and no pending confirmation are handled the same way: no dialog.
    when (editorState?.pendingConfirmation) {
        // Tapping outside the dialog and pressing its close button both send the same dismissed
        // event.
        BibleRemarkEditorConfirmation.DELETE_REMARK -> AlertDialog(
            onDismissRequest = onConfirmationDismissed,
            title = { Text(text = stringResource(Res.string.bible_remark_delete_confirm_title)) },
            text = { Text(text = stringResource(Res.string.bible_remark_delete_confirm_message)) },
            confirmButton = {
                DestructiveActionButton(onClick = onDeleteConfirmed) {
                    Text(text = stringResource(Res.string.remark_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = onConfirmationDismissed) {
                    Text(text = stringResource(Res.string.close))
                }
            },
        )

        // Discard asks before unsaved edits are thrown away; the dismiss button lets the user keep
        // editing.
        BibleRemarkEditorConfirmation.DISCARD_CHANGES -> AlertDialog(
            onDismissRequest = onConfirmationDismissed,
            title = { Text(text = stringResource(Res.string.bible_remark_discard_confirm_title)) },
            text = { Text(text = stringResource(Res.string.bible_remark_discard_confirm_message)) },
            confirmButton = {
                DestructiveActionButton(onClick = onDiscardConfirmed) {
                    Text(text = stringResource(Res.string.remark_discard))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = onConfirmationDismissed) {
                    Text(text = stringResource(Res.string.remark_continue_editing))
                }
            },
        )

        null -> Unit
    }
}

@Composable
private fun RemarkTimestampRow(
    label: String,
    value: String,
) {
    // A blank value shows a localized placeholder rather than an empty line.
    val localizedValue = if (value.isBlank()) {
        stringResource(Res.string.bible_remark_timestamp_unknown)
    } else {
        // The formatting is remembered per value. The text is parsed as an ISO instant and shown
        // in the system time zone, with a medium-style date and a short-style time in the default
        // locale.
        remember(value) {
            // If the value cannot be parsed, the raw string is shown instead.
            runCatching {
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(value))
            }.getOrElse { value }
        }
    }

    // The label and value are stacked in two lines, with the label in a smaller, muted style.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = localizedValue,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
