/*
 * Holds four form strings, each defaulting to empty, so a blank instance needs no arguments.
 */
package ua.fenvovan.mp.feature.module

data class ExportIntoCommentaryModuleFormValues(
    val abbreviation: String = "",
    val description: String = "",
    val additionalInfo: String = "",
    val language: String = "",
)
