package ua.fenvovan.mp.workspace.model

import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceTypeGrouping

object WorkspaceFlowTiling {

    /** The content kinds a window can hold. */
    enum class Kind {
        BIBLE, COMMENTARY, DICTIONARY, NOTES;

        companion object {
            fun of(content: WorkspaceWindowContent): Kind = when (content) {
                is WorkspaceWindowContent.Bible -> BIBLE
                is WorkspaceWindowContent.Commentary -> COMMENTARY
                is WorkspaceWindowContent.Dictionary -> DICTIONARY
                is WorkspaceWindowContent.Notes -> NOTES
            }
        }
    }

    /** Per-window and per-line footprint weights, as derived by [weightsFromBounds]. */
    data class Weights(
        val windowWeights: List<Float>,
        val lineWeights: List<Float>,
    )

    /**
     * Groups indices (0..[kinds].lastIndex) into lines under [rules]. Like-kind windows stay
     * contiguous per [WorkspaceFlowRules.typeGrouping]; every group starts a new line, and a group
     * longer than [WorkspaceFlowRules.effectiveWrapAfter] wraps onto further lines. The very first
     * line is capped by [WorkspaceFlowRules.effectiveFirstLineMax] when set.
     */
    fun lines(kinds: List<Kind>, rules: WorkspaceFlowRules): List<List<Int>> {
        val cap = rules.effectiveWrapAfter
        val firstCap = rules.effectiveFirstLineMax
        val result = mutableListOf<List<Int>>()
        for (group in groups(kinds, rules.typeGrouping)) {
            var rest = group
            while (rest.isNotEmpty()) {
                // The first line takes firstCap only while nothing has been emitted; a group
                // shorter than either cap still ends its line, because each group starts a new
                // one. With cap 2, BIBLE_APART and kinds B,B,B,C the lines are [0,1],[2],[3]; with
                // firstCap 1 they are [0],[1,2],[3].
                val take = if (result.isEmpty() && firstCap != null) firstCap
                           else cap ?: rest.size
                result += rest.take(take)
                rest = rest.drop(take)
            }
        }
        return result
    }

    /**
     * Inverse of [bounds]: recovers per-window and per-line footprint weights from rendered
     * [lines] geometry. Within a line, each window's weight is its measured share of the line's
     * length scaled by the line's window count; a line's extent is the mean of its members' cross
     * extents, likewise normalized across lines. Entries missing from [lines] keep a neutral weight of 1.
     */
    fun weightsFromBounds(
        mode: WorkspaceLayoutMode,
        lines: List<List<Int>>,
        bounds: List<WorkspaceWindowBounds>,
    ): Weights {
        val side = mode == WorkspaceLayoutMode.SIDE_BY_SIDE
        val winWeights = MutableList(bounds.size) { 1f }
        val lineExtents = lines.map { line ->
            val extents = line.map { if (side) bounds[it].widthFraction else bounds[it].heightFraction }
            val u = extents.sum()
            if (u > 0f) {
                line.forEachIndexed { j, orig ->
                    winWeights[orig] = extents[j] / u * line.size.toFloat()
                }
            }
            line.map { if (side) bounds[it].heightFraction else bounds[it].widthFraction }.average().toFloat()
        }
        val lineSum = lineExtents.sum()
        // Line weights are likewise scaled to average one, so feeding them back into bounds
        // reproduces the same proportions.
        val lineW = if (lineSum > 0f) lineExtents.map { it / lineSum * lineExtents.size.toFloat() }
        else MutableList(lines.size) { 1f }
        return Weights(winWeights, lineW)
    }

    /**
     * Per-window bounds for resizable splits, laid out in a virtual 1×1 workspace. The host size
     * only converts the pixel tile gap into horizontal and vertical fractions.
     */
    fun bounds(
        arrangement: WorkspaceArrangement,
        kinds: List<Kind>,
        windowWeights: List<Float?> = emptyList(),
        lineWeights: List<Float> = emptyList(),
        hostSize: IntSize = IntSize.Zero,
        tileGapPx: Float = 0f,
    ): List<WorkspaceWindowBounds> {
        if (kinds.isEmpty()) return emptyList()
        // A single window fills the whole workspace with no gap applied.
        if (kinds.size == 1) return listOf(FullWorkspaceBounds)
        val lines = lines(kinds, arrangement.rules)
        val gapPx = resolvedTileGapPx(tileGapPx)
        val xGap = horizontalTileGapFraction(hostSize.width, gapPx)
        val yGap = verticalTileGapFraction(hostSize.height, gapPx)
        val side = arrangement.mode == WorkspaceLayoutMode.SIDE_BY_SIDE
        // Side by side, lines are rows (top to bottom) and items within a line sit left to right;
        // otherwise lines are columns and items are stacked vertically.
        val lineAxisGap = if (side) yGap else xGap
        val itemAxisGap = if (side) xGap else yGap
        // Missing, zero or negative weights count as unspecified and inherit the mean of the known
        // ones.
        val lineSizes = fractions(lines.indices.map { l -> lineWeights.getOrNull(l)?.takeIf { it > 0f } }, lineAxisGap)
        val result = arrayOfNulls<WorkspaceWindowBounds>(kinds.size)
        var lineStart = 0f
        lines.forEachIndexed { l, line ->
            val lineExtent = lineSizes[l]
            val within = line.map { idx -> windowWeights.getOrNull(idx)?.takeIf { it > 0f } }
            val itemSizes = fractions(within, itemAxisGap)
            var itemStart = 0f
            line.forEachIndexed { j, idx ->
                val itemExtent = itemSizes[j]
                result[idx] = if (side) WorkspaceWindowBounds(itemStart, lineStart, itemExtent, lineExtent)
                else WorkspaceWindowBounds(lineStart, itemStart, lineExtent, itemExtent)
                // The gap is added after each item, so the next item starts past it.
                itemStart += itemExtent + itemAxisGap
            }
            lineStart += lineExtent + lineAxisGap
        }
        // Every index appears in exactly one line, so no slot is left null.
        return result.map { checkNotNull(it) }
    }

    /**
     * Normalizes positive weights to fractions and removes one constant gap between every pair of
     * siblings. Unspecified entries inherit the mean of their known siblings (or one when none
     * is known, giving equal shares).
     */
    private fun fractions(weights: List<Float?>, gap: Float): List<Float> {
        // One gap sits between each pair of siblings: three items with a 0.02 gap share 0.96.
        val visibleExtent = 1f - gap * (weights.size - 1)
        val known = weights.filterNotNull()
        val inherited = if (known.isEmpty()) 1f else known.average().toFloat()
        val resolved = weights.map { it ?: inherited }
        val total = resolved.sum()
        return resolved.map { it / total * visibleExtent }
    }

    private fun groups(kinds: List<Kind>, grouping: WorkspaceTypeGrouping): List<List<Int>> {
        val all = kinds.indices.toList()
        val groups = when (grouping) {
            WorkspaceTypeGrouping.MIXED -> listOf(all)
            // Bible windows come first; partition keeps the original index order inside both
            // halves.
            WorkspaceTypeGrouping.BIBLE_APART -> all.partition { kinds[it] == Kind.BIBLE }.let { (b, o) -> listOf(b, o) }
            // Groups follow the declaration order of Kind, not window order, so a leading NOTES
            // window can land after later BIBLE windows.
            WorkspaceTypeGrouping.EACH_TYPE_APART -> Kind.entries.map { k -> all.filter { i -> kinds[i] == k } }
        }
        return groups.filter { it.isNotEmpty() }
    }
}
