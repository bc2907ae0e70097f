package ua.fenvovan.mp.domain.bible.versification

/**
 * Read/cache boundary for translation versification alignment data.
 *
 * Implementations load a profile's entries and build a [VersificationAlignmentLookup].
 */
interface VersificationRepository {
    /**
     * Returns the alignment lookup for [profile], loading it on first use, or null when there is none.
     */
    suspend fun lookupFor(profile: String): VersificationAlignmentLookup?

    /**
     * Book-scoped variant for callers that only address a known set of [books]. By default it falls
     * back to the full [lookupFor].
     */
    suspend fun lookupForBooks(profile: String, books: Set<Int>): VersificationAlignmentLookup? = lookupFor(profile)

    /**
     * Ensures this profile's segment splits are loaded. By default this just loads the profile's
     * lookup via [lookupFor]; implementations may override.
     */
    suspend fun ensureSegmentSplitsLoaded(profile: String) {
        // The returned lookup is discarded; this is called only for the load it triggers.
        lookupFor(profile)
    }

    /** The composite [VersificationVerseSplitPlan] for one [profile] verse/segment, or null when none.
     *  Default no plan for implementations without a table. */
    suspend fun segmentSplitPlanFor(profile: String, bookNumber: Int, chapterNumber: Int, verseNumber: Int): VersificationVerseSplitPlan? = null

    /** True once [profile]'s segment splits are available, so callers can skip an unnecessary
     *  `suspend` load. By default, profiles without a canonical id and pivot-identity profiles
     *  report true. */
    fun hasSegmentSplitsLoaded(profile: String): Boolean {
        // A profile with no canonical id has nothing to load, so it reports loaded and callers
        // skip the suspend load.
        val canonical = canonicalizeVersificationId(profile) ?: return true
        // Other profiles report false here unless an implementation overrides this.
        return isPivotIdentityVersification(canonical)
    }

    /**
     * Drops any cached lookup for [profile] so the next [lookupFor] reflects updated data.
     */
    suspend fun invalidate(profile: String)

    /** Known versification ids, for populating selectors/diagnostics. */
    suspend fun listAvailableVersificationIds(): List<String>

    /**
     * Lookup diagnostics for [profile].
     */
    suspend fun versificationDiagnostics(profile: String): VersificationDiagnostics?
}
