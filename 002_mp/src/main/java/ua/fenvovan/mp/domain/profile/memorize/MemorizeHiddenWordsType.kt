/*
 * Lists the two ways hidden words can be shown: blurred or invisible.
 */
package ua.fenvovan.mp.domain.profile.memorize

enum class MemorizeHiddenWordsType {
    BLURRED,
    INVISIBLE,
}
