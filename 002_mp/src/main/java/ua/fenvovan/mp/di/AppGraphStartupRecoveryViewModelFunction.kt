/*
 * Exposes the internal AppGraph.startupRecoveryViewModel as a bound zero-argument function.
 * Because the method is internal, its JVM signature carries the module-suffixed name, while the
 * name field keeps the plain Kotlin name.
 */
package ua.fenvovan.mp.di

import kotlin.jvm.internal.FunctionReferenceImpl

import ua.fenvovan.mp.feature.troubleshoot.StartupRecoveryViewModel

/**
 * Прив’язане до [AppGraph] посилання на internal-метод `startupRecoveryViewModel()`.
 */
internal class AppGraphStartupRecoveryViewModelFunction(owner: Any) : () -> StartupRecoveryViewModel, FunctionReferenceImpl(
    0,
    owner,
    AppGraph::class.java,
    "startupRecoveryViewModel",
    "startupRecoveryViewModel\$fenvovan_mp_shared()Lua/fenvovan/mp/feature/troubleshoot/StartupRecoveryViewModel;",
    0,
) {
    /**
     * Calls the internal method directly on the owner cast to AppGraph; any other owner type
     * throws ClassCastException.
     */
    override fun invoke(): StartupRecoveryViewModel = (receiver as AppGraph).startupRecoveryViewModel()
}
