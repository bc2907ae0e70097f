package ua.fenvovan.mp.workspace.overlay

/**
 * Pure overlay stack transitions: push and dismiss operations on an immutable list of entries.
 */
object WorkspaceOverlayStack {

    /**
     * Push [entry], **replacing** any live entry whose type is in [replaceSingletonTypes] (default:
     * all) by dropping it AND appending [entry] in the same step. The stack never has two entries
     * of the same replaceable type.
     */
    fun push(
        current: List<WorkspaceOverlayEntry>,
        entry: WorkspaceOverlayEntry,
        replaceSingletonTypes: Set<WorkspaceOverlaySingletonType> = WorkspaceOverlaySingletonType.ALL,
    ): List<WorkspaceOverlayEntry> {
        val type = entry.overlay.singletonType()
        // An entry whose type is null is never dropped and never drops others. A type outside
        // replaceSingletonTypes also keeps older entries of that type, so duplicates can coexist.
        val kept = if (type != null && type in replaceSingletonTypes) {
            // The filter keeps the other entries in their original order.
            current.filterNot { it.overlay.singletonType() == type }
        } else {
            current
        }
        // The new entry always lands on top, even when it replaced one lower down. For example,
        // [A, X1, B] plus X2 gives [A, B, X2].
        return kept + entry
    }

    /** Dismiss the entry with [id]; a no-op if it's not present. */
    fun dismiss(current: List<WorkspaceOverlayEntry>, id: String): List<WorkspaceOverlayEntry> =
        current.filterNot { it.id == id }

    /** Dismiss the topmost (newest) entry. No-op on empty. */
    fun dismissTop(current: List<WorkspaceOverlayEntry>): List<WorkspaceOverlayEntry> =
        if (current.isEmpty()) current else current.dropLast(1)

    /** Dismiss every entry of [type]. */
    fun dismissOfType(
        current: List<WorkspaceOverlayEntry>,
        type: WorkspaceOverlaySingletonType,
    ): List<WorkspaceOverlayEntry> =
        current.filterNot { it.overlay.singletonType() == type }

    /** The topmost entry, or null when the stack is empty. */
    fun top(current: List<WorkspaceOverlayEntry>): WorkspaceOverlayEntry? = current.lastOrNull()

    /** Whether any live entry is of [type]. */
    fun containsType(
        current: List<WorkspaceOverlayEntry>,
        type: WorkspaceOverlaySingletonType,
    ): Boolean = current.any { it.overlay.singletonType() == type }
}
