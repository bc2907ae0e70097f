/*
 * Pairs a start and end offset with an IPA string.
 */
package ua.fenvovan.mp.domain.tts.lexicon

data class PhonemeSpan(
    val start: Int,
    val end: Int,
    val ipa: String,
)
