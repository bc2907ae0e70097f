/*
 * A remark's text with optional creation and modification timestamp strings.
 */
package ua.fenvovan.mp.domain.bible.markup

data class BibleVerseRemark(
    val text: String,
    val dateCreatedIso: String? = null,
    val dateModifiedIso: String? = null,
)
