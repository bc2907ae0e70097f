/*
 * Invoking this runs AppGraph.restartAfterSettingsFlush and returns Unit.
 */
package ua.fenvovan.mp.di

internal class AppGraphRestartAfterSettingsFlushFunction(
    private val receiver: AppGraph,
) : () -> Unit {
    override fun invoke() {
        receiver.restartAfterSettingsFlush()
    }
}
