/*
 * Memory levels a ProcessMemorySample reports; UNKNOWN is ProcessMemoryMonitor's default.
 */
package ua.fenvovan.mp.common.port

enum class ProcessMemoryLevel {
    UNKNOWN,
    OK,
    WATCH,
    PRESSURE,
}
