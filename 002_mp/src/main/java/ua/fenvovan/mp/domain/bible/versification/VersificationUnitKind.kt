/*
 * Separates whole-verse units from segment units inside one verse.
 */
package ua.fenvovan.mp.domain.bible.versification

enum class VersificationUnitKind {
    VERSE,
    SEGMENT,
}
