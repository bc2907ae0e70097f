/*
 * Tells whether the sharing dialog was opened from a Bible window or a search list.
 */
package ua.fenvovan.mp.feature.bible.sharing

enum class VersesSharingDialogContext {
    BIBLE_WINDOW,
    SEARCH_LIST,
}
