package ua.fenvovan.mp.common.port

/**
 * availableBytes is null when the platform does not report it.
 */
data class ProcessMemorySample(
    val level: ProcessMemoryLevel,
    val availableBytes: Long? = null,
)
