package ua.fenvovan.mp.domain.sync

/**
 * Per-provider availability / QA gate.
 *
 * - [READY] — implemented, debugged, expected to work on that platform.
 * - [IMPLEMENTED_NOT_DEBUGGED] — code present, not tested on this platform.
 * - [NOT_IMPLEMENTED] — UI row only.
 */
enum class CloudProviderSupport {
    READY,
    /**
     * Code exists, so choosing it runs untested paths on that platform.
     */
    IMPLEMENTED_NOT_DEBUGGED,
    NOT_IMPLEMENTED,
}
