/*
 * Phases of collection handling: listing, naming a new collection, or renaming one.
 */
package ua.fenvovan.mp.feature.memorize

enum class MemorizeCollectionsPhase {
    LIST,
    NAME_CREATE,
    NAME_RENAME,
}
