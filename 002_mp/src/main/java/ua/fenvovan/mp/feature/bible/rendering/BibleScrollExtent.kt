package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Pure math: scroll range vs laid-out content.
 *
 * The per-viewport [provisionalViewportMultiplier] fallback applies only while there is no
 * laid-out scroll content.
 */
class BibleScrollExtent(
    private val provisionalViewportMultiplier: Int = 10,
) {
    /**
     * Content height including the bottom room below the last line, or a provisional multiple
     * of the viewport before content is laid out.
     */
    fun contentHeightPx(
        viewportHeightPx: Int,
        scrollContentHeightPx: Int,
        lastLineHeightPx: Int?,
        hasScrollContent: Boolean,
    ): Int =
        when {
            // A non-positive viewport yields 0, so the provisional multiplier never produces a
            // negative height.
            viewportHeightPx <= 0 -> 0
            // Laid-out content is padded so the last line can reach the top of the viewport. The
            // result is never shorter than the viewport: 300 px of content in an 800 px viewport
            // yields 800.
            hasScrollContent && scrollContentHeightPx > 0 ->
                (
                    scrollContentHeightPx +
                        (
                            lastLineHeightPx
                                ?.let { bottomScrollRoomPx(viewportHeightPx, it) }
                                ?: 0
                        )
                ).coerceAtLeast(viewportHeightPx)
            else ->
                viewportHeightPx * provisionalViewportMultiplier
        }

    /**
     * Never negative: content shorter than the viewport gives 0 rather than an upward scroll.
     */
    fun maxScrollY(
        contentHeightPx: Int,
        viewportHeightPx: Int,
    ): Int = (contentHeightPx - viewportHeightPx).coerceAtLeast(0)

    /**
     * Largest scroll Y a user drag may reach. Does not include the bottom room below the last line
     * unless [allowReadingBottomRoom].
     */
    fun userMaxScrollY(
        viewportHeightPx: Int,
        scrollContentHeightPx: Int,
        lastLineHeightPx: Int?,
        hasScrollContent: Boolean,
        allowReadingBottomRoom: Boolean,
    ): Int =
        when {
            viewportHeightPx <= 0 -> 0
            // Checked before the content branch, so allowing bottom room adds it. With 2000 px
            // content, an 800 px viewport and a 40 px last line, this gives 2000 + 760 - 800 =
            // 1960.
            allowReadingBottomRoom ->
                maxScrollY(
                    contentHeightPx = contentHeightPx(
                        viewportHeightPx = viewportHeightPx,
                        scrollContentHeightPx = scrollContentHeightPx,
                        lastLineHeightPx = lastLineHeightPx,
                        hasScrollContent = hasScrollContent,
                    ),
                    viewportHeightPx = viewportHeightPx,
                )
            // Without bottom room the same case stops at 2000 - 800 = 1200.
            hasScrollContent && scrollContentHeightPx > 0 ->
                (scrollContentHeightPx - viewportHeightPx).coerceAtLeast(0)
            else ->
                maxScrollY(
                    contentHeightPx = contentHeightPx(
                        viewportHeightPx = viewportHeightPx,
                        scrollContentHeightPx = scrollContentHeightPx,
                        lastLineHeightPx = lastLineHeightPx,
                        hasScrollContent = hasScrollContent,
                    ),
                    viewportHeightPx = viewportHeightPx,
                )
        }

    /**
     * Upper bound for user scrolling: [userMaxScrollY], raised to [preservedNavigationScrollY]
     * when that is larger.
     */
    fun userScrollCeiling(
        userMaxScrollY: Int,
        preservedNavigationScrollY: Int?,
    ): Int =
        preservedNavigationScrollY?.let { maxOf(userMaxScrollY, it) }
            ?: userMaxScrollY

    /**
     * True when [offset] exceeds the user scroll ceiling by more than [tolerancePx].
     */
    fun shouldClampOffsetToUserMax(
        offset: Int,
        userMaxScrollY: Int,
        preservedNavigationScrollY: Int?,
        tolerancePx: Int = 1,
    ): Boolean =
        offset > userScrollCeiling(userMaxScrollY, preservedNavigationScrollY) + tolerancePx

    /** True when the pre-insert viewport Y is within [tolerancePx] of the preserved navigation scroll Y. */
    fun shouldRestoreIntentionalNavigationOffset(
        viewportScrollYBeforeInsert: Int,
        preservedNavigationScrollYBeforeInsert: Int?,
        tolerancePx: Int = 1,
    ): Boolean =
        preservedNavigationScrollYBeforeInsert?.let { preserved ->
            kotlin.math.abs(viewportScrollYBeforeInsert - preserved) <= tolerancePx
        } ?: false

    /** Real reading max from laid-out snapshot only (no per-viewport provisional fill). */
    fun readingMaxScrollYForSnapshot(
        snapshot: BibleScrollLinesSnapshot,
        viewportHeightPx: Int,
    ): Int {
        // An empty snapshot gives 0, and callers treat 0 as "no reading max".
        if (snapshot.contentHeightPx <= 0 || viewportHeightPx <= 0) return 0
        return maxScrollY(
            contentHeightPx(
                viewportHeightPx = viewportHeightPx,
                scrollContentHeightPx = snapshot.contentHeightPx,
                lastLineHeightPx = snapshot.lastLineHeightPx(),
                hasScrollContent = true,
            ),
            viewportHeightPx,
        )
    }

    /**
     * Scroll Y to publish after a snapshot change: the compensated scroll Y, or, when the viewport
     * sat at the prior snapshot's reading max without compensation, at least the new [snapshot]'s reading max.
     */
    fun publishScrollTargetY(
        viewportScrollY: Int,
        scrollCompensationPx: Int,
        priorSnapshot: BibleScrollLinesSnapshot,
        snapshot: BibleScrollLinesSnapshot,
        viewportHeightPx: Int,
        allowPinToReadingBottom: Boolean = true,
    ): Int {
        // Only positive compensation shifts the offset; zero or negative values leave the viewport
        // Y unchanged.
        val compensatedScrollY =
            if (scrollCompensationPx > 0) {
                viewportScrollY + scrollCompensationPx
            } else {
                viewportScrollY
            }
        val readingMaxBefore = readingMaxScrollYForSnapshot(priorSnapshot, viewportHeightPx)
        // Pins only with no compensation and a real prior max (above 0). The viewport must sit at
        // or past that max, so a reader at the bottom follows content that grows below.
        val pinToReadingBottom =
            allowPinToReadingBottom &&
                scrollCompensationPx == 0 &&
                readingMaxBefore > 0 &&
                viewportScrollY >= readingMaxBefore
        if (!pinToReadingBottom) return compensatedScrollY
        val bottomAnchorY = readingMaxScrollYForSnapshot(snapshot, viewportHeightPx)
        // The pin only raises the target, never below the compensated Y. If the new snapshot's max
        // shrank, the current position is kept.
        return bottomAnchorY.coerceAtLeast(compensatedScrollY)
    }

    /**
     * True when scrolled to the reading max and [reference] points to an earlier chapter than
     * [navigationChapterNumber].
     */
    fun shouldIgnoreRegressedChapterReference(
        reference: BibleReference,
        navigationChapterNumber: Int,
        scrollY: Int,
        readingMaxScrollY: Int,
    ): Boolean =
        readingMaxScrollY > 0 &&
            scrollY >= readingMaxScrollY &&
            reference.chapterNumber < navigationChapterNumber

    /** Room below the content that lets the last line scroll up to the top of the viewport. */
    internal fun bottomScrollRoomPx(
        viewportHeightPx: Int,
        lastLineHeightPx: Int,
    ): Int = (viewportHeightPx - lastLineHeightPx).coerceAtLeast(0)

}
