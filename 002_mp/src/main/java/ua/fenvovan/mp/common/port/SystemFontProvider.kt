/*
 * Port that returns the names of system fonts through a suspending call.
 */
package ua.fenvovan.mp.common.port

interface SystemFontProvider {
    suspend fun listSystemFontNames(): List<String>
}
