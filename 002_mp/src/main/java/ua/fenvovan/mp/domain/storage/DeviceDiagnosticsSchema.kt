/*
 * Names the relative directory for device diagnostics files.
 */
package ua.fenvovan.mp.domain.storage

object DeviceDiagnosticsSchema {
    const val DIAGNOSTICS_DIRECTORY = "device/diagnostics"
}
