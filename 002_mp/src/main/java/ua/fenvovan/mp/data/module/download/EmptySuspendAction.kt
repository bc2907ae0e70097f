/*
 * A private suspend function that does nothing and returns Unit.
 */
package ua.fenvovan.mp.data.module.download


private suspend fun emptySuspendAction() = Unit
