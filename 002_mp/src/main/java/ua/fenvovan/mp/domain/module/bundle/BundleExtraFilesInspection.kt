package ua.fenvovan.mp.domain.module.bundle

/**
 * A path missing from presenceByListingPath looks up as null, not false.
 */
data class BundleExtraFilesInspection(
    val listingPaths: List<String>,
    val extraListingPaths: List<String>,
    val updatedExtraListingPaths: List<String>,
    /** Listing path → whether the file is present. */
    val presenceByListingPath: Map<String, Boolean> = emptyMap(),
)
