/*
 * Records a listed bundle path, whether it exists, and its modification time, defaulting to zero.
 */
package ua.fenvovan.mp.domain.module.bundle

data class BundleExtraFileSnapshot(
    val listingPath: String,
    val exists: Boolean,
    val lastModifiedMillis: Long = 0L
)
