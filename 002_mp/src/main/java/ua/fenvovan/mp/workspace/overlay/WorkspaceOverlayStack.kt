/*
 * Computes overlay stack changes as pure functions: each operation takes the current entry list
 * and returns a list, treating the last element as the topmost overlay. push keys every entry
 * through singletonType. When that key is in the replaceable set, push filters out older entries
 * with the same key before appending, which keeps at most one live entry per key. The dismiss
 * helpers and containsType use the same key. The query extensions search from the end, so they
 * report the newest entry of a kind. Callers must keep the returned list, because none of these
 * functions changes the list passed in.
 */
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
        // A null key means the payload opts out of replacement. Only WidgetSettings maps to null,
        // so pushing one never removes anything, and several can be open together.
        val type = entry.overlay.singletonType()
        // The key must be non-null and also allowed by the caller. With an empty set, push becomes
        // a plain append, e.g. [Help h1] plus Help h2 gives [Help h1, Help h2].
        val kept = if (type != null && type in replaceSingletonTypes) {
            // Removes every older entry with that key, not just the top one, and keeps the rest in
            // order. E.g. pushing BibleSearch d onto [BibleSearch a, Help b, Dashboard c] leaves
            // [Help b, Dashboard c] before the append.
            current.filterNot { it.overlay.singletonType() == type }
        } else {
            current
        }
        // Appending after the filter means the new entry is never filtered out itself and always
        // becomes top(). The example above ends as [Help b, Dashboard c, BibleSearch d], and
        // lastOrNull-based queries then return d.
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

/**
 * Maps a payload to the key used for replacement, type checks and type dismissal. The when has no
 * else branch, so it compiles only while every payload subtype is covered, and a new subtype needs
 * a branch here. Mapping a subtype to null hides it from hasOverlay, containsType and
 * dismissOfType, so only dismiss by id or dismissTop can remove it. Each non-null branch targets
 * the constant of the same name, so no two payload kinds share a key, and pushing one kind never
 * evicts another.
 */
