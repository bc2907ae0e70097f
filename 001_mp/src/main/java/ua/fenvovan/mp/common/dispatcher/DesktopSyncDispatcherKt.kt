package ua.fenvovan.mp.common.dispatcher

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

private const val SYNC_THREAD_COUNT = 2

internal fun desktopSyncDispatcher(): CoroutineDispatcher {
    val counter = AtomicInteger(0)
    // Daemon threads keep this pool from holding the JVM open at exit; threads are named
    // fenvovan-sync-1 and fenvovan-sync-2.
    return Executors.newFixedThreadPool(SYNC_THREAD_COUNT) { runnable ->
        Thread(runnable, "fenvovan-sync-${counter.incrementAndGet()}").apply { isDaemon = true }
    }.asCoroutineDispatcher()
}
