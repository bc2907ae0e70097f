/*
 * Groups a bundle's entries under a single category type.
 */
package ua.fenvovan.mp.domain.module.bundle

data class BundleContentsCategory(
    val type: BundleContentsCategoryType,
    val entries: List<BundleContentsEntry>
)
