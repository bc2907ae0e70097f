package ua.fenvovan.mp.workspace.model

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory

/**
 * Content state of a workspace window: a Bible, commentary, dictionary / lexicon or notes window.
 */
sealed interface WorkspaceWindowContent {
    /**
     * reportedCurrentReference takes currentReference only when the object is first built. A later
     * copy(currentReference = x) keeps the old reported reference, so currentBibleReference()
     * still returns the old reference until the viewer reports again or the reported reference is
     * set to null. Commentary has the same rule for effectiveReference().
     */
    data class Bible(
        val moduleAbbreviation: String,
        val currentReference: BibleReference,
        val reportedCurrentReference: BibleReference? = currentReference,
        val navigationRequestId: Long = 0L,
        val navigationSmoothScroll: Boolean = false,
        /** Per-window synchronization flag. */
        val synchronizeWindow: Boolean = false,
        /**
         * Reference this window follows while synchronized; [syncFollowTick] advances with each
         * new follow request.
         */
        val syncFollowReference: BibleReference? = null,
        val syncFollowTick: Long = 0L,
        val controlPanelHiddenFraction: Float = 0f,
        /** Control panel hidden fraction stamped alongside the follow request, or null. */
        val syncFollowControlPanelHiddenFraction: Float? = null,
        /** Back/forward position history driving the navigation arrows. */
        val navigationHistory: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY,
        /** Per-window favourite Bible module. */
        val favoriteModuleAbbreviation: String = "",
        /** Module to restore after the favourite one; empty when none. */
        val preFavoriteModuleAbbreviation: String = "",
    ) : WorkspaceWindowContent {
        /** The viewer's reported reference when present, else the requested one, tagged with this window's module. */
        fun currentBibleReference(): BibleReference =
            (reportedCurrentReference ?: currentReference).withModule(moduleAbbreviation)

        /** Module + [currentBibleReference]. */
        fun currentBiblePosition(): CurrentPosition =
            CurrentPosition(moduleAbbreviation, currentBibleReference())

        /** True when Bible windows are synchronized globally or this window is synchronized. */
        fun bibleWindowSynchronized(synchronizeBibleWindows: Boolean): Boolean =
            synchronizeBibleWindows || synchronizeWindow

        /**
         * Pairs the window's module with currentBibleReference(), which has already been tagged
         * with the same module through withModule.
         */
        data class CurrentPosition(
            val moduleAbbreviation: String,
            val reference: BibleReference,
        )
    }

    /**
     * Commentary window state: a commentary module, the show mode and the sync flag
     * (on by default).
     */
    data class Commentary(
        val moduleAbbreviation: String,
        val currentReference: BibleReference,
        val reportedCurrentReference: BibleReference? = currentReference,
        val showMode: CommentaryShowMode = CommentaryShowMode.CURRENT_VERSE,
        /** Follows the active Bible verse; on by default. */
        val synchronizeWindow: Boolean = true,
        /**
         * Reference this window follows while synchronized; [syncFollowTick] advances with each
         * new follow request.
         */
        val syncFollowReference: BibleReference? = null,
        val syncFollowTick: Long = 0L,
        /** Navigation request stamp. */
        val navigationRequestId: Long = 0L,
        /** Pending commentary hyperlink destination; null when none. */
        val hyperlink: CommentaryHyperlinkData? = null,
        /** Footnote marker tapped in a Bible window; null when none. */
        val tappedFootnoteMarker: String? = null,
    ) : WorkspaceWindowContent {
        /** The viewer's reported reference when present, else the requested one. */
        fun effectiveReference(): BibleReference =
            reportedCurrentReference ?: currentReference
    }

