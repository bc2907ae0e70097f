/*
 * Exposes AppGraph.createCloudSyncViewModel as a three-argument function bound to an owner. The
 * arity 3 and the JVM signature given to the superclass must match this parameter list, including
 * the nested CloudSyncUiEvent.Open type, whose dollar sign is escaped so the string template keeps
 * it literal.
 */
package ua.fenvovan.mp.di

import kotlin.jvm.internal.FunctionReferenceImpl

import ua.fenvovan.mp.feature.sync.CloudSyncUiEvent
import ua.fenvovan.mp.feature.sync.CloudSyncViewModel

/**
 * Прив’язане до [AppGraph] посилання на `createCloudSyncViewModel(String, String, CloudSyncUiEvent.Open)`.
 */
internal class AppGraphCloudSyncViewModelFunction(owner: Any) : (String, String, CloudSyncUiEvent.Open) -> CloudSyncViewModel, FunctionReferenceImpl(
    3,
    owner,
    AppGraph::class.java,
    "createCloudSyncViewModel",
    "createCloudSyncViewModel(Ljava/lang/String;Ljava/lang/String;Lua/fenvovan/mp/feature/sync/CloudSyncUiEvent${'$'}Open;)Lua/fenvovan/mp/feature/sync/CloudSyncViewModel;",
    0,
) {
    /**
     * Passes the provider identifier, callback URL and source to the owner, cast to AppGraph,
     * unchanged and in the same order; an owner that is not an AppGraph throws ClassCastException
     * at call time.
     */
    override fun invoke(
        providerIdentifier: String,
        callbackUrl: String,
        source: CloudSyncUiEvent.Open,
    ): CloudSyncViewModel = (receiver as AppGraph).createCloudSyncViewModel(providerIdentifier, callbackUrl, source)
}
