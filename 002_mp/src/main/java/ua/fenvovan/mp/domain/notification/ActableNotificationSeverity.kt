/*
 * Severity levels; the center treats only ERROR specially, keeping it active over non-error posts.
 */
package ua.fenvovan.mp.domain.notification

enum class ActableNotificationSeverity {
    INFO,
    WARNING,
    ERROR,
}
