/*
 * Three versification handling modes; the enum declares no behaviour of its own.
 */
package ua.fenvovan.mp.domain.bible.versification

enum class VersificationMode {
    MODULE_KEEP_COMBINED,
    MODULE_SPLIT_COMBINED,
    SAME_FOR_ALL,
}
