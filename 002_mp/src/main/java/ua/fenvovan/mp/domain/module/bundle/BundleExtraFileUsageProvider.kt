/*
 * Suspending source of a BundleExtraFileUsage snapshot, which may be null.
 */
package ua.fenvovan.mp.domain.module.bundle

fun interface BundleExtraFileUsageProvider {
    suspend fun usage(): BundleExtraFileUsage?
}
