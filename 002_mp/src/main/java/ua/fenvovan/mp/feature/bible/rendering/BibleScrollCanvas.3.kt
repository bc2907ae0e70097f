package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerType
import kotlin.reflect.KFunction
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Reading the State at call time gives a long-lived gesture handler the current value rather than
 * the one captured when it was built.
 */
private fun tapSettingsOf(latestTapSettings: State<BibleScrollTapSettings>): BibleScrollTapSettings {
    return latestTapSettings.value
}

private fun showActionModeContextMenuOf(latestShowActionModeContextMenu: State<Boolean>): Boolean {
    return latestShowActionModeContextMenu.value
}

private fun handleQuartersTapIfConfigured(
    latestScreenQuartersTapActions: State<ScreenQuartersTapActions>,
    latestOnQuartersTapAction: State<(ScreenQuarterTapAction) -> Unit>,
    offset: Offset,
    viewportWidthPx: Float,
    viewportHeightPxForTap: Float,
) {
    // A point exactly on a midline counts as right or bottom. With a width of 400, x = 200 falls
    // in a right quarter.
    val action = latestScreenQuartersTapActions.value.actionFor(
        offset.x < viewportWidthPx / 2f,
        offset.y < viewportHeightPxForTap / 2f,
    )
    // A quarter set to NONE triggers no callback, so the tap goes unanswered here.
    if (action != ScreenQuarterTapAction.NONE) {
        latestOnQuartersTapAction.value.invoke(action)
    }
}

// The latest precision check is held as a function reference taking the pointer type.
@Suppress("UNCHECKED_CAST")
private fun isPreciseOf(latestIsPrecise: State<KFunction<Boolean>>, type: PointerType): Boolean {
    return (latestIsPrecise.value as (PointerType) -> Boolean)(type)
}

private fun performModifierClick(
    controller: BibleScrollController,
    action: BibleModifierClickAction,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    snapshot: () -> BibleScrollLinesSnapshot,
    selectingIndividualWordsForEntry: () -> Boolean,
    onEvent: (BibleWindowUiEvent) -> Unit,
    offset: Offset,
) {
    // Viewport-to-content mapping: x loses the content origin and y gains the scroll offset. A tap
    // at (120, 40) with origin 16 and drawOffsetPx 300 lands at content (104, 340).
    val contentOffsetX = offset.x - contentOriginXPx()
    val contentOffsetY = offset.y + controller.drawOffsetPx
    when (action) {
        BibleModifierClickAction.TOGGLE_WORD -> toggleBibleScrollWordAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            onEvent = onEvent,
        )

        BibleModifierClickAction.TOGGLE_VERSE -> toggleBibleScrollVerseAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            onEvent = onEvent,
        )

        // Only ENTER_SELECTION may start in individual-word mode. EXTEND_VERSE_RANGE always passes
        // false.
        BibleModifierClickAction.EXTEND_VERSE_RANGE,
        BibleModifierClickAction.ENTER_SELECTION,
        -> triggerActionModeLongPress(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            repeatCount = 1,
            selectingIndividualWords = action == BibleModifierClickAction.ENTER_SELECTION && selectingIndividualWordsForEntry(),
            onEvent = onEvent,
        )
    }
}

// Gives, for the pressed modifier keys, the click handler to run, or null when the click
// resolves to no modifier action. The second flag is not used.
private fun modifierClickHandlerFor(
    controller: BibleScrollController,
    snapshot: () -> BibleScrollLinesSnapshot,
    actionModeActive: () -> Boolean,
    selectVerseTouches: () -> Boolean,
    selectWordTouches: () -> Boolean,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    selectingIndividualWordsForEntry: () -> Boolean,
    onEvent: () -> (BibleWindowUiEvent) -> Unit,
): (Boolean, Boolean) -> ((Offset) -> Unit)? = { ctrlPressed, _ ->
    val action = resolveBibleModifierClickAction(
        ctrlPressed,
        snapshot().lines.isNotEmpty(),
        actionModeActive(),
        selectVerseTouches(),
        selectWordTouches(),
    )
    if (action != null) {
        { offset: Offset ->
            performModifierClick(
                controller = controller,
                action = action,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
                contentOriginXPx = contentOriginXPx,
                snapshot = snapshot,
                selectingIndividualWordsForEntry = selectingIndividualWordsForEntry,
                onEvent = onEvent(),
                offset = offset,
            )
        }
    } else {
        // Null lets the caller treat the click as an ordinary one.
        null
    }
}

private fun forwardEvent(latestOnEvent: State<(BibleWindowUiEvent) -> Unit>, event: BibleWindowUiEvent) {
    latestOnEvent.value(event)
}

