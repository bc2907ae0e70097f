/*
 * Holds one morphology code entry with its meaning, an optional applicableTo value and an optional
 * language.
 */
package ua.fenvovan.mp.domain.dictionary

data class MorphologyIndication(
    val indication: String,
    val applicableTo: String?,
    val languageCode: String?,
    val meaning: String
)