fun WorkspaceOverlay.singletonType(): WorkspaceOverlaySingletonType? =
    when (this) {
        is WorkspaceOverlay.ModuleManagement -> WorkspaceOverlaySingletonType.ModuleManagement
        is WorkspaceOverlay.ModuleSelection -> WorkspaceOverlaySingletonType.ModuleSelection
        is WorkspaceOverlay.PositionSelection -> WorkspaceOverlaySingletonType.PositionSelection
        is WorkspaceOverlay.PositionEntry -> WorkspaceOverlaySingletonType.PositionEntry
        is WorkspaceOverlay.StrongNumberUsage -> WorkspaceOverlaySingletonType.StrongNumberUsage
        is WorkspaceOverlay.BibleSearch -> WorkspaceOverlaySingletonType.BibleSearch
        is WorkspaceOverlay.CommentarySearch -> WorkspaceOverlaySingletonType.CommentarySearch
        is WorkspaceOverlay.DictionarySearch -> WorkspaceOverlaySingletonType.DictionarySearch
        is WorkspaceOverlay.DictionaryTopicLookup -> WorkspaceOverlaySingletonType.DictionaryTopicLookup
        is WorkspaceOverlay.Remarks -> WorkspaceOverlaySingletonType.Remarks
        is WorkspaceOverlay.Annotations -> WorkspaceOverlaySingletonType.Annotations
        // Branches without is compare by equality against one shared value. The is branches accept
        // any instance whatever fields it carries, so a WorkspaceContentScale for window 2
        // replaces one for window 1 on push.
        WorkspaceOverlay.ReadingPlaces -> WorkspaceOverlaySingletonType.ReadingPlaces
        is WorkspaceOverlay.FavoriteItems -> WorkspaceOverlaySingletonType.FavoriteItems
        WorkspaceOverlay.ReadingPlans -> WorkspaceOverlaySingletonType.ReadingPlans
        is WorkspaceOverlay.Memorize -> WorkspaceOverlaySingletonType.Memorize
        WorkspaceOverlay.Dashboard -> WorkspaceOverlaySingletonType.Dashboard
        WorkspaceOverlay.Profiles -> WorkspaceOverlaySingletonType.Profiles
        is WorkspaceOverlay.WidgetSettings -> null
        WorkspaceOverlay.BookAbbreviations -> WorkspaceOverlaySingletonType.BookAbbreviations
        is WorkspaceOverlay.VersesInDifferentModules -> WorkspaceOverlaySingletonType.VersesInDifferentModules
        is WorkspaceOverlay.CrossReferencesForVerse -> WorkspaceOverlaySingletonType.CrossReferencesForVerse
        is WorkspaceOverlay.AnnotationsForVerse -> WorkspaceOverlaySingletonType.AnnotationsForVerse
        is WorkspaceOverlay.AnnotationBibleEditor -> WorkspaceOverlaySingletonType.AnnotationBibleEditor
        is WorkspaceOverlay.CommentaryForVerse -> WorkspaceOverlaySingletonType.CommentaryForVerse
        is WorkspaceOverlay.DictionaryTopicCandidates -> WorkspaceOverlaySingletonType.DictionaryTopicCandidates
        is WorkspaceOverlay.Subheadings -> WorkspaceOverlaySingletonType.Subheadings
        is WorkspaceOverlay.SubheadingsSettings -> WorkspaceOverlaySingletonType.SubheadingsSettings
        WorkspaceOverlay.WorkspaceSettings -> WorkspaceOverlaySingletonType.WorkspaceSettings
        WorkspaceOverlay.Troubleshoot -> WorkspaceOverlaySingletonType.Troubleshoot
        WorkspaceOverlay.Help -> WorkspaceOverlaySingletonType.Help
        is WorkspaceOverlay.Import -> WorkspaceOverlaySingletonType.Import
        WorkspaceOverlay.Export -> WorkspaceOverlaySingletonType.Export
        WorkspaceOverlay.CloudSync -> WorkspaceOverlaySingletonType.CloudSync
        is WorkspaceOverlay.AppearanceStyle -> WorkspaceOverlaySingletonType.AppearanceStyle
        WorkspaceOverlay.AppearanceStyleAutoSelect -> WorkspaceOverlaySingletonType.AppearanceStyleAutoSelect
        is WorkspaceOverlay.WorkspaceContentScale -> WorkspaceOverlaySingletonType.WorkspaceContentScale
        is WorkspaceOverlay.RandomVerse -> WorkspaceOverlaySingletonType.RandomVerse
        is WorkspaceOverlay.BibleModuleIntroduction -> WorkspaceOverlaySingletonType.BibleModuleIntroduction
        is WorkspaceOverlay.WordUsageStatistics -> WorkspaceOverlaySingletonType.WordUsageStatistics
        is WorkspaceOverlay.StyleSelection -> WorkspaceOverlaySingletonType.StyleSelection
        is WorkspaceOverlay.BibleWindowFeatures -> WorkspaceOverlaySingletonType.BibleWindowFeatures
        WorkspaceOverlay.VersesSharingSettings -> WorkspaceOverlaySingletonType.VersesSharingSettings
        // This picker and the next two each get their own key, so opening one picker leaves the
        // others on the stack.
        WorkspaceOverlay.CrossReferencesInBibleTextModulesPicker ->
            WorkspaceOverlaySingletonType.CrossReferencesInBibleTextModulesPicker
        WorkspaceOverlay.CrossReferencesInDedicatedWindowModulesPicker ->
            WorkspaceOverlaySingletonType.CrossReferencesInDedicatedWindowModulesPicker
        WorkspaceOverlay.CommentariesInBibleTextModulesPicker ->
            WorkspaceOverlaySingletonType.CommentariesInBibleTextModulesPicker
        WorkspaceOverlay.StrongNumberShowingSettings -> WorkspaceOverlaySingletonType.StrongNumberShowingSettings
        WorkspaceOverlay.InterlinearRowsSettings -> WorkspaceOverlaySingletonType.InterlinearRowsSettings
        is WorkspaceOverlay.SingleChapterModeSettings -> WorkspaceOverlaySingletonType.SingleChapterModeSettings
        WorkspaceOverlay.WindowArrangement -> WorkspaceOverlaySingletonType.WindowArrangement
        // Each control-button screen here has a separate key, so a Bible and a note control-button
        // screen can both be open at once.
        WorkspaceOverlay.BibleWindowControlButtons -> WorkspaceOverlaySingletonType.BibleWindowControlButtons
        WorkspaceOverlay.CommentaryWindowControlButtons -> WorkspaceOverlaySingletonType.CommentaryWindowControlButtons
        WorkspaceOverlay.DictionaryWindowControlButtons -> WorkspaceOverlaySingletonType.DictionaryWindowControlButtons
        WorkspaceOverlay.NoteWindowControlButtons -> WorkspaceOverlaySingletonType.NoteWindowControlButtons
        WorkspaceOverlay.NoteFormattingControlButtons -> WorkspaceOverlaySingletonType.NoteFormattingControlButtons
        is WorkspaceOverlay.NotesSelect -> WorkspaceOverlaySingletonType.NotesSelect
        is WorkspaceOverlay.NotesSearch -> WorkspaceOverlaySingletonType.NotesSearch
        is WorkspaceOverlay.BibleActionModeButtons -> WorkspaceOverlaySingletonType.BibleActionModeButtons
    }
