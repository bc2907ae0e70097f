package ua.fenvovan.mp.domain.module.bundle

interface BundleExtraFilesQuery {
    /**
     * Inspects the extra files of the bundle for the module [abbreviation],
     * given the [expectedListing] of its paths.
     */
    suspend fun inspect(
        abbreviation: String,
        expectedListing: List<String> = emptyList(),
    ): BundleExtraFilesInspection?
}
