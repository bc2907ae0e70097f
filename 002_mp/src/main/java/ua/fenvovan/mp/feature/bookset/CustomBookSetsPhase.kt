package ua.fenvovan.mp.feature.bookset

/**
 * Sub-flow state of the custom book sets sheet.
 *
 * - [LIST] — the list of custom book sets.
 * - [NAME_CREATE] — name entry for a new set.
 * - [NAME_RENAME] — name entry when renaming a set.
 * - [PICK_BOOKS_CREATE] — book picker for a new set.
 * - [PICK_BOOKS_RENAME] — book picker for an existing set.
 */
enum class CustomBookSetsPhase {
    LIST,
    NAME_CREATE,
    NAME_RENAME,
    /**
     * The create/rename split lets the picker tell a new set from an existing one.
     */
    PICK_BOOKS_CREATE,
    PICK_BOOKS_RENAME,
}
