/*
 * Storage key names shared by the coordinator; renaming one makes values already saved under the
 * old name unreadable.
 */
package ua.fenvovan.mp.common.diagnostics

internal object StartupRecoveryKeys {
    const val STARTUP_COMPLETED_ONCE = "startup.completed_once"
    const val STARTUP_IN_PROGRESS_AT = "startup.in_progress_at"
    const val STARTUP_UNFINISHED_ATTEMPTS = "startup.unfinished_attempts"
    const val SUPPORT_EMAIL = "diagnostics.support_email"
}
