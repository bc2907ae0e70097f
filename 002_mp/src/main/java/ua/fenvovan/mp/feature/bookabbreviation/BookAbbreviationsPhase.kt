/*
 * Declares the two phases, LIST and EDITOR, as a closed set of values.
 */
package ua.fenvovan.mp.feature.bookabbreviation

enum class BookAbbreviationsPhase { LIST, EDITOR }
