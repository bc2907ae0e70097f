package ua.fenvovan.mp.common.port

import ua.fenvovan.mp.common.diagnostics.CrashLogRecorder

/**
 * Installs a platform crash recorder wired to [CrashLogRecorder].
 */
public interface CrashDiagnosticsInstaller {
    /**
     * Registers crash handling that reports to [recorder].
     */
    public fun install(recorder: CrashLogRecorder)
}
