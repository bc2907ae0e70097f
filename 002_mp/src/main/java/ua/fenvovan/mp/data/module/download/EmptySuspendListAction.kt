/*
 * A private suspend no-op that ignores its path list and returns Unit.
 */
package ua.fenvovan.mp.data.module.download

private suspend fun emptySuspendListAction(paths: List<String>) = Unit
