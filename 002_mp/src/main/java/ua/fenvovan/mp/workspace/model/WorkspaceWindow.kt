/*
 * WorkspaceWindow pairs a window's content with its fractional bounds, stacking zIndex and
 * visibility flag, and the list extensions answer questions about a whole list of windows. Most
 * queries skip hidden windows, but hasCommentaryWindow also counts hidden ones and
 * isBibleWindowMaximized ignores the shown flag.
 */
package ua.fenvovan.mp.workspace.model

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

data class WorkspaceWindow(
    val id: String,
    val content: WorkspaceWindowContent,
    val bounds: WorkspaceWindowBounds,
    val zIndex: Float,
    val shown: Boolean = true,
) {
    /**
     * Returns null unless the content is the Dictionary variant.
     */
    fun dictionaryWindowContent(): DictionaryWindowContent? =
        content as? WorkspaceWindowContent.Dictionary
}

/**
 * Shared query helpers for workspace window state.
 */
fun List<WorkspaceWindow>.shownWindows(): List<WorkspaceWindow> =
    filter { it.shown }

fun List<WorkspaceWindow>.hasShownBibleWindow(): Boolean =
    any { it.shown && it.content is WorkspaceWindowContent.Bible }

fun List<WorkspaceWindow>.hasShownCommentaryWindow(): Boolean =
    any { it.shown && it.content is WorkspaceWindowContent.Commentary }

fun List<WorkspaceWindow>.hasCommentaryWindow(): Boolean =
    any { it.content is WorkspaceWindowContent.Commentary }

fun List<WorkspaceWindow>.hasDictionaryWindow(kind: DictionaryWindowKind): Boolean =
    any { window ->
        window.shown && (window.content as? DictionaryWindowContent)?.windowKind == kind
    }

fun List<WorkspaceWindow>.shownDictionaryWindowCount(): Int =
    count { it.shown && it.content is DictionaryWindowContent }

/**
 * Takes the first match in list order, so the result depends on how the caller ordered the list,
 * not on zIndex.
 */
fun List<WorkspaceWindow>.firstShownDictionaryWindowId(): String? =
    firstOrNull { it.shown && it.content is DictionaryWindowContent }?.id

fun List<WorkspaceWindow>.isBibleWindowMaximized(maximizedWindowId: String?): Boolean {
    // A null id means no window is maximized, so the answer is false without scanning.
    if (maximizedWindowId == null) return false
    return any { it.id == maximizedWindowId && it.content is WorkspaceWindowContent.Bible }
}
