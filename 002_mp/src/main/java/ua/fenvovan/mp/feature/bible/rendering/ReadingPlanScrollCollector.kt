/*
 * Turns each scroll evaluation into reading-plan effects: it leaves early outside plan mode or
 * before layout, works out whether the user scrolled, then passes the visible extent of the plan
 * item and the first visible chapter and verse to the tracker. The user-scroll generation lives in
 * an IntRef that the caller owns and that survives between emissions. Line geometry is always read
 * from the newest snapshot.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

/** Drives reading-plan auto-complete/auto-select from each scroll evaluation input. */
internal class ReadingPlanScrollCollector(
    private val previousUserScrollGeneration: Ref.IntRef,
    private val readingPlanTracker: ReadingPlanBibleScrollTracker,
    private val snapshot: State<BibleScrollLinesSnapshot>,
    private val latestOnReadingPlanItemAutoCompleted: State<(ReadingPlanItem) -> Unit>,
    private val latestOnReadingPlanAutoSelectNextRequested: State<(ReadingPlanItem) -> Unit>,
) : FlowCollector<ReadingPlanScrollEvalInputs> {

    override suspend fun emit(inputs: ReadingPlanScrollEvalInputs) {
        val item = inputs.item ?: return // not in plan mode
        val lines = snapshot.value.lines
        // Skip while the viewport is not yet measured or the layout is empty.
        if (inputs.viewportHeightPx <= 0 || lines.isEmpty()) return

        // A stored -1 means no generation has been recorded, so the first evaluated emission never
        // counts as a user scroll; stored 3 and incoming 4 gives true, incoming 3 gives false.
        val userScrolled = previousUserScrollGeneration.element >= 0 &&
                inputs.userScrollGeneration != previousUserScrollGeneration.element
        // This is recorded only after the early returns, so a change that happens during skipped
        // emissions still counts on the next evaluated one.
        previousUserScrollGeneration.element = inputs.userScrollGeneration

        val visibleTopPx = inputs.scrollY
        val visibleBottomPx = visibleTopPx + inputs.viewportHeightPx
        val visibleIndices = snapshot.value.visibleLineRange(visibleTopPx, inputs.viewportHeightPx)
        // First verse-text or chapter-title line with words within the visible range.
        val topVisibleLine = visibleIndices.firstNotNullOfOrNull { index ->
            lines.getOrNull(index)
                ?.takeIf { it.kind == BibleContentWordKind.VERSE_TEXT || it.kind == BibleContentWordKind.CHAPTER_TITLE }
                ?.takeIf { it.words.isNotEmpty() }
        }
        // Only visible lines that fall in the item's range are counted, measured by their
        // selection-band pixel bounds.
        val extent = BibleScrollReadingPlanHighlight.accumulateExtent(
            lines = lines,
            visibleLineIndices = visibleIndices,
            item = item,
            currentBookNumber = inputs.bookNumber,
            // Band bounds of each line come from the selection-band helper.
            lineTopPx = { index -> selectionBandForLine(index, lines).first },
            lineBottomPx = { index -> selectionBandForLine(index, lines).last },
        )
        // With no visible text or title line, chapter and verse go to the tracker as 0.
        val effects = readingPlanTracker.onPaint(
            item = item,
            extent = extent,
            visibleTop = visibleTopPx,
            visibleBottom = visibleBottomPx,
            currentBookNumber = inputs.bookNumber,
            layoutStable = inputs.layoutStable,
            trackingApplicable = inputs.trackingApplicable,
            autoSelectNext = inputs.autoSelectNext,
            firstVisibleChapter = topVisibleLine?.effectiveChapterNumber() ?: 0,
            firstVisibleVerse = topVisibleLine?.effectiveVerseNumber() ?: 0,
            userScrolled = userScrolled,
        )
        // Both effects may fire in one emission, with completion first; the callbacks come from
        // State, so the newest lambdas run.
        if (effects.markCompleted) {
            latestOnReadingPlanItemAutoCompleted.value(item)
        }
        if (effects.autoSelectNext) {
            latestOnReadingPlanAutoSelectNextRequested.value(item)
        }
    }
}
