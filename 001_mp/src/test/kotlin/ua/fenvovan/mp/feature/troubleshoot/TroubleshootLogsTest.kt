/*
 * Checks the troubleshooting flow. A logged line appears in the combined diagnostic log, whose
 * reported size equals the text's UTF-8 byte count. Send emits nothing while the address is blank
 * and emits SendLog with the trimmed address and the description once one is given. The export
 * places a header before the log text, and clearing leaves a size of zero. The log may be written
 * asynchronously, so the test polls it until the marker line appears.
 */
package ua.fenvovan.mp.feature.troubleshoot

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph

/** Job 77: troubleshooting: the program's log reaches the send dialog, which sends only with an address. */
class TroubleshootLogsTest {
    @Test
    fun loggedLinesAreOfferedForSendingAndCleared() = runBlocking<Unit> {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val reader = graph.troubleshootViewModel().diagnosticLogReader
        graph.logger.log("troubleshoot marker line")
        val text = withTimeout(5_000) {
            var log: String? = null
            // Polls every 50 ms until the marker appears, failing after five seconds.
            while (log?.contains("troubleshoot marker line") != true) {
                delay(50)
                log = reader.readCombinedDiagnosticLogText()
            }
            log
        }
        val size = reader.combinedDiagnosticLogSizeBytes()
        // The size is counted in UTF-8 bytes, so text with non-ASCII characters would have a byte
        // count above its character count.
        assertEquals(text.encodeToByteArray().size.toLong(), size)

        val viewModel = graph.troubleshootViewModel()
        // A blank support address, which is not enough to send.
        viewModel.onEvent(TroubleshootUiEvent.Open(supportEmail = " ", logSizeBytes = size, shareAvailable = true))
        viewModel.onEvent(TroubleshootUiEvent.SendClicked)
        // No command within 300 ms shows that the send was refused.
        assertNull(withTimeoutOrNull(300) { viewModel.commands.first() })

        // The surrounding spaces are expected to be removed from the address carried by SendLog.
        viewModel.onEvent(TroubleshootUiEvent.EmailChanged(" me@example.org "))
        viewModel.onEvent(TroubleshootUiEvent.ProblemDescriptionChanged("Crash on search"))
        viewModel.onEvent(TroubleshootUiEvent.SendClicked)
        assertEquals(
            TroubleshootUiCommand.SendLog("me@example.org", clearLogsAfterSending = true, problemDescription = "Crash on search"),
            withTimeout(5_000) { viewModel.commands.first() },
        )
        val export = reader.formatDiagnosticLogForExport(text, openReason = "menu", problemDescription = "Crash on search")
        // The export must begin with the open-reason header and end with the unchanged log text;
        // the export is passed as the failure message.
        assertTrue(export.startsWith("=== Troubleshoot open reason ===") && export.endsWith(text), export)

        reader.clearMessageAndCrashLogs()
        assertEquals(0L, reader.combinedDiagnosticLogSizeBytes())
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
