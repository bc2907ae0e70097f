/*
 * Holds the names of two built-in sharing sets and finds one by its set id.
 */
package ua.fenvovan.mp.domain.bible.sharing

data class VersesSharingDefaultSetNames(
    val main: String,
    val textOnly: String
) {
    /**
     * Ids must match "main" or "text-only" exactly, case included; any other id gives null.
     */
    fun forSetId(setId: String): String? = when (setId) {
        "main" -> main
        "text-only" -> textOnly
        else -> null
    }
}
