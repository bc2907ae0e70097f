/*
 * Exposes AppGraph.createBookAbbreviationsViewModel as a zero-argument function bound to a given
 * owner, so it can be passed wherever a () -> BookAbbreviationsViewModel factory is expected; the
 * superclass records arity 0, the owner, the declaring class, the method name and its JVM
 * signature.
 */
package ua.fenvovan.mp.di

import kotlin.jvm.internal.FunctionReferenceImpl

import ua.fenvovan.mp.feature.bookabbreviation.BookAbbreviationsViewModel

/**
 * Прив’язане до [AppGraph] посилання на `createBookAbbreviationsViewModel()`.
 */
internal class AppGraphBookAbbreviationsViewModelFunction(owner: Any) : () -> BookAbbreviationsViewModel, FunctionReferenceImpl(
    0,
    owner,
    AppGraph::class.java,
    "createBookAbbreviationsViewModel",
    "createBookAbbreviationsViewModel()Lua/fenvovan/mp/feature/bookabbreviation/BookAbbreviationsViewModel;",
    0,
) {
    /**
     * Each call casts the bound owner to AppGraph and calls the graph method again, so an owner of
     * any other type fails here with ClassCastException.
     */
    override fun invoke(): BookAbbreviationsViewModel = (receiver as AppGraph).createBookAbbreviationsViewModel()
}
