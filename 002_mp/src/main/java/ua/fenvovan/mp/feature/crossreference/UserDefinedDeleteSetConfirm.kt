/*
 * Holds a set's abbreviation and entry count for delete confirmation.
 */
package ua.fenvovan.mp.feature.crossreference

data class UserDefinedDeleteSetConfirm(
    val abbreviation: String,
    val entryCount: Int,
)
