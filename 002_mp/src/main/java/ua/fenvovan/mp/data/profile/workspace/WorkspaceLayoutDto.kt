package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayout
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowLayout

@Serializable
data class WorkspaceLayoutDto(
    @SerialName("layout_mode")
    val layoutMode: WorkspaceLayoutModeDto = WorkspaceLayoutModeDto.ADAPTIVE,
    /**
     * Per-orientation arrangement. Absent on older data; `toDomain` then falls back to the
     * arrangement implied by the legacy [layoutMode].
     */
    val landscape: WorkspaceArrangementDto? = null,
    val portrait: WorkspaceArrangementDto? = null,
    /** Legacy single free-freedom flag (superseded by the per-orientation [landscape]/[portrait] `free`). */
    val free: Boolean? = null,
    @SerialName("main_menu_tab_y_fraction")
    val mainMenuTabYFraction: Double = 0.5,
    val windows: List<WorkspaceWindowLayoutDto> = emptyList(),
) {
    fun toDomain(): WorkspaceLayout {
        val migrated = migratedArrangements(layoutMode)
        // With no stored flag, the legacy FREEFORM mode alone implies free; every other mode means
        // not free.
        val legacyFree = free ?: (layoutMode == WorkspaceLayoutModeDto.FREEFORM)
        // Only a missing block falls back to the arrangement migrated from layoutMode.
        val landscapeArrangement = landscape?.toDomain(WorkspaceArrangement.DEFAULT_LANDSCAPE)
            ?: migrated.first
        val portraitArrangement = portrait?.toDomain(WorkspaceArrangement.DEFAULT_PORTRAIT)
            ?: migrated.second
        // Per-orientation `free` is nullable to tell "explicitly false" from "absent"; an absent
        // value falls back to the legacy single flag.
        val landscapeFree = landscape?.free ?: legacyFree
        val portraitFree = portrait?.free ?: legacyFree
        // Legacy data has no line weights, so a missing block yields an empty list.
        val landscapeWeights = landscape?.lineWeightsToDomain().orEmpty()
        val portraitWeights = portrait?.lineWeightsToDomain().orEmpty()
        // The tab fraction is clamped to 0..1, e.g. a stored 1.3 becomes 1.0 and -0.2 becomes 0.0.
        return WorkspaceLayout(
            landscape = landscapeArrangement,
            portrait = portraitArrangement,
            landscapeFree = landscapeFree,
            portraitFree = portraitFree,
            landscapeLineWeights = landscapeWeights,
            portraitLineWeights = portraitWeights,
            mainMenuTabYFraction = mainMenuTabYFraction.coerceIn(0.0, 1.0),
            windows = windows.map { it.toDomain() },
        )
    }

    /**
     * The arrangements implied by a legacy [WorkspaceLayoutModeDto], used to seed [toDomain]'s two
     * arrangements when no per-orientation blocks are present. `ADAPTIVE` and `FREEFORM` take the
     * default landscape/portrait presets; `COLUMNS`/`ROWS` use the same single-line arrangement in
     * both orientations.
     */
    private fun migratedArrangements(
        mode: WorkspaceLayoutModeDto,
    ): Pair<WorkspaceArrangement, WorkspaceArrangement> {
        // Legacy column and row modes put every window in one line, so wrapping is off.
        val stackedRules = WorkspaceFlowRules(wrapEnabled = false)
        return when (mode) {
            WorkspaceLayoutModeDto.ADAPTIVE,
            WorkspaceLayoutModeDto.FREEFORM ->
                WorkspaceArrangement.DEFAULT_LANDSCAPE to WorkspaceArrangement.DEFAULT_PORTRAIT
            WorkspaceLayoutModeDto.COLUMNS ->
                WorkspaceArrangement(WorkspaceLayoutMode.SIDE_BY_SIDE, stackedRules).let { it to it }
            WorkspaceLayoutModeDto.ROWS ->
                WorkspaceArrangement(WorkspaceLayoutMode.STACKED, stackedRules).let { it to it }
        }
    }

    companion object {
        fun from(domain: WorkspaceLayout): WorkspaceLayoutDto = WorkspaceLayoutDto(
            layoutMode = legacyLayoutMode(domain),
            landscape = WorkspaceArrangementDto.from(
                domain.landscape,
                domain.landscapeLineWeights,
                domain.landscapeFree,
            ),
            portrait = WorkspaceArrangementDto.from(
                domain.portrait,
                domain.portraitLineWeights,
                domain.portraitFree,
            ),
            free = domain.landscapeFree,
            mainMenuTabYFraction = domain.mainMenuTabYFraction,
            windows = domain.windows.map { WorkspaceWindowLayoutDto.from(it) },
        )

        /**
         * Mirrors the legacy single-orientation intent: a free-freedom landscape is reported as
         * `FREEFORM`, differing orientations as `ADAPTIVE`, matching orientations as the shared
         * `COLUMNS`/`ROWS` mode.
         */
        private fun legacyLayoutMode(domain: WorkspaceLayout): WorkspaceLayoutModeDto = when {
            // Order matters: a free landscape reports FREEFORM before the modes are compared, even
            // when the orientations differ, and portraitFree never affects the legacy mode.
            domain.landscapeFree -> WorkspaceLayoutModeDto.FREEFORM
            domain.landscape.mode != domain.portrait.mode -> WorkspaceLayoutModeDto.ADAPTIVE
            // Matching modes: SIDE_BY_SIDE maps to COLUMNS, and any other shared mode maps to
            // ROWS.
            domain.landscape.mode == WorkspaceLayoutMode.SIDE_BY_SIDE -> WorkspaceLayoutModeDto.COLUMNS
            else -> WorkspaceLayoutModeDto.ROWS
        }
    }
}
