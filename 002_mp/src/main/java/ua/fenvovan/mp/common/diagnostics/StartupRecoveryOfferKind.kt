package ua.fenvovan.mp.common.diagnostics

/**
 * describeRecoveryOffer returns INCOMPLETE_STARTUP for both the stale-mark and crash-loop
 * triggers.
 */
enum class StartupRecoveryOfferKind {
    /** Previous startup never completed. */
    INCOMPLETE_STARTUP,
}
