/*
 * Holds one language filter choice, whose language may be null.
 */
package ua.fenvovan.mp.feature.module

internal data class ModuleManagementLanguageFilterOption(
    val language: String?,
)
