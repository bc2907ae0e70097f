/*
 * Holds the item, a set of paths to keep, an ordered list of still-used paths and their
 * categories.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.bundle.StillUsedFileCategories

data class BundleStillUsedConfirmation(
    val item: ModuleManagementItem,
    val keepPaths: Set<String>,
    val stillUsedPaths: List<String>,
    val categories: StillUsedFileCategories,
)
