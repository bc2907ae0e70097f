/*
 * Writes startup progress lines, each prefixed with the milliseconds since this logger was
 * constructed. Each line can first be persisted synchronously and is then passed to the regular
 * Logger. step wraps a suspend block with begin and end lines that include its duration, and logs
 * cancellation or failure before rethrowing.
 */
package ua.fenvovan.mp.common.diagnostics

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import ua.fenvovan.mp.common.port.Logger

@StabilityInferred(parameters = 0)
internal class StartupProcessLogger(
    private val logger: Logger,
    private val persistNowBlocking: ((String) -> Unit)? = null,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Captured once at construction, so every elapsed value in the prefix is measured from when
    // this logger was created.
    private val startedAtMillis: Long = nowMillis()

    fun log(message: String) {
        val formatted = format(message)
        // Blocking persist first, then the normal logger.
        persistNowBlocking?.invoke(formatted)
        logger.log(formatted)
    }

    // Logs begin/end of the block with its duration; cancellation and failure are logged and rethrown.
    suspend fun <T> step(name: String, block: suspend () -> T): T {
        log("begin $name")
        val startedAt = nowMillis()
        return try {
            block().also {
                log("end $name (${nowMillis() - startedAt}ms)")
            }
        } catch (error: CancellationException) {
            log("cancelled $name after ${nowMillis() - startedAt}ms")
            throw error
        } catch (error: Throwable) {
            log("failed $name after ${nowMillis() - startedAt}ms: ${error.message.orEmpty()}")
            throw error
        }
    }

    // Clamped at zero so a clock that steps backwards never yields a negative offset in the
    // prefix.
    fun elapsedMillis(): Long = (nowMillis() - startedAtMillis).coerceAtLeast(0L)

    private fun format(message: String): String =
        "Startup [+${elapsedMillis()}ms] $message"
}
