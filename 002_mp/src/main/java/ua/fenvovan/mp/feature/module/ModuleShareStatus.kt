/*
 * Share status for one item key, with an optional error message that defaults to null.
 */
package ua.fenvovan.mp.feature.module

data class ModuleShareStatus(
    val itemKey: String,
    val errorMessage: String? = null,
)
