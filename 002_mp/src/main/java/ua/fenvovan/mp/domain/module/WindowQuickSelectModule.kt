/*
 * One quick-select entry: an abbreviation, a description and an optional mark that defaults to
 * null.
 */
package ua.fenvovan.mp.domain.module

data class WindowQuickSelectModule(
    val abbreviation: String,
    val description: String,
    val mark: String? = null
)
