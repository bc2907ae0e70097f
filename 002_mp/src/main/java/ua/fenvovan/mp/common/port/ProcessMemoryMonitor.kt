package ua.fenvovan.mp.common.port

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Advisory view of the process's memory. The defaults know nothing: the level is UNKNOWN, no
 * updates are pushed and nobody needs to poll.
 */
interface ProcessMemoryMonitor {
    /**
     * True when callers should sample [currentSample] on a timer, because [updates] is not enough.
     */
    val pollsContinuously: Boolean get() = false

    fun currentSample(): ProcessMemorySample = ProcessMemorySample(level = ProcessMemoryLevel.UNKNOWN)

    fun updates(): Flow<ProcessMemorySample> = emptyFlow()
}