    /**
     * Dictionary window state: one tile with a dictionary face and a Strong's lexicon face, each
     * keeping its own module and topic; [strongLexiconMode] selects the active face.
     */
    data class Dictionary(
        /** The active face is the Strong's lexicon. */
        val strongLexiconMode: Boolean = false,
        val dictionaryModuleAbbreviation: String = "",
        val lexiconModuleAbbreviation: String = "",
        val dictionaryTopic: String = "",
        val lexiconTopic: String = "",
        /** The dictionary face's topic awaits a catalog resolve. */
        val dictionaryTopicNeedsCatalogResolve: Boolean = false,
        val lexiconTopicNeedsCatalogResolve: Boolean = false,
        /** The catalog resolve for the dictionary face finished without finding its module. */
        val dictionaryCatalogSearchMiss: Boolean = false,
        val lexiconCatalogSearchMiss: Boolean = false,
        /** Stamp of the last pair activation; 0 when none. */
        val lastPairActivationId: Long = 0L,
        /** Back/forward history for the paired faces. */
        override val pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory =
            SavedPairedTopicNavigationHistory.EMPTY,
        /** Navigation request stamp. */
        override val navigationRequestId: Long = 0L,
    ) : WorkspaceWindowContent, DictionaryWindowContent {
        /**
         * This is derived from strongLexiconMode on each read and is never stored, so it cannot
         * get out of step with the face that moduleAbbreviation and topic return.
         */
        override val windowKind: DictionaryWindowKind
            get() = DictionaryWindowKind.forStrongLexiconMode(strongLexiconMode)

        /** The active face's module/topic. */
        override val moduleAbbreviation: String
            get() = if (strongLexiconMode) lexiconModuleAbbreviation else dictionaryModuleAbbreviation

        /**
         * Reads the active face alone. Flipping strongLexiconMode through withStrongLexiconMode
         * changes what topic, moduleAbbreviation, activeTopicNeedsCatalogResolve and
         * activeCatalogSearchMiss return, with no change to either face's stored fields.
         */
        override val topic: String
            get() = if (strongLexiconMode) lexiconTopic else dictionaryTopic

        /** The active face awaits a catalog resolve. */
        val activeTopicNeedsCatalogResolve: Boolean
            get() = if (strongLexiconMode) lexiconTopicNeedsCatalogResolve else dictionaryTopicNeedsCatalogResolve

        /** The active face's last resolve ran without finding its module. */
        val activeCatalogSearchMiss: Boolean
            get() = if (strongLexiconMode) lexiconCatalogSearchMiss else dictionaryCatalogSearchMiss

        /**
         * Replaces the active face's module and topic (trimmed) and its resolve and search-miss
         * flags, together with the history and the navigation request id. Does NOT touch
         * [strongLexiconMode] nor the other face.
         */
        fun withActiveFace(
            moduleAbbreviation: String = this.moduleAbbreviation,
            topic: String = this.topic,
            pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory = this.pairedTopicNavigationHistory,
            navigationRequestId: Long = this.navigationRequestId,
            topicNeedsCatalogResolve: Boolean = false,
            catalogSearchMiss: Boolean = false,
        ): Dictionary {
            // Trimming happens before the copy. " Gen " is stored as "Gen", and an input of only
            // whitespace is stored as an empty string. The getters then compare and display
            // trimmed values only.
            val cleanModule = moduleAbbreviation.trim()
            val cleanTopic = topic.trim()

            // The resolve and search-miss flags default to false here, not to their current
            // values. So a call that passes only a new topic clears a pending catalog resolve and
            // an earlier miss on the active face. withPairedFaces keeps current values by default.
            // The history and the navigation request id are shared by both faces, so they are
            // written whichever face is active.
            return if (strongLexiconMode) copy(
                lexiconModuleAbbreviation = cleanModule,
                lexiconTopic = cleanTopic,
                lexiconTopicNeedsCatalogResolve = topicNeedsCatalogResolve,
                lexiconCatalogSearchMiss = catalogSearchMiss,
                pairedTopicNavigationHistory = pairedTopicNavigationHistory,
                navigationRequestId = navigationRequestId,
            ) else copy(
                dictionaryModuleAbbreviation = cleanModule,
                dictionaryTopic = cleanTopic,
                dictionaryTopicNeedsCatalogResolve = topicNeedsCatalogResolve,
                dictionaryCatalogSearchMiss = catalogSearchMiss,
                pairedTopicNavigationHistory = pairedTopicNavigationHistory,
                navigationRequestId = navigationRequestId,
            )
        }

        /** Switches the active face alone; both faces keep their modules, topics and flags. */
        fun withStrongLexiconMode(strongLexiconMode: Boolean): Dictionary =
            copy(strongLexiconMode = strongLexiconMode)

        /**
         * Overwrites both faces in one copy, trimming the modules and topics.
         */
        fun withPairedFaces(
            dictionaryTopic: String,
            lexiconTopic: String,
            dictionaryModuleAbbreviation: String = this.dictionaryModuleAbbreviation,
            lexiconModuleAbbreviation: String = this.lexiconModuleAbbreviation,
            pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory = this.pairedTopicNavigationHistory,
            navigationRequestId: Long = this.navigationRequestId,
            strongLexiconMode: Boolean = this.strongLexiconMode,
            dictionaryTopicNeedsCatalogResolve: Boolean = this.dictionaryTopicNeedsCatalogResolve,
            lexiconTopicNeedsCatalogResolve: Boolean = this.lexiconTopicNeedsCatalogResolve,
            dictionaryCatalogSearchMiss: Boolean = this.dictionaryCatalogSearchMiss,
            lexiconCatalogSearchMiss: Boolean = this.lexiconCatalogSearchMiss,
            lastPairActivationId: Long = this.lastPairActivationId,
        ): Dictionary = copy(
            strongLexiconMode = strongLexiconMode,
            dictionaryModuleAbbreviation = dictionaryModuleAbbreviation.trim(),
            lexiconModuleAbbreviation = lexiconModuleAbbreviation.trim(),
            dictionaryTopic = dictionaryTopic.trim(),
            lexiconTopic = lexiconTopic.trim(),
            dictionaryTopicNeedsCatalogResolve = dictionaryTopicNeedsCatalogResolve,
            lexiconTopicNeedsCatalogResolve = lexiconTopicNeedsCatalogResolve,
            dictionaryCatalogSearchMiss = dictionaryCatalogSearchMiss,
            lexiconCatalogSearchMiss = lexiconCatalogSearchMiss,
            lastPairActivationId = lastPairActivationId,
            pairedTopicNavigationHistory = pairedTopicNavigationHistory,
            navigationRequestId = navigationRequestId,
        )
    }

    data class Notes(
        val currentFolderPath: String = "",
        val currentNotePath: String? = null,
        val countdownInfo: String? = null,
        val countdownEndTimeMs: Long = 0L,
    ) : WorkspaceWindowContent
}
