/*
 * Holds the saved state of one workspace window together with factory functions for the Bible,
 * commentary, dictionary and notes kinds. The constructor has fields for every kind, and each
 * factory fills only the fields its kind uses while the rest keep their constructor defaults. A
 * computed flag reports whether any per-window display override departs from the inherited
 * defaults. The dictionary factory also reconciles its two branches, dictionary and lexicon, with
 * the generic module and topic fields, so the generic pair always reflects the active branch.
 */
package ua.fenvovan.mp.domain.profile.workspace

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory

// One window of a profile workspace: Bible, commentary, dictionary or notes, with its per-window state.
data class ProfileWorkspaceWindow(
    val id: String,
    val type: ProfileWorkspaceWindowType,
    val moduleAbbreviation: String,
    val position: SavedBiblePosition?,
    val synchronizeBibleWindow: Boolean = false,
    val shown: Boolean = true,
    // Per-window back/forward history.
    val navigationHistory: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY,
    // Favorite current modules are kept per window.
    val favoriteModuleAbbreviation: String = "",
    val preFavoriteModuleAbbreviation: String = "",
    val topic: String = "",
    val strongLexiconMode: Boolean = false,
    // Dictionary windows keep both the dictionary and the lexicon branch; the top-level module/topic fields
    // mirror the active branch.
    val dictionaryModuleAbbreviation: String = "",
    val lexiconModuleAbbreviation: String = "",
    val dictionaryTopic: String = "",
    val lexiconTopic: String = "",
    val pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory = SavedPairedTopicNavigationHistory.EMPTY,
    // Countdown state of a notes window.
    val countdownInfo: String? = null,
    val countdownEndTimeMs: Long = 0L,
    // Optional per-window overrides; null or defaults mean the common settings are inherited.
    val bibleShownFeatures: BibleShownFeatures? = null,
    val appearanceStyleName: String? = null,
    val appearanceStyleAutoSelected: Boolean = false,
    val inheritsCommonStyleColors: Boolean = true
) {
    /**
     * True as soon as any one of the four override fields leaves its constructor default: a
     * non-null shown-features set, a non-null style name, an auto-selected style, or own colors
     * (inheritsCommonStyleColors false). No factory below sets these fields, so a freshly built
     * window always yields false here.
     */
    val hasWindowOverrides: Boolean
        get() = bibleShownFeatures != null ||
            appearanceStyleName != null ||
            appearanceStyleAutoSelected ||
            !inheritsCommonStyleColors

    companion object {
        /**
         * Fixes the type to BIBLE and leaves synchronization off by default. Among the factories,
         * only this one passes the favorite and pre-favorite module abbreviations on.
         */
        fun defaultBible(
            id: String = "main_bible",
            moduleAbbreviation: String = "",
            position: SavedBiblePosition? = null,
            synchronizeBibleWindow: Boolean = false,
            shown: Boolean = true,
            navigationHistory: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY,
            favoriteModuleAbbreviation: String = "",
            preFavoriteModuleAbbreviation: String = ""
        ): ProfileWorkspaceWindow =
            ProfileWorkspaceWindow(
                id = id,
                type = ProfileWorkspaceWindowType.BIBLE,
                moduleAbbreviation = moduleAbbreviation,
                position = position,
                synchronizeBibleWindow = synchronizeBibleWindow,
                shown = shown,
                navigationHistory = navigationHistory,
                favoriteModuleAbbreviation = favoriteModuleAbbreviation,
                preFavoriteModuleAbbreviation = preFavoriteModuleAbbreviation
            )

        /**
         * Unlike the Bible factory, this one turns synchronizeBibleWindow on by default. It has no
         * favorite-module parameters, so those fields stay blank.
         */
        fun defaultCommentary(
            id: String = "commentary",
            moduleAbbreviation: String = "",
            position: SavedBiblePosition? = null,
            synchronizeBibleWindow: Boolean = true,
            shown: Boolean = true,
            navigationHistory: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY
        ): ProfileWorkspaceWindow =
            ProfileWorkspaceWindow(
                id = id,
                type = ProfileWorkspaceWindowType.COMMENTARY,
                moduleAbbreviation = moduleAbbreviation,
                position = position,
                synchronizeBibleWindow = synchronizeBibleWindow,
                shown = shown,
                navigationHistory = navigationHistory
            )

        /**
         * Always builds a window with a null position, since dictionary windows are addressed by
         * topic rather than by Bible position.
         */
        fun defaultDictionary(
            id: String = "dictionary",
            moduleAbbreviation: String = "",
            topic: String = "",
            shown: Boolean = true,
            strongLexiconMode: Boolean = false,
            dictionaryModuleAbbreviation: String = "",
            lexiconModuleAbbreviation: String = "",
            dictionaryTopic: String = "",
            lexiconTopic: String = "",
            pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory = SavedPairedTopicNavigationHistory.EMPTY
        ): ProfileWorkspaceWindow {
            // A blank branch field takes the generic module/topic when that branch is the active one; the
            // generic module/topic then follow the selected mode, falling back to the arguments when blank.
            val resolvedDictionaryModuleAbbreviation =
                dictionaryModuleAbbreviation.ifBlank { if (!strongLexiconMode) moduleAbbreviation else "" }
            // The inactive branch is never filled from the generic arguments. It stays blank
            // unless its own argument was passed, so switching modes later does not copy the
            // generic module into both branches.
            val resolvedLexiconModuleAbbreviation =
                lexiconModuleAbbreviation.ifBlank { if (strongLexiconMode) moduleAbbreviation else "" }
            val resolvedDictionaryTopic =
                dictionaryTopic.ifBlank { if (!strongLexiconMode) topic else "" }
            val resolvedLexiconTopic = lexiconTopic.ifBlank { if (strongLexiconMode) topic else "" }

            // Worked example with module "X", topic "T" and blank branch arguments. With
            // strongLexiconMode false, the dictionary branch becomes X/T, the lexicon branch stays
            // blank, and the generic pair becomes X/T. With strongLexiconMode true and
            // lexiconModuleAbbreviation "L", the lexicon branch becomes L/T, the dictionary module
            // and topic stay blank, and the generic module is L.
            return ProfileWorkspaceWindow(
                id = id,
                type = ProfileWorkspaceWindowType.DICTIONARY,
                moduleAbbreviation = if (strongLexiconMode) {
                    // In lexicon mode, the generic module mirrors the resolved lexicon branch.
                    resolvedLexiconModuleAbbreviation
                } else {
                    // In dictionary mode, it mirrors the resolved dictionary branch instead. The
                    // trailing ifBlank applies to whichever branch was chosen.
                    resolvedDictionaryModuleAbbreviation
                }.ifBlank { moduleAbbreviation },
                position = null,
                shown = shown,
                strongLexiconMode = strongLexiconMode,
                dictionaryModuleAbbreviation = resolvedDictionaryModuleAbbreviation,
                lexiconModuleAbbreviation = resolvedLexiconModuleAbbreviation,
                dictionaryTopic = resolvedDictionaryTopic,
                lexiconTopic = resolvedLexiconTopic,
                topic = (if (strongLexiconMode) resolvedLexiconTopic else resolvedDictionaryTopic).ifBlank { topic },
                pairedTopicNavigationHistory = pairedTopicNavigationHistory
            )
        }

        /**
         * A notes window never carries a module abbreviation or a position. Only its topic and
         * countdown fields, along with the shown flag, come from the arguments.
         */
        fun defaultNotes(
            id: String = "note",
            topic: String = "",
            shown: Boolean = true,
            countdownInfo: String? = null,
            countdownEndTimeMs: Long = 0L
        ): ProfileWorkspaceWindow =
            ProfileWorkspaceWindow(
                id = id,
                type = ProfileWorkspaceWindowType.NOTES,
                moduleAbbreviation = "",
                position = null,
                shown = shown,
                topic = topic,
                countdownInfo = countdownInfo,
                countdownEndTimeMs = countdownEndTimeMs
            )
    }
}
