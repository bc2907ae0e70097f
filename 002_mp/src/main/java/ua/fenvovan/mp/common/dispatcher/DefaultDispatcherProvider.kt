package ua.fenvovan.mp.common.dispatcher

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The kotlinx dispatchers; sync work runs on [Dispatchers.IO] unless a platform passes its own.
 */
class DefaultDispatcherProvider(
    override val sync: CoroutineDispatcher = Dispatchers.IO,
) : DispatcherProvider {
    override val main: CoroutineDispatcher get() = Dispatchers.Main
    override val default: CoroutineDispatcher get() = Dispatchers.Default
    override val io: CoroutineDispatcher get() = Dispatchers.IO
}
