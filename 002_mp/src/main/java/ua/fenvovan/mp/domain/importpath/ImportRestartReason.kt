/*
 * Three reasons an import can give for needing a restart: modules, settings or fonts.
 */
package ua.fenvovan.mp.domain.importpath

enum class ImportRestartReason {
    MODULES,
    SETTINGS,
    FONTS,
}
