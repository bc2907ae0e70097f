/*
 * Lists the kinds of activation a fragment can carry; cross reference is the only one.
 */
package ua.fenvovan.mp.domain.bible.sharing

enum class SelectedVerseFragmentActivationType {
    CROSS_REFERENCE,
}
