package ua.fenvovan.mp.domain.profile.workspace

/**
 * How the workspace windows are arranged, for each orientation: the arrangement, the
 * free-floating flag, the line weights and each window's placement and order.
 *
 * Equality is value-based (Kotlin data-class equals/hashCode over the lists).
 */
data class WorkspaceLayout(
    val landscape: WorkspaceArrangement = WorkspaceArrangement.DEFAULT_LANDSCAPE,
    val portrait: WorkspaceArrangement = WorkspaceArrangement.DEFAULT_PORTRAIT,
    /** Whether each orientation is in the free-floating mode. */
    val landscapeFree: Boolean = false,
    val portraitFree: Boolean = false,
    /** Grid line weights for landscape. */
    val landscapeLineWeights: List<Double> = emptyList(),
    /** Grid line weights for portrait. */
    val portraitLineWeights: List<Double> = emptyList(),
    /** Main-menu tab toggle height as a 0-1 fraction; the default is vertical centre. */
    val mainMenuTabYFraction: Double = 0.5,
    /** Each window's per-orientation placement and order, keyed by workspace window id. */
    val windows: List<WorkspaceWindowLayout> = emptyList(),
) {
    /** The orientation's own arrangement. */
    fun arrangement(landscape: Boolean): WorkspaceArrangement = if (landscape) this.landscape else portrait

    /** Whether the orientation is in the free-floating mode. */
    fun free(landscape: Boolean): Boolean = if (landscape) landscapeFree else portraitFree

    /** The orientation's grid ratios. */
    fun lineWeights(landscape: Boolean): List<Double> = if (landscape) landscapeLineWeights else portraitLineWeights

    fun withArrangement(
        landscape: Boolean,
        arrangement: WorkspaceArrangement,
    ): WorkspaceLayout =
        if (landscape) copy(landscape = arrangement) else copy(portrait = arrangement)

    fun withFree(
        landscape: Boolean,
        free: Boolean,
    ): WorkspaceLayout = if (landscape) copy(landscapeFree = free) else copy(portraitFree = free)

    fun withLineWeights(
        landscape: Boolean,
        weights: List<Double>,
    ): WorkspaceLayout =
        if (landscape) copy(landscapeLineWeights = weights) else copy(portraitLineWeights = weights)

    /**
     * This orientation's window ids in `order` rank. The sort is stable, so equal ranks
     * keep their list position.
     */
    fun orderedWindowIds(landscape: Boolean): List<String> =
        windows.sortedBy { it.placement(landscape).order }.map { it.workspaceWindowId }

    /**
     * Reconciles the window records against the profile window ids: unknown and duplicate ids
     * drop out, missing ids are added with default placements, then both orientations' `order`
     * values are renumbered to dense 0..n-1. Returns this instance when nothing changes.
     */
    fun reconciledWith(profileWindowIds: List<String>): WorkspaceLayout {
        val known = profileWindowIds.toSet()
        // Filtering runs before distinctBy, so only the first record of each known id survives and
        // later duplicates lose their placements.
        val kept = windows.filter { it.workspaceWindowId in known }.distinctBy { it.workspaceWindowId }
        val present = kept.map { it.workspaceWindowId }.toSet()
        // New ids follow the kept records in profile order, starting at order kept.size. The
        // weight is shared over all profile ids, so 4 ids give 0.25 each.
        val added =
            profileWindowIds
                .filterNot { it in present }
                .mapIndexed { i, id ->
                    WorkspaceWindowLayout.inBothOrientations(id, kept.size + i, defaultWindowWeight(profileWindowIds.size))
                }
        val merged = kept + added
        // Each orientation is renumbered by its own `order`, list position breaking ties.
        val landscapeRank = merged.densified(landscape = true)
        val portraitRank = merged.densified(landscape = false)
        val reconciled =
            merged.map { win ->
                win.copy(
                    landscape = win.landscape.copy(order = landscapeRank.getValue(win.workspaceWindowId)),
                    portrait = win.portrait.copy(order = portraitRank.getValue(win.workspaceWindowId)),
                )
            }
        // Returns the same instance when the renumbered records equal the current list, so an
        // already reconciled layout stays identical by reference.
        return if (reconciled == windows) this else copy(windows = reconciled)
    }

    /**
     * Dense 0..n-1 ranks for one orientation, ordered by `order` with list position as tiebreak.
     */
    private fun List<WorkspaceWindowLayout>.densified(landscape: Boolean): Map<String, Int> {
        // The original list index is the tiebreak. For example, orders 5, 2, 2 become ranks 2, 0,
        // 1.
        val indexed = withIndex()
        val ordered =
            indexed.sortedWith(
                compareBy<IndexedValue<WorkspaceWindowLayout>> { it.value.placement(landscape).order }
                    .thenBy { entry -> entry.index },
            )
        // Ids are unique by this point, so toMap drops no entry and the getValue lookups in
        // reconciledWith always find a rank.
        return ordered.mapIndexed { rank, (_, win) -> win.workspaceWindowId to rank }.toMap()
    }

    companion object {
        /** The equal weight of a new window among [windowCount] windows; `null` when there are none. */
        fun defaultWindowWeight(windowCount: Int): Double? = if (windowCount > 0) 1.0 / windowCount else null

        /**
         * Starts from no window records, so every id gets a default placement, with orders 0..n-1
         * in list order in both orientations.
         */
        fun forWindows(
            profileWindowIds: List<String>,
            landscape: WorkspaceArrangement = WorkspaceArrangement.DEFAULT_LANDSCAPE,
            portrait: WorkspaceArrangement = WorkspaceArrangement.DEFAULT_PORTRAIT,
        ): WorkspaceLayout = WorkspaceLayout(landscape, portrait).reconciledWith(profileWindowIds)
    }
}
