/*
 * Exposes AppGraph.createProfilesViewModel as a zero-argument function bound to the given owner,
 * with the arity, name and JVM signature recorded in the superclass.
 */
package ua.fenvovan.mp.di

import kotlin.jvm.internal.FunctionReferenceImpl

import ua.fenvovan.mp.feature.profile.ProfilesViewModel

/**
 * Прив’язане до [AppGraph] посилання на `createProfilesViewModel()`.
 */
internal class AppGraphProfilesViewModelFunction(owner: Any) : () -> ProfilesViewModel, FunctionReferenceImpl(
    0,
    owner,
    AppGraph::class.java,
    "createProfilesViewModel",
    "createProfilesViewModel()Lua/fenvovan/mp/feature/profile/ProfilesViewModel;",
    0,
) {
    /**
     * Each call casts the owner to AppGraph and calls the graph method again; any other owner type
     * fails with ClassCastException.
     */
    override fun invoke(): ProfilesViewModel = (receiver as AppGraph).createProfilesViewModel()
}
