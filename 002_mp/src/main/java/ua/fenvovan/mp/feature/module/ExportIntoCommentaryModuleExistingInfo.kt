/*
 * Groups description, additional info and language strings; all three must be passed, since none
 * has a default.
 */
package ua.fenvovan.mp.feature.module

data class ExportIntoCommentaryModuleExistingInfo(
    val description: String,
    val additionalInfo: String,
    val language: String,
)
