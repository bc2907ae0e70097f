/*
 * Exposes the internal AppGraph.troubleshootViewModel as a bound zero-argument function; the
 * signature uses the module-suffixed JVM name that Kotlin gives internal members, while the name
 * field keeps the source name.
 */
package ua.fenvovan.mp.di

import kotlin.jvm.internal.FunctionReferenceImpl

import ua.fenvovan.mp.feature.troubleshoot.TroubleshootViewModel

/**
 * Прив’язане до [AppGraph] посилання на internal-метод `troubleshootViewModel()`.
 */
internal class AppGraphTroubleshootViewModelFunction(owner: Any) : () -> TroubleshootViewModel, FunctionReferenceImpl(
    0,
    owner,
    AppGraph::class.java,
    "troubleshootViewModel",
    "troubleshootViewModel\$fenvovan_mp_shared()Lua/fenvovan/mp/feature/troubleshoot/TroubleshootViewModel;",
    0,
) {
    /**
     * Casts the owner to AppGraph on every call, so a wrongly typed owner fails with
     * ClassCastException.
     */
    override fun invoke(): TroubleshootViewModel = (receiver as AppGraph).troubleshootViewModel()
}
