package ua.fenvovan.mp.workspace.overlay

/**
 * A compact type-key for an overlay, so callers can ask whether an overlay of a given kind is open
 * without enumerating the sealed payload.
 *
 * It also drives same-type replacement in [WorkspaceOverlayStack.push]: pushing an entry drops any
 * live entry of the same replaceable type in the same list update.
 */
enum class WorkspaceOverlaySingletonType {
    /**
     * Every constant here is also in ALL, so a new type is replaced on push by default. Callers
     * must pass a narrower set to let two entries of it coexist.
     */
    ModuleManagement,
    ModuleSelection, PositionSelection, PositionEntry, StrongNumberUsage,
    BibleSearch, CommentarySearch, DictionarySearch, DictionaryTopicLookup, Remarks, Annotations,
    ReadingPlaces, FavoriteItems, ReadingPlans, Memorize, Dashboard, Profiles,
    BookAbbreviations, VersesInDifferentModules, CrossReferencesForVerse, AnnotationsForVerse,
    AnnotationBibleEditor, CommentaryForVerse,
    DictionaryTopicCandidates, Subheadings, SubheadingsSettings, WorkspaceSettings, Troubleshoot,
    Help, Import, Export, CloudSync, AppearanceStyle, AppearanceStyleAutoSelect,
    WorkspaceContentScale, RandomVerse, BibleModuleIntroduction, WordUsageStatistics,
    StyleSelection, BibleWindowFeatures, VersesSharingSettings,
    CrossReferencesInBibleTextModulesPicker, CrossReferencesInDedicatedWindowModulesPicker,
    CommentariesInBibleTextModulesPicker, StrongNumberShowingSettings,
    InterlinearRowsSettings, SingleChapterModeSettings, WindowArrangement,
    BibleWindowControlButtons, CommentaryWindowControlButtons,
    DictionaryWindowControlButtons, NoteWindowControlButtons, NoteFormattingControlButtons,
    NotesSelect, NotesSearch, BibleActionModeButtons;

    /**
     * ALL is derived from entries, so it never needs updating when constants are added or removed.
     */
    companion object {
        /** Every type; the default set of replaceable singleton types for push. */
        val ALL: Set<WorkspaceOverlaySingletonType> = entries.toSet()
    }
}
