/*
 * Immutable state and callbacks for one window's status menu: a window id, a windowSynchronized
 * flag, three toggles that each have their own change callback, and an open action.
 */
package ua.fenvovan.mp.feature.bible.window

/**
 * Only expanded and onExpandedChange have defaults, so callers may omit them; the menu then starts
 * collapsed and expansion changes are ignored.
 */
data class BibleWindowStatusMenuProps(
    val windowId: String,
    val windowSynchronized: Boolean,
    val synchronizeBibleWindows: Boolean,
    val synchronizeThisWindow: Boolean,
    val bibleReferenceTarget: Boolean,
    val expanded: Boolean = false,
    val onOpen: () -> Unit,
    val onExpandedChange: (Boolean) -> Unit = {},
    val onSynchronizeBibleWindowsChanged: (Boolean) -> Unit,
    val onSynchronizeThisWindowChanged: (Boolean) -> Unit,
    val onBibleReferenceTargetChanged: (Boolean) -> Unit,
)
