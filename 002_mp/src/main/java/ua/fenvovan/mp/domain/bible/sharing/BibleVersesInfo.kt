/*
 * Holds one copy result in several forms, and the copy properties choose between them.
 */
package ua.fenvovan.mp.domain.bible.sharing

data class BibleVersesInfo(
    val shortReference: String,
    val referenceInConfiguredStyle: String,
    val plainText: String,
    val htmlText: String,
    val plainTextWithReferenceInConfiguredStyle: String,
    val htmlTextWithReferenceInConfiguredStyle: String
) {

    /**
     * A blank styled text (empty or whitespace only) falls back to the bare plain text.
     */
    val copyPlainText: String
        get() = plainTextWithReferenceInConfiguredStyle.ifBlank { plainText }

    /**
     * In the fallback, each newline becomes <br/> so line breaks show in HTML, while the styled
     * HTML is used unchanged.
     */
    val copyHtmlText: String
        get() = htmlTextWithReferenceInConfiguredStyle.ifBlank { htmlText.replace("\n", "<br/>") }

    companion object {
        /**
         * Every field is "", so both copy properties also return "".
         */
        fun empty() = BibleVersesInfo(
            shortReference = "",
            referenceInConfiguredStyle = "",
            plainText = "",
            htmlText = "",
            plainTextWithReferenceInConfiguredStyle = "",
            htmlTextWithReferenceInConfiguredStyle = ""
        )
    }
}
