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

/**
 * For example, a 1000 px content width gives an 850 px compact balloon. coerceAtLeast(1) keeps the
 * width positive when the content width is 0.
 */
private const val RemarkBalloonMaxContentWidthFraction = 0.85f

private const val KeyboardSettledFrames = 3

private const val KeyboardSettleTimeoutMillis = 1_000L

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
    onContentScalePreviewChanged: (Int) -> Unit = {},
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
    val wordKey = editorState.wordKey

    // Whether THIS balloon instance is showing in expanded (maximized) mode.
    // Keyed on wordKey so it resets to COMPACT for a different remark's balloon.
    val expandedToHost = remember(wordKey) { mutableStateOf(false) }
    // True when the balloon body text overflows its frame in the current mode;
    // drives the maximize-button visibility condition.
    val contentOverflows = remember(wordKey) { mutableStateOf(false) }

    // Collapse the balloon back to COMPACT whenever editing begins.
    val editing = editorState.isEditing
    LaunchedEffect(editing) {
        // This reads the live flag, so only the switch into editing collapses the balloon, not the
        // switch out of it.
        if (editorState.isEditing) expandedToHost.value = false
    }

    // Back press is handled here only while no confirmation is pending.
    OverlayBackHandler(enabled = editorState.pendingConfirmation == null) {
        onBackPressed(onEvent, expandedToHost)
    }

    BibleRemarkEditorConfirmations(
        editorState = editorState,
        onDelete = { onEvent(BibleWindowUiEvent.RemarkEditorDeleteConfirmed) },
        onDiscard = { onEvent(BibleWindowUiEvent.RemarkEditorDiscardConfirmed) },
        onDismiss = { onEvent(BibleWindowUiEvent.RemarkEditorConfirmationDismissed) },
    )
    // While a confirmation is pending the balloon is not composed at all. The state remembered
    // above stays, but everything inside the Box is discarded.
    if (editorState.pendingConfirmation != null) return

    val isExpanded = expandedToHost.value
    // While editing or expanded the balloon may use the full content width;
    // otherwise it is limited to a fraction of it.
    val maxContentWidthPx = if (isExpanded || editing) {
        contentWidthPx
    } else {
        (contentWidthPx * RemarkBalloonMaxContentWidthFraction).roundToInt().coerceAtLeast(1)
    }

    // The soft keyboard counts as visible while it has a bottom inset.
    val density = LocalDensity.current
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    val keyboardVisible = imeBottomPx > 0

    // The latch is per-edit-session (keyed on `editing`): once the keyboard is
    // observed visible during the current session, the balloon stays at
    // full-viewport height until that edit ends.
    val editingFullHeightLatched = remember(editing) { mutableStateOf(false) }
    // This state is written during composition, and only once per session. Because the state is
    // remembered per value of `editing`, a new session starts unlatched. If the keyboard hides
    // mid-edit, the latch keeps full height instead of dropping back to half screen.
    if (editing && keyboardVisible && !editingFullHeightLatched.value) {
        editingFullHeightLatched.value = true
    }
    val editingFullHeight = keyboardVisible || editingFullHeightLatched.value

    // Editing without full height gets half of the viewport; otherwise the whole viewport.
    val maxContentHeightPx = if (editing && editingFullHeight) {
        // For example, a 1600 px viewport gives 1600 here and 800 in the half-screen case. Both
        // results are at least 1 px.
        viewportHeightPx.coerceAtLeast(1)
    } else if (editing) {
        (viewportHeightPx / 2).coerceAtLeast(1)
    } else {
        viewportHeightPx.coerceAtLeast(1)
    }

    // Geometry of the remark anchor's line in the current snapshot, if any.
    val anchorGeometry = remember(snapshot.lines, wordKey) {
        snapshot.remarkAnchorGeometry(wordKey)
    }

    // Latched placement side (above/below) for editing mode. It is seeded when the
    // effect starts and then handed to a collector observing scroll progress.
    val editingLatchedPlaceAbove: MutableState<Boolean?> =
        remember(wordKey, editing) { mutableStateOf(null) }
    if (editing) {
        // These updated-state holders let the long-running effect below read the current snapshot,
        // controller and height flag without restarting on every recomposition.
        val latestSnapshot = rememberUpdatedState(snapshot)
        val latestScrollController = rememberUpdatedState(scrollController)
        val latestEditingFullHeight = rememberUpdatedState(editingFullHeight)
        // Restarting on a viewport or full-height change reseeds the side. The state itself is
        // keyed only on wordKey and editing, so a prior value survives a restart.
        LaunchedEffect(wordKey, editing, viewportHeightPx, editingFullHeight) {
            run {
                val geometry = latestSnapshot.value.remarkAnchorGeometry(editorState.wordKey)
                // With no anchor geometry the latched side keeps whatever value it already had,
                // possibly null.
                if (geometry != null) {
                    // Anchor line top in viewport coordinates.
                    val anchorLineTopY = geometry.lineTopInContentSpace -
                        latestScrollController.value.drawOffsetPx
                    editingLatchedPlaceAbove.value = remarkBalloonEditingPlacementPlaceAbove(
                        keyboardVisible = latestEditingFullHeight.value,
                        anchorLineTopY = anchorLineTopY,
                        anchorLineHeightPx = geometry.lineHeightPx,
                        viewportHeightPx = viewportHeightPx,
                    )
                }
            }
            // collect suspends for the whole effect lifetime, so the collector keeps receiving
            // scroll start and stop changes until the effect is cancelled.
            snapshotFlow { latestScrollController.value.scrollableState.isScrollInProgress }
                .collect(
                    BibleRemarkPlacementCollector(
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
        // At full height the balloon is always above, and the latched side is ignored.
        if (editingFullHeight) {
            true
        } else {
            // With no latched side and no geometry, placement is computed for a zero-height anchor
            // at the viewport top.
            editingLatchedPlaceAbove.value
                ?: remarkBalloonEditingPlacementPlaceAbove(
                    keyboardVisible = false,
                    anchorLineTopY = anchorGeometry?.let {
                        it.lineTopInContentSpace - scrollController.drawOffsetPx
                    } ?: 0f,
                    anchorLineHeightPx = anchorGeometry?.lineHeightPx ?: 0,
                    viewportHeightPx = viewportHeightPx,
                )
        }
    } else {
        null
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While editing, the key ignores wordKey, so the balloon subtree survives a change of
        // remark. When not editing, each remark gets a fresh subtree, and entering or leaving
        // editing always rebuilds it.
        key(editing, if (editing) Unit else wordKey) {
            // The maximize button is never shown while editing.
            val showMaximizeButton = !editing && BalloonMaximize.shouldShowButton(
                expandedToHost = expandedToHost.value,
                contentOverflows = contentOverflows.value,
            )
            // Exactly one of these two is true whenever the button is shown.
            val maximizeUnderBalloon = showMaximizeButton && showControlButtonsUnderBalloon
            val maximizeInBody = showMaximizeButton && !showControlButtonsUnderBalloon

            Balloon(
                anchorCenterX = {
                    anchorCenterXInViewport(
                        anchorGeometry = anchorGeometry,
                        viewportWidthPx = viewportWidthPx,
                    )
                },
                anchorLineTopY = {
                    anchorGeometry?.lineTopInContentSpace?.minus(scrollController.drawOffsetPx)
                },
                anchorLineHeightPx = { anchorGeometry?.lineHeightPx ?: 0 },
                remarkFlipDecisionY = anchorGeometry,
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
                    // Editing is checked first, so expandedToHost has no effect while editing.
                    editing && editingFullHeight -> BalloonPlacementMode.EDITING_FILL_VIEWPORT
                    editing -> BalloonPlacementMode.EDITING_HALF_SCREEN
                    expandedToHost.value -> BalloonPlacementMode.HOST_FILL
                    else -> BalloonPlacementMode.COMPACT
                },
                editingPlacementPlaceAbove = editingPlacementPlaceAbove,
                extendBehindStatusBar = edgeToEdgeHost,
                onBoundsInParentChanged = onBoundsInParentChanged,
                modifier = Modifier.fillMaxSize(),
                headerContent = if (maximizeUnderBalloon) {
                    {
                        maximizeButtonUnderBalloon(expandedToHost = expandedToHost)
                    }
                } else {
                    null
                },
            ) {
                // The body writes contentOverflows, which feeds the maximize-button condition
                // above. Its height limit matches the balloon's content limit.
                BibleRemarkEditOrDisplay(
                    editorState = editorState,
                    pinchChangesContentScale = pinchChangesContentScale,
                    contentScalePercentage = contentScalePercentage,
                    contentScalePreviewPercentage = contentScalePreviewPercentage,
                    onContentScalePreviewChanged = onContentScalePreviewChanged,
                    onContentScaleCommitted = onContentScaleCommitted,
                    viewActions = expandedToHost,
                    showTimestamp = showTimestamps,
                    remarkEditingStartMode = remarkEditingStartMode,
                    capitalizeSentences = capitalizeSentences,
                    recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
                    autoHyperlinkBibleReferencesAsYouType = autoHyperlinkBibleReferencesAsYouType,
                    moduleLanguage = moduleLanguage,
                    moduleAbbreviation = moduleAbbreviation,
                    recognizeBibleReferences = recognizeBibleReferences,
                    maxBodyHeightPx = maxContentHeightPx,
                    contentOverflows = contentOverflows,
                    onEvent = onEvent,
                    maximizeInBody = maximizeInBody,
                )
            }
        }
    }
}
