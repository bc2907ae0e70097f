/*
 * A private suspend function that takes paths, ignores them, returns Unit.
 */
package ua.fenvovan.mp.data.module.download

private suspend fun emptySuspendPathsAction(paths: List<String>) = Unit
