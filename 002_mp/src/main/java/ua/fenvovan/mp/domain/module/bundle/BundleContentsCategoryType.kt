/*
 * Lists the nine kinds a bundle contents category can take.
 */
package ua.fenvovan.mp.domain.module.bundle

enum class BundleContentsCategoryType {
    BIBLE,
    COMMENTARY,
    DICTIONARY,
    SUBHEADINGS,
    CROSS_REFERENCES,
    READING_PLAN,
    FONT,
    THEME,
    OTHER
}
