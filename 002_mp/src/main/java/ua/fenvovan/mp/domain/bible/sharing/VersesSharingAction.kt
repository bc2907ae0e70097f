/*
 * Lists the two actions, copy and share, for selected verses.
 */
package ua.fenvovan.mp.domain.bible.sharing

enum class VersesSharingAction {
    COPY, SHARE,
}
