package ua.fenvovan.mp.domain.module.bundle

/**
 * Provider that reports no references to any bundle extra file.
 */
object UnusedBundleExtraFileUsageProvider : BundleExtraFileUsageProvider {
    /**
     * Always returns NONE, whatever files exist or are referenced.
     */
    override suspend fun usage(): BundleExtraFileUsage = BundleExtraFileUsage.NONE
}
