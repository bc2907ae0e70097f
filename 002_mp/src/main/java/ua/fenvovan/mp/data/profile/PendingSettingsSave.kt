/*
 * Pairs a path string with a value of any type T.
 */
package ua.fenvovan.mp.data.profile

internal data class PendingSettingsSave<T>(
    val path: String,
    val value: T,
)
