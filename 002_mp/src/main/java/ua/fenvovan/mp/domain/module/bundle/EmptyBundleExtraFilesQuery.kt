package ua.fenvovan.mp.domain.module.bundle

/** Never inspects any files; reports the expected listing with no extra files. */
object EmptyBundleExtraFilesQuery : BundleExtraFilesQuery {
    /**
     * This never returns null, and the presence map stays empty, so no path is reported present or
     * absent.
     */
    override suspend fun inspect(abbreviation: String, expectedListing: List<String>): BundleExtraFilesInspection =
        BundleExtraFilesInspection(
            listingPaths = expectedListing,
            extraListingPaths = emptyList(),
            updatedExtraListingPaths = emptyList(),
        )
}
