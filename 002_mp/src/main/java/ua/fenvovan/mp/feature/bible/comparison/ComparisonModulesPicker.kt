/*
 * Lists the ways the comparison modules can be picked, including none.
 */
package ua.fenvovan.mp.feature.bible.comparison

enum class ComparisonModulesPicker {
    NONE,
    ALL_MODULES,
    MODULE_SETS,
}
