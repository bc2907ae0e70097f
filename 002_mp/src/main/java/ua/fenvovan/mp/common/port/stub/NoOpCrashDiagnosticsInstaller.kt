/*
 * Supplies a stateless singleton CrashDiagnosticsInstaller whose install call ignores the given
 * recorder and sets nothing up.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.diagnostics.CrashLogRecorder
import ua.fenvovan.mp.common.port.CrashDiagnosticsInstaller

object NoOpCrashDiagnosticsInstaller : CrashDiagnosticsInstaller {
    /** No-op: ничего не устанавливает. */
    override fun install(recorder: CrashLogRecorder) = Unit
}
