/*
 * Like the extra-files confirmation without modified paths; extraListingPaths defaults to empty.
 */
package ua.fenvovan.mp.feature.module

data class BundleOperationConfirmation(
    val item: ModuleManagementItem,
    val operation: ModuleManagementOperationKind,
    val extraListingPaths: List<String> = emptyList(),
)
