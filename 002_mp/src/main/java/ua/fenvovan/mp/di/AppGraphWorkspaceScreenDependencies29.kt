package ua.fenvovan.mp.di

/**
 * Zero-argument callback that calls restartAfterSettingsFlush on the held AppGraph each time.
 */
internal class AppGraphWorkspaceScreenDependencies29(
    private val receiver: AppGraph,
) : () -> Unit {
    override fun invoke() {
        receiver.restartAfterSettingsFlush()
    }
}
