package ua.fenvovan.mp.feature.bible.window

/**
 * **BibleWindowMenuPresentation** — which menu content is shown inside the overflow popup.
 */
enum class BibleWindowMenuPresentation {
    /**
     * Default presentation of BibleWindowOverflowMenuLayoutReport.
     */
    BUTTONS_AND_FEATURES,
    BUTTONS_ONLY,
    FEATURES_ONLY,
}
