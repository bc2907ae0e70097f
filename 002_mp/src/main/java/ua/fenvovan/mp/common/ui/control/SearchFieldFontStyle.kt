package ua.fenvovan.mp.common.ui.control

/**
 * Lists the two font styles a search field can use.
 */
enum class SearchFieldFontStyle {
    Interface,
    BibleModuleList,
}
