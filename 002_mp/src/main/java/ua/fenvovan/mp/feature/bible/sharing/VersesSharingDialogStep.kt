/*
 * Steps of the sharing dialog: a quick pass or full customization.
 */
package ua.fenvovan.mp.feature.bible.sharing

enum class VersesSharingDialogStep {
    QUICK,
    CUSTOMIZE,
}
