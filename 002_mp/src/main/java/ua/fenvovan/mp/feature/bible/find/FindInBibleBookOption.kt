/*
 * Names three search settings: case sensitivity, whole-word matching and regular expressions.
 */
package ua.fenvovan.mp.feature.bible.find

enum class FindInBibleBookOption {
    CASE_SENSITIVE,
    WHOLE_WORDS,
    REGEX,
}