private fun handleWordTap(
    controller: BibleScrollController,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    selectVerseTouches: () -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    onEvent: (BibleWindowUiEvent) -> Unit,
    selectWordTouches: () -> Boolean,
    markupWordTouches: () -> Boolean,
    remarkWordTouches: () -> Boolean,
    offset: Offset,
) {
    val contentOffsetX = offset.x - contentOriginXPx()
    val contentOffsetY = offset.y + controller.drawOffsetPx

    // Verse selection takes precedence. When it is on, word, markup and remark modes are never
    // consulted for this tap.
    if (selectVerseTouches()) {
        toggleBibleScrollVerseAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            onEvent = onEvent,
        )
        return
    }
    // When no touch mode is on, the tap is dropped before any hit test.
    if (!selectWordTouches() && !markupWordTouches() && !remarkWordTouches()) return
    // A remark marker under the tap takes precedence over the word beneath it. Only a miss falls
    // through to the word toggle.
    if (remarkWordTouches() && activateBibleScrollRemarkMarkerAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            activationType = BibleContentWordActivationType.TAP,
            onRemarkMarkerActivated = { remarkMarker ->
                onEvent(
                    BibleWindowUiEvent.ActionModeWordToggled(
                        wordKey = remarkMarker.key,
                        wordKind = BibleContentWordKind.REMARK_MARKER,
                    ),
                )
            },
        )
    ) {
        return
    }
    toggleBibleScrollWordAt(
        snapshot = snapshot(),
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
        horizontalPaddingPx = horizontalPaddingPx,
        verticalPaddingPx = verticalPaddingPx,
        onEvent = onEvent,
    )
}

private fun activateRemarkMarkerAt(
    controller: BibleScrollController,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    remarkWordTouches: () -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    onEvent: (BibleWindowUiEvent) -> Unit,
    showRemarks: () -> Boolean,
    actionModeActive: () -> Boolean,
    offset: Offset,
    activationType: BibleContentWordActivationType,
): Boolean {
    val contentOffsetX = offset.x - contentOriginXPx()
    val contentOffsetY = offset.y + controller.drawOffsetPx
    // The result reports whether a marker was hit at the point. It is false whenever no marker
    // call is made.
    return when {
        // Outside remark-touch mode, a marker opens its remark only while remarks are shown and
        // action mode is off. In remark-touch mode it is toggled as an action-mode word even when
        // remarks are hidden.
        !remarkWordTouches() -> when {
            !showRemarks() || actionModeActive() -> false
            else -> activateBibleScrollRemarkMarkerAt(
                snapshot = snapshot(),
                contentOffsetX = contentOffsetX,
                contentOffsetY = contentOffsetY,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
                activationType = activationType,
                onRemarkMarkerActivated = { remarkMarker ->
                    onEvent(BibleWindowUiEvent.RemarkMarkerTapped(remarkMarker.key))
                },
            )
        }

        else -> activateBibleScrollRemarkMarkerAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            activationType = activationType,
            onRemarkMarkerActivated = { remarkMarker ->
                onEvent(
                    BibleWindowUiEvent.ActionModeWordToggled(
                        wordKey = remarkMarker.key,
                        wordKind = BibleContentWordKind.REMARK_MARKER,
                    ),
                )
            },
        )
    }
}

private fun relocateRemarkEditor(
    controller: BibleScrollController,
    snapshot: () -> BibleScrollLinesSnapshot,
    contentOriginXPx: () -> Int,
    onEvent: (BibleWindowUiEvent) -> Unit,
    offset: Offset,
) {
    // Raw offset, scroll offset and origin are passed separately, so the mapping to content
    // coordinates happens in the callee.
    relocateRemarkEditorAnchor(
        snapshot = snapshot(),
        offset = offset,
        drawOffsetPx = controller.drawOffsetPx,
        contentOriginXPx = contentOriginXPx(),
        onEvent = onEvent,
    )
}

// A long press starts the selection only while action mode is active.
private fun handleLongPressSelection(
    controller: BibleScrollController,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    actionModeActive: () -> Boolean,
    selectingIndividualWordsForEntry: () -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    contentOriginXPx: () -> Int,
    onEvent: (BibleWindowUiEvent) -> Unit,
    offset: Offset,
) {
    when {
        // Outside action mode the long press does nothing, whatever the word-entry flag says.
        !actionModeActive() && selectingIndividualWordsForEntry() -> Unit
        actionModeActive() -> triggerActionModeLongPress(
            snapshot = snapshot(),
            contentOffsetX = offset.x - contentOriginXPx(),
            contentOffsetY = offset.y + controller.drawOffsetPx,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            repeatCount = 1,
            selectingIndividualWords = selectingIndividualWordsForEntry(),
            onEvent = onEvent,
        )
    }
}

private fun recordPressedAnnotation(
    pressedAnnotationId: MutableState<String?>,
    pressedAnnotationTaps: MutableIntState,
    annotationId: String,
) {
    pressedAnnotationId.value = annotationId
    // The counter changes on every press. A repeated press on the same annotation leaves the id
    // unchanged but still yields a new state value.
    pressedAnnotationTaps.intValue = pressedAnnotationTaps.intValue + 1
}

private fun handleLongPressContextMenu(
    controller: BibleScrollController,
    showActionModeContextMenuByLongPress: () -> Boolean,
    selectionContextMenuAnchor: MutableState<Offset?>,
    snapshot: () -> BibleScrollLinesSnapshot,
    contentOriginXPx: () -> Int,
    verseContextMenu: MutableState<BibleVerseContextMenuTarget?>,
    position: Offset,
) {
    // The action-mode menu anchors at the raw viewport position with no verse lookup.
    if (showActionModeContextMenuByLongPress()) {
        selectionContextMenuAnchor.value = position
    } else {
        // The lookup uses content coordinates while the anchor keeps the viewport position. When
        // no verse is found, the menu target becomes null.
        verseContextMenu.value = snapshot()
            .findVerseForSelectionAtContentOffset(
                contentOffsetX = position.x - contentOriginXPx(),
                contentOffsetY = position.y + controller.drawOffsetPx,
            )
            ?.let { verse -> BibleVerseContextMenuTarget(anchor = position, verse = verse) }
    }
}
