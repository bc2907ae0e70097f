package ua.fenvovan.mp.common.text

/**
 * A segment of HTML that has been flattened into plain text, plus the per-character map needed to translate a
 * position in that plain text ([plainText]) back into a position in the source HTML it came from
 * ([htmlOffsetBeforePlainIndex]).
 */
data class HtmlPlainTextMapping(
    val plainText: String,
    val htmlOffsetBeforePlainIndex: IntArray,
)
