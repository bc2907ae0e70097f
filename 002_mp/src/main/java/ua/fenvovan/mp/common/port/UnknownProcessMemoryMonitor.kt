/*
 * Singleton ProcessMemoryMonitor that adds nothing of its own and uses only what the interface
 * provides.
 */
package ua.fenvovan.mp.common.port

object UnknownProcessMemoryMonitor : ProcessMemoryMonitor
