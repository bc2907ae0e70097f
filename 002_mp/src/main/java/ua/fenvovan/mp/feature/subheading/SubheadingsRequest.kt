/*
 * Identifies a subheadings lookup by window and Bible module, with an optional current book.
 */
package ua.fenvovan.mp.feature.subheading

data class SubheadingsRequest(
    val windowId: String,
    val bibleModuleAbbreviation: String,
    val currentBookNumber: Int? = null,
)
