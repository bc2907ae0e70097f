/*
 * Accepts plain text messages through a single log call.
 */
package ua.fenvovan.mp.common.port

interface Logger {
    fun log(message: String)
}
