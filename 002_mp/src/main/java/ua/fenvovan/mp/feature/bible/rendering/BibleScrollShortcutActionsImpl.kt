/*
 * Carries out keyboard shortcut actions for a Bible window by forwarding them to
 * BibleScrollController or by sending a UI event. Every dependency is a Compose State that is read
 * at call time, so one long-lived instance always sees the current lines, viewport height,
 * settings and callbacks without being rebuilt. The scroll actions return false when keyboard
 * scrolling is disabled and otherwise return the controller's result. Copy returns whether it sent
 * its event.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.State

import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutActions

internal class BibleScrollShortcutActionsImpl(
    private val currentIsCurrentBibleWindow: State<Boolean>,
    private val scrollController: BibleScrollController,
    private val currentKeyboardScrollEnabled: State<Boolean>,
    private val currentSnapshotLines: State<List<BibleScrollLine>>,
    private val currentViewportHeightPx: State<Int>,
    private val currentReadingChapterNumber: State<Int>,
    private val currentReadingVerseNumber: State<Int?>,
    private val currentSmoothScrollDurationMs: State<Int>,
    private val currentSmoothScroller: State<BibleSmoothScroller>,
    private val currentOnUserScrollStarted: State<() -> Unit>,
    private val currentOnUserScroll: State<(Float) -> Float>,
    private val currentOnSmoothScrollStarted: State<() -> Unit>,
    private val currentOnSmoothScrollAbandoned: State<() -> Unit>,
    private val currentOnSmoothScrollFinished: State<() -> Unit>,
    private val currentActionModeState: State<BibleActionModeState>,
    private val currentOnEvent: State<(BibleWindowUiEvent) -> Unit>
) : BibleScrollShortcutActions {
    /**
     * Only this method reads the current-window flag; the other actions do not check it
     * themselves.
     */
    override fun isCurrentWindow(): Boolean = currentIsCurrentBibleWindow.value

    /**
     * Only nextVerse calls this, with direction 1 and advanceByVerse true. The current reading
     * chapter and verse are handed to the controller as fallback values.
     */
    private fun textScroll(
        direction: Int,
        advanceByVerse: Boolean
    ): Boolean {
        if (!currentKeyboardScrollEnabled.value) return false
        // The viewport height is the controller's measured visible height when it is positive, and
        // the state value otherwise. For example, a measured 0 with 1800 in state gives 1800.
        return scrollController.applyBibleTextScroll(
            lines = currentSnapshotLines.value,
            viewportHeightPx = scrollController.visibleViewportHeightPx.takeIf { it > 0 } ?: currentViewportHeightPx.value,
            direction = direction,
            advanceByVerse = advanceByVerse,
            fallbackChapterNumber = currentReadingChapterNumber.value,
            fallbackVerseNumber = currentReadingVerseNumber.value,
            animationDurationMs = currentSmoothScrollDurationMs.value,
            runCustomSmoothScroll = currentSmoothScroller.value,
            onUserScrollStarted = currentOnUserScrollStarted.value,
            onUserScroll = currentOnUserScroll.value,
            onSmoothScrollStarted = currentOnSmoothScrollStarted.value,
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandoned.value,
            onSmoothScrollFinished = currentOnSmoothScrollFinished.value
        )
    }

    /**
     * Uses the same gating and viewport choice as textScroll but passes no verse stepping or
     * fallback position. A direction of 1 pages forward and -1 pages back.
     */
    private fun pageScroll(direction: Int): Boolean {
        if (!currentKeyboardScrollEnabled.value) return false
        return scrollController.applyBibleScreenScroll(
            lines = currentSnapshotLines.value,
            viewportHeightPx = scrollController.visibleViewportHeightPx.takeIf { it > 0 } ?: currentViewportHeightPx.value,
            direction = direction,
            animationDurationMs = currentSmoothScrollDurationMs.value,
            runCustomSmoothScroll = currentSmoothScroller.value,
            onUserScrollStarted = currentOnUserScrollStarted.value,
            onUserScroll = currentOnUserScroll.value,
            onSmoothScrollStarted = currentOnSmoothScrollStarted.value,
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandoned.value,
            onSmoothScrollFinished = currentOnSmoothScrollFinished.value
        )
    }

    override fun nextVerse(): Boolean = textScroll(direction = 1, advanceByVerse = true)

    /**
     * Uses its own controller call, which takes neither a viewport height nor a direction, so it
     * does not go through textScroll.
     */
    override fun previousVerse(): Boolean {
        if (!currentKeyboardScrollEnabled.value) return false
        return scrollController.applyBibleVerseStartOrPreviousScroll(
            lines = currentSnapshotLines.value,
            animationDurationMs = currentSmoothScrollDurationMs.value,
            runCustomSmoothScroll = currentSmoothScroller.value,
            onUserScrollStarted = currentOnUserScrollStarted.value,
            onUserScroll = currentOnUserScroll.value,
            onSmoothScrollStarted = currentOnSmoothScrollStarted.value,
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandoned.value,
            onSmoothScrollFinished = currentOnSmoothScrollFinished.value
        )
    }

    override fun nextPage(): Boolean = pageScroll(direction = 1)

    override fun previousPage(): Boolean = pageScroll(direction = -1)

    override fun copySelection(): Boolean {
        // Sends the same event as the action-mode Copy button.
        val actionMode = currentActionModeState.value
        // Copy needs three things: action mode is active, it is in the SELECT submode, and at
        // least one verse is selected. If any is missing, the method returns false and sends
        // nothing.
        if (!actionMode.active ||
            actionMode.submode != BibleActionModeSubmode.SELECT ||
            !actionMode.verseSelection.hasSelection()
        ) {
            return false
        }
        // The event handler is read from state at the moment of the call, so the current window's
        // handler gets the event.
        currentOnEvent.value.invoke(BibleWindowUiEvent.ActionModeButtonClicked("copy"))
        return true
    }
}
