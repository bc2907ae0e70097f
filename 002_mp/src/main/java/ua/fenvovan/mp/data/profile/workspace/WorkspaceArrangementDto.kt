package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceTypeGrouping

/**
 * The constructor defaults are used for any key absent from the input, so an empty object still
 * decodes.
 */
@Serializable
data class WorkspaceArrangementDto(
    val mode: String? = null,
    @SerialName("wrap_enabled") val wrapEnabled: Boolean = true,
    @SerialName("wrap_after") val wrapAfter: Int = 4,
    @SerialName("first_line_max_enabled") val firstLineMaxEnabled: Boolean = false,
    @SerialName("first_line_max") val firstLineMax: Int = 1,
    @SerialName("type_grouping") val typeGrouping: String = TYPE_GROUPING_MIXED,
    @SerialName("line_weights") val lineWeights: List<Double> = emptyList(),
    val free: Boolean? = null
) {
    fun toDomain(fallback: WorkspaceArrangement): WorkspaceArrangement {
        // A null or unrecognised mode, such as "grid", takes `fallback.mode` instead of failing.
        val domainMode = when (mode) {
            MODE_SIDE_BY_SIDE -> WorkspaceLayoutMode.SIDE_BY_SIDE
            MODE_STACKED -> WorkspaceLayoutMode.STACKED
            else -> fallback.mode
        }
        // Wrap and first-line values are copied as stored and passed through `normalized()` before
        // they reach the domain.
        return WorkspaceArrangement(
            mode = domainMode,
            rules = WorkspaceFlowRules(
                wrapEnabled = wrapEnabled,
                wrapAfter = wrapAfter,
                firstLineMaxEnabled = firstLineMaxEnabled,
                firstLineMax = firstLineMax,
                typeGrouping = when (typeGrouping) {
                    // Any grouping string other than these two, including a misspelled one,
                    // becomes MIXED.
                    TYPE_GROUPING_BIBLE_APART -> WorkspaceTypeGrouping.BIBLE_APART
                    TYPE_GROUPING_EACH_TYPE_APART -> WorkspaceTypeGrouping.EACH_TYPE_APART
                    else -> WorkspaceTypeGrouping.MIXED
                }
            ).normalized()
        )
    }

    // Weights are used only when every one of them is positive; otherwise none are.
    fun lineWeightsToDomain(): List<Double> =
        lineWeights.filter { it > 0 }.takeIf { it.size == lineWeights.size } ?: emptyList()

    companion object {
        private const val MODE_SIDE_BY_SIDE = "side_by_side"
        private const val MODE_STACKED = "stacked"
        private const val TYPE_GROUPING_MIXED = "mixed"
        private const val TYPE_GROUPING_BIBLE_APART = "bible_apart"
        private const val TYPE_GROUPING_EACH_TYPE_APART = "each_type_apart"

        fun from(
            arrangement: WorkspaceArrangement,
            lineWeights: List<Double>,
            free: Boolean
        ): WorkspaceArrangementDto {
            return WorkspaceArrangementDto(
                mode = when (arrangement.mode) {
                    WorkspaceLayoutMode.SIDE_BY_SIDE -> MODE_SIDE_BY_SIDE
                    WorkspaceLayoutMode.STACKED -> MODE_STACKED
                },
                wrapEnabled = arrangement.rules.wrapEnabled,
                wrapAfter = arrangement.rules.wrapAfter,
                firstLineMaxEnabled = arrangement.rules.firstLineMaxEnabled,
                firstLineMax = arrangement.rules.firstLineMax,
                typeGrouping = when (arrangement.rules.typeGrouping) {
                    WorkspaceTypeGrouping.MIXED -> TYPE_GROUPING_MIXED
                    WorkspaceTypeGrouping.BIBLE_APART -> TYPE_GROUPING_BIBLE_APART
                    WorkspaceTypeGrouping.EACH_TYPE_APART -> TYPE_GROUPING_EACH_TYPE_APART
                },
                lineWeights = lineWeights,
                free = free
            )
        }
    }
}
