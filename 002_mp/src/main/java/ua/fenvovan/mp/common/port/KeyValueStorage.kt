/*
 * Stores and reads string values by string key, and a read may return null.
 */
package ua.fenvovan.mp.common.port

interface KeyValueStorage {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
