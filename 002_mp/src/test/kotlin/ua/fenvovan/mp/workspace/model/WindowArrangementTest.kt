/*
 * Tests WorkspaceFlowTiling: window bounds for the side-by-side and stacked modes with wrapping,
 * how type grouping sorts windows into lines, and whether weights read back from bounds rebuild
 * the same bounds. Bounds are fractions of the workspace. Tiles are separated by a small gap, so
 * results are compared after rounding to hundredths. Lines are lists of indices into the kinds
 * list.
 */
package ua.fenvovan.mp.workspace.model

import kotlin.test.Test
import kotlin.test.assertEquals
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceTypeGrouping
import ua.fenvovan.mp.workspace.model.WorkspaceFlowTiling.Kind

/** Job 14: windows are tiled side by side or stacked, wrapped and grouped by the flow rules. */
class WindowArrangementTest {
    /**
     * Index 0 is the notes window, and indices 1 and 2 are Bible windows.
     */
    private val kinds = listOf(Kind.NOTES, Kind.BIBLE, Kind.BIBLE)

    /**
     * x, y, width and height each become whole hundredths, so 0.497 becomes 50.
     */
    private fun WorkspaceWindowBounds.cents() =
        listOf(xFraction, yFraction, widthFraction, heightFraction).map { Math.round(it * 100) }

    @Test
    fun sideBySideRowsWrapAndStackedColumnsSwapTheAxes() {
        val rules = WorkspaceFlowRules(wrapAfter = 2)
        val side = WorkspaceFlowTiling.bounds(WorkspaceArrangement(WorkspaceLayoutMode.SIDE_BY_SIDE, rules), kinds)
        // Rounded to cents: the tile gap takes a few thousandths.
        assertEquals(listOf(listOf(0, 0, 50, 50), listOf(50, 0, 50, 50), listOf(0, 50, 100, 50)), side.map { it.cents() })
        val stacked = WorkspaceFlowTiling.bounds(WorkspaceArrangement(WorkspaceLayoutMode.STACKED, rules), kinds)
        // Stacked swaps the axes, so the wrapped third window becomes the right column at x 50 and
        // fills the full height.
        assertEquals(listOf(50, 0, 50, 100), stacked[2].cents())
    }

    @Test
    fun bibleApartPutsBibleWindowsOnTheFirstLine() {
        // BIBLE_APART puts Bible windows 1 and 2 on the first line and the notes window 0 on the
        // next.
        assertEquals(listOf(listOf(1, 2), listOf(0)), WorkspaceFlowTiling.lines(kinds, WorkspaceFlowRules(typeGrouping = WorkspaceTypeGrouping.BIBLE_APART)))
    }

    @Test
    fun resizedWeightsSurviveTheRoundTripThroughBounds() {
        // With wrapping off, all three windows share one line.
        val arrangement = WorkspaceArrangement(WorkspaceLayoutMode.SIDE_BY_SIDE, WorkspaceFlowRules(wrapEnabled = false))
        val resized = WorkspaceFlowTiling.bounds(arrangement, kinds, windowWeights = listOf(2f, 1f, 1f))
        // Weights of 2:1:1 make the first window twice as wide as the second, about a half against
        // a quarter.
        assertEquals(2 * resized[1].widthFraction, resized[0].widthFraction, 1e-4f)

        val weights = WorkspaceFlowTiling.weightsFromBounds(arrangement.mode, listOf(listOf(0, 1, 2)), resized)
        val again = WorkspaceFlowTiling.bounds(arrangement, kinds, weights.windowWeights, weights.lineWeights)
        assertEquals(resized.map { it.cents() }, again.map { it.cents() })
    }
}
