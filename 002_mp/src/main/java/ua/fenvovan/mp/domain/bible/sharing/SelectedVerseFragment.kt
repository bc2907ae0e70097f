/*
 * Holds one piece of selected verse text with its chapter, verse and word position and its copying
 * flags. Its text and word-continuation flag can be changed after creation.
 */
package ua.fenvovan.mp.domain.bible.sharing

data class SelectedVerseFragment(
    val origin: String?,
    var text: String,
    val chapterNumber: Int,
    val verseNumber: Int,
    val wordNumber: Int,
    val isApplicableForCopying: Boolean = true,
    val isAncillaryInformation: Boolean = false,
    var isWordContinuation: Boolean = false,
    val activationDataType: SelectedVerseFragmentActivationType? = null,
    val subheadingAbbreviation: String? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val isExplanation: Boolean = false
) {
    /**
     * Bold wraps outside italic, so a bold italic "x" becomes "<b><i>x</i></b>".
     */
    val textWithHtmlTags: String
        get() = buildString {
            if (bold) append("<b>")
            if (italic) append("<i>")
            append(text)
            if (italic) append("</i>")
            if (bold) append("</b>")
        }
}
