/*
 * Carries the item, operation kind and two extra-path lists for one confirmation.
 */
package ua.fenvovan.mp.feature.module

data class BundleExtraFilesConfirmation(
    val item: ModuleManagementItem,
    val operation: ModuleManagementOperationKind,
    val modifiedExtraPaths: List<String>,
    val extraListingPaths: List<String>,
)
