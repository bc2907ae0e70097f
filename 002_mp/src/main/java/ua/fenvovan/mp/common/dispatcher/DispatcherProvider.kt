/*
 * Groups four named coroutine dispatchers behind one interface; implementations decide which
 * dispatcher backs each name.
 */
package ua.fenvovan.mp.common.dispatcher

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    val main: CoroutineDispatcher
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
    val sync: CoroutineDispatcher
}
