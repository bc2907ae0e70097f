/*
 * Holds a morphology lookup outcome: found flag, HTML and meaning.
 */
package ua.fenvovan.mp.domain.dictionary

data class MorphologyFindResult(
    val found: Boolean,
    val html: String,
    val meaning: String = ""
)
