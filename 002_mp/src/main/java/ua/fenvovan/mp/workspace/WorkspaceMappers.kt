/*
 * Converts between the live workspace windows and the persisted profile and per-device layout, in
 * both directions. Profile.withWorkspaceWindows writes window content, the active window and
 * related prefs back into the profile. DeviceWorkspace.withWorkspaceLayout writes order, weights,
 * bounds and arrangements for the current orientation. ActiveProfile.toWorkspaceState rebuilds
 * windows from those two stores, with bounds and stacking order. Window ids link a profile window
 * to its layout entry, and the stored order per orientation decides the window order on reload.
 * BibleSession derives the current Bible window and reference from the live list.
 */
package ua.fenvovan.mp.workspace

import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.layout.isLandscapeLayout
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspace
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindow
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindowType
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowLayout
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowPlacement
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.feature.bible.session.BibleSessionState
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlButtonArrangements
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowControlButtonArrangements
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowControlButtonArrangements
import ua.fenvovan.mp.feature.note.window.NoteFormattingControlButtonArrangements
import ua.fenvovan.mp.feature.note.window.NoteWindowControlButtonArrangements
import ua.fenvovan.mp.workspace.model.WorkspaceFlowTiling
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.ui.WorkspaceMainMenuArrangements
import ua.fenvovan.mp.workspace.ui.WorkspaceWindowFactory

/** Mapping between the profile models and the workspace state. */
object WorkspaceMappers {

    object Profile {
        /**
         * Rebuilds the profile from the live window list. Windows are put back into profile order,
         * and each of the four content kinds becomes a default profile window of its type. Profile
         * windows of other types are kept after them. The active id, primary Bible module, last
         * open note path and per-book Bible positions in prefs are recomputed. Callers can pass
         * bibleBookLastPositionFor to choose the saved position for a reference and module.
         */
        fun ua.fenvovan.mp.domain.profile.Profile.withWorkspaceWindows(
            windows: List<WorkspaceWindow>,
            activeWindowId: String? = null,
            bibleBookLastPositionFor: (BibleReference, String) -> SavedBiblePosition = { reference, moduleAbbreviation ->
                SavedBiblePosition.from(reference = reference, moduleAbbreviation = moduleAbbreviation)
            },
        ): ua.fenvovan.mp.domain.profile.Profile {
            val profile = this
            // Keep windows in profile order; windows unknown to the profile go last in their given order.
            val profileOrder = profile.workspace.windows.mapIndexed { index, window -> window.id to index }.toMap()
            // Worked example: the profile order is [b, a] and the input is [a, c, b]. The keys are
            // a→1, c→Int.MAX_VALUE and b→0, so the result is [b, a, c]. The index tie-break keeps
            // several unknown windows in the order they were given.
            val orderedWindows = windows
                .withIndex()
                .sortedWith(compareBy<IndexedValue<WorkspaceWindow>>({ profileOrder[it.value.id] ?: Int.MAX_VALUE }, { it.index }))
                .map { it.value }
            val updatedWindows = orderedWindows.mapNotNull { window ->
                when (val content = window.content) {
                    is WorkspaceWindowContent.Bible -> ProfileWorkspaceWindow.defaultBible(
                        id = window.id,
                        moduleAbbreviation = content.moduleAbbreviation,
                        position = bibleBookLastPositionFor(content.currentReference, content.moduleAbbreviation),
                        synchronizeBibleWindow = content.synchronizeWindow,
                        shown = window.shown,
                        navigationHistory = content.navigationHistory,
                        favoriteModuleAbbreviation = content.favoriteModuleAbbreviation,
                        preFavoriteModuleAbbreviation = content.preFavoriteModuleAbbreviation,
                    )

                    is WorkspaceWindowContent.Commentary -> {
                        // The commentary show mode has no field of its own, so its legacy code is
                        // stored in the position's verseScroll. toWorkspaceState reads it back
                        // from there, and commentary windows are saved with synchronization on.
                        val position = bibleBookLastPositionFor(content.currentReference, content.moduleAbbreviation).copy(
                            verseScroll = content.showMode.legacyCode,
                        )
                        ProfileWorkspaceWindow.defaultCommentary(
                            id = window.id,
                            moduleAbbreviation = content.moduleAbbreviation,
                            position = position,
                            synchronizeBibleWindow = true,
                            shown = window.shown,
                        )
                    }

                    is WorkspaceWindowContent.Dictionary -> ProfileWorkspaceWindow.defaultDictionary(
                        id = window.id,
                        moduleAbbreviation = content.moduleAbbreviation,
                        topic = content.topic,
                        shown = window.shown,
                        strongLexiconMode = content.strongLexiconMode,
                        dictionaryModuleAbbreviation = content.dictionaryModuleAbbreviation,
                        lexiconModuleAbbreviation = content.lexiconModuleAbbreviation,
                        dictionaryTopic = content.dictionaryTopic,
                        lexiconTopic = content.lexiconTopic,
                        pairedTopicNavigationHistory = content.pairedTopicNavigationHistory,
                    )

                    is WorkspaceWindowContent.Notes -> ProfileWorkspaceWindow.defaultNotes(
                        id = window.id,
                        topic = content.currentNotePath?.takeIf { it.isNotBlank() } ?: content.currentFolderPath,
                        shown = window.shown,
                        countdownInfo = content.countdownInfo,
                        countdownEndTimeMs = content.countdownEndTimeMs,
                    )
                }
            }
            // Every profile window of the four mapped types is replaced by updatedWindows. A
            // window of those types that is missing from the list is therefore dropped, while
            // windows of any other type survive unchanged.
            val retainedWindows = profile.workspace.windows.filterNot {
                it.type == ProfileWorkspaceWindowType.BIBLE ||
                    it.type == ProfileWorkspaceWindowType.COMMENTARY ||
                    it.type == ProfileWorkspaceWindowType.DICTIONARY ||
                    it.type == ProfileWorkspaceWindowType.NOTES
            }
            val mergedWindows = updatedWindows + retainedWindows
            // Fallback chain for the active window. The first choice is the requested id, if it
            // names a shown merged window. Next is the profile's previous active id under the same
            // test, then the first shown updated window, and last an empty string. Example: the
            // requested "x" is hidden and the previous "b" is shown, so the result is "b".
            val nextActiveWindowId = activeWindowId
                ?.takeIf { activeId -> mergedWindows.any { it.id == activeId && it.shown } }
                ?: profile.workspace.activeWindowId.takeIf { activeId -> mergedWindows.any { it.id == activeId && it.shown } }
                ?: updatedWindows.firstOrNull { it.shown }?.id
                ?: ""
            // Taken from the first shown Bible window in profile order. If none exists the result
            // is empty, and the ifBlank below keeps the previously stored primary module.
            val primaryBibleModuleAbbreviation = updatedWindows.firstOrNull {
                it.shown && it.type == ProfileWorkspaceWindowType.BIBLE
            }?.moduleAbbreviation.orEmpty()
            // Uses profile order, so the first notes window with a non-blank note path wins. A
            // null result leaves the stored lastOpenNotePath unchanged.
            val lastOpenNotePathFromWindows = orderedWindows.asSequence()
                .mapNotNull { window -> (window.content as? WorkspaceWindowContent.Notes)?.currentNotePath?.takeIf { it.isNotBlank() } }
                .firstOrNull()
            // Prefs are first updated with the primary module and note path. Then each Bible
            // window's position, if it has one, is applied in window order through
            // withBiblePositionBookLastPosition. Windows without a position leave prefs as they
            // were.
            return profile.copy(
                prefs = updatedWindows
                    .filter { it.type == ProfileWorkspaceWindowType.BIBLE }
                    .fold(
                        profile.prefs.copy(
                            workspace = profile.prefs.workspace.copy(
                                primaryBibleModuleAbbreviation = primaryBibleModuleAbbreviation.ifBlank {
                                    profile.prefs.workspace.primaryBibleModuleAbbreviation
                                },
                            ),
                            note = profile.prefs.note.copy(
                                lastOpenNotePath = lastOpenNotePathFromWindows ?: profile.prefs.note.lastOpenNotePath,
                            ),
                        ),
                    ) { prefs, window -> window.position?.let { prefs.withBiblePositionBookLastPosition(it) } ?: prefs },
                workspace = ProfileWorkspace(
                    windows = mergedWindows,
                    activeWindowId = nextActiveWindowId,
                    synchronizeBibleWindows = profile.workspace.synchronizeBibleWindows,
                ),
            )
        }
    }

    /**
     * Writes window placements, split weights and arrangements into the device workspace layout.
     */
    object DeviceWorkspace {
        /**
         * Writes the layout for the orientation given by landscapeHost only. Both arrangements and
         * free flags are stored, but order, weight, bounds and line weights change only for the
         * current orientation. The other orientation keeps its existing placements and is seeded
         * only for windows that have no layout entry yet.
         */
        fun ua.fenvovan.mp.domain.profile.DeviceWorkspace.withWorkspaceLayout(
            windows: List<WorkspaceWindow>,
            landscapeArrangement: WorkspaceArrangement,
            portraitArrangement: WorkspaceArrangement,
            landscapeFreeArrangement: Boolean,
            portraitFreeArrangement: Boolean,
            landscapeHost: Boolean,
            mainMenuTabYFraction: Float,
            profile: ua.fenvovan.mp.domain.profile.Profile,
        ): ua.fenvovan.mp.domain.profile.DeviceWorkspace {
            val deviceWorkspace = this
            val landscape = landscapeHost
            val existingLayout = deviceWorkspace.workspaceLayout
            val shownWindows = windows.filter { it.shown }
            val arrangement = if (landscape) landscapeArrangement else portraitArrangement
            val free = if (landscape) landscapeFreeArrangement else portraitFreeArrangement
            // In tiled mode with two or more shown windows, the current bounds are turned back
            // into per-window and per-line weights. In free mode, or with a single shown window,
            // no weights are derived, and existing weights are kept further down.
            val flowWeights = if (!free && shownWindows.size > 1) {
                val kinds = shownWindows.map { WorkspaceFlowTiling.Kind.of(it.content) }
                WorkspaceFlowTiling.weightsFromBounds(
                    mode = arrangement.mode,
                    lines = WorkspaceFlowTiling.lines(kinds, arrangement.rules),
                    bounds = shownWindows.map { it.bounds },
                )
            } else null
            val weightsByWindowId = if (flowWeights != null) {
                // windowWeights is read by position, so its entries pair with shownWindows in the
                // same order they were passed in.
                shownWindows.mapIndexed { index, window -> window.id to flowWeights.windowWeights[index] }.toMap()
            } else emptyMap()
            val previousLineWeights = existingLayout.lineWeights(landscape)
            // New line weights replace the leading entries, and any further previous entries are
            // kept. Example: previous [0.3, 0.4, 0.3] and new [0.5, 0.5] give [0.5, 0.5, 0.3].
            val nextLineWeights = flowWeights?.let { weights ->
                weights.lineWeights.map { it.toDouble() } + previousLineWeights.drop(weights.lineWeights.size)
            } ?: previousLineWeights

            // Holds the ids of every window in the given list, hidden ones included. These entries
            // are rewritten below, and only layout entries outside this set are carried over
            // unchanged.
            val visibleWindowIds = windows.map { it.id }.toSet()
            val existingById = existingLayout.windows.associateBy { it.workspaceWindowId }
            // Highest order used in the other orientation, or -1 when the layout has no windows.
            // New windows are placed after it there.
            val maxOrthogonalOrder = existingLayout.windows.maxOfOrNull { it.placement(!landscape).order } ?: -1
            var hiddenOrthogonalOffset = 0

            // The order is the window's index in the given list, hidden windows included. The
            // weight is the freshly derived one if any, otherwise the stored weight for this
            // orientation, which is null for a new window. Bounds are persisted only for shown
            // windows in free mode.
            val persistedWindows = windows.mapIndexed { index, window ->
                val existing = existingById[window.id]
                val placement = WorkspaceWindowPlacement(
                    order = index,
                    weight = weightsByWindowId[window.id]?.toDouble() ?: existing?.placement(landscape)?.weight,
                    bounds = WorkspaceWindowBounds.toDomain(window.bounds).takeIf { window.shown && free },
                )
                // An existing entry only has this orientation's placement replaced. A new entry
                // copies the placement into both orientations. It then moves the other
                // orientation's order after every existing entry and clears bounds there. Example:
                // the maximum order is 3 and two new windows get 4 and 5, through the
                // pre-increment.
                existing?.withPlacement(landscape, placement) ?: WorkspaceWindowLayout(
                    workspaceWindowId = window.id,
                    landscape = placement,
                    portrait = placement,
                ).withPlacement(
                    landscape = !landscape,
                    placement = placement.copy(order = maxOrthogonalOrder + ++hiddenOrthogonalOffset, bounds = null),
                )
            }
            // Layout entries for windows absent from the list are appended unchanged after the
            // rewritten ones.
            val retainedHiddenWindows = existingLayout.windows.filterNot { it.workspaceWindowId in visibleWindowIds }
            val nextLayout = existingLayout.copy(
                landscape = landscapeArrangement,
                portrait = portraitArrangement,
                landscapeFree = landscapeFreeArrangement,
                portraitFree = portraitFreeArrangement,
                mainMenuTabYFraction = mainMenuTabYFraction.toDouble().coerceIn(0.0, 1.0),
                windows = persistedWindows + retainedHiddenWindows,
            ).withLineWeights(landscape, nextLineWeights)
            // The finished layout is passed through reconciledWith together with the profile's
            // window ids before it is stored.
            return deviceWorkspace.copy(
                workspaceLayout = nextLayout.reconciledWith(profile.workspace.windows.map { it.id }),
            )
        }
    }

    object ActiveProfile {
        /**
         * Inverse of the two writers above. It orders the profile's windows by their stored layout
         * order, computes tiled bounds, and builds one live window per profile window. landscape
         * defaults to the shape of hostSize, and positionToCurrentReference turns a saved position
         * into a reference.
         */
        fun toWorkspaceState(
            activeProfile: ua.fenvovan.mp.domain.profile.persistence.ActiveProfile,
            hostSize: IntSize,
            tileGapPx: Float = 0f,
            landscape: Boolean = isLandscapeLayout(hostSize.width.toFloat(), hostSize.height.toFloat()),
            positionToCurrentReference: (SavedBiblePosition) -> BibleReference = SavedBiblePosition::toBibleReference,
        ): WorkspaceProfileState {
            val profile = activeProfile.profile
            val deviceWorkspace = activeProfile.deviceWorkspace
            val workspaceLayout = deviceWorkspace.workspaceLayout
            val layoutWindowById = workspaceLayout.windows.associateBy { it.workspaceWindowId }
            // Only the four live window types are restored. Windows without a layout entry sort
            // last, and the stable sort keeps their profile order. An empty result becomes a
            // single default Bible window at SavedBiblePosition.GENESIS_START.
            val orderedProfileWindows = profile.workspace.windows
                .filter {
                    it.type == ProfileWorkspaceWindowType.BIBLE ||
                        it.type == ProfileWorkspaceWindowType.COMMENTARY ||
                        it.type == ProfileWorkspaceWindowType.DICTIONARY ||
                        it.type == ProfileWorkspaceWindowType.NOTES
                }
                .sortedBy { window ->
                    layoutWindowById[window.id]?.placement(landscape)?.order ?: Int.MAX_VALUE
                }
                .ifEmpty { listOf(ProfileWorkspaceWindow.defaultBible(position = SavedBiblePosition.GENESIS_START)) }
            val shownProfileWindows = orderedProfileWindows.filter { it.shown }
            // Flow bounds are computed only for shown windows, from the orientation's arrangement,
            // each window's tiling kind, the stored weights and the stored line weights. A window
            // with no stored weight passes null. The results are paired with ids by position.
            val flowBoundsById = shownProfileWindows.map { it.id }.zip(
                WorkspaceFlowTiling.bounds(
                    arrangement = workspaceLayout.arrangement(landscape),
                    kinds = shownProfileWindows.map { item -> flowKind(item.type) },
                    windowWeights = shownProfileWindows
                        .map { item -> layoutWindowById[item.id]?.placement(landscape)?.weight?.toFloat() },
                    lineWeights = workspaceLayout.lineWeights(landscape).map { it.toFloat() },
                    hostSize = hostSize,
                    tileGapPx = tileGapPx,
                ),
            ).toMap()
            val windows = orderedProfileWindows.mapIndexed { index, window ->
                val placement = layoutWindowById[window.id]
                // A shown window uses its stored bounds only when the orientation is in free mode
                // and bounds were saved, and otherwise its flow bounds. Hidden windows get the
                // fixed bounds 0, 0, 1, 1.
                val bounds = when {
                    window.shown -> (
                        placement?.placement(landscape)?.bounds?.takeIf { workspaceLayout.free(landscape) }
                            ?.let(WorkspaceWindowBounds::from)
                    ) ?: flowBoundsById.getValue(window.id)
                    else -> WorkspaceWindowBounds(0f, 0f, 1f, 1f)
                }
                // Each window's z-index is its position plus one, and the active window is lifted
                // to the list size plus one so it stacks above the rest. Example: with three
                // windows and the active one at index 0, the values are 4, 2 and 3.
                val zIndex = if (window.id == profile.workspace.activeWindowId) orderedProfileWindows.size + 1f else index + 1f
                when (window.type) {
                    // Without a saved position the fixed reference BibleReference(10, 1, 1) is
                    // used. The show mode is decoded from verseScroll, which the profile writer
                    // fills with the legacy code, and defaults to the current-verse mode.
                    ProfileWorkspaceWindowType.COMMENTARY -> WorkspaceWindowFactory.createCommentaryWindow(
                        id = window.id,
                        moduleAbbreviation = window.moduleAbbreviation,
                        currentReference = window.position?.let(positionToCurrentReference) ?: BibleReference(10, 1, 1),
                        bounds = bounds,
                        zIndex = zIndex,
                        showMode = CommentaryShowMode.forCommentaryWindow(window.position?.verseScroll ?: CommentaryShowMode.CURRENT_VERSE.legacyCode),
                        synchronizeWindow = true,
                        shown = window.shown,
                    )

                    ProfileWorkspaceWindowType.DICTIONARY -> WorkspaceWindowFactory.createDictionaryWindow(
                        id = window.id, moduleAbbreviation = window.moduleAbbreviation, topic = window.topic, bounds = bounds, zIndex = zIndex,
                        shown = window.shown, strongLexiconMode = window.strongLexiconMode, dictionaryModuleAbbreviation = window.dictionaryModuleAbbreviation,
                        lexiconModuleAbbreviation = window.lexiconModuleAbbreviation, dictionaryTopic = window.dictionaryTopic,
                        lexiconTopic = window.lexiconTopic, pairedTopicNavigationHistory = window.pairedTopicNavigationHistory,
                    )

                    ProfileWorkspaceWindowType.NOTES -> {
                        // Surrounding spaces and slashes are trimmed from both paths before
                        // comparing, so " /x/ " becomes "x".
                        val requestedPath = window.topic.trim().trim('/')
                        // Prefer the last opened note when the stored topic is empty, equals it,
                        // or names the folder it lives in.
                        val lastOpenNotePath = profile.prefs.note.lastOpenNotePath
                            ?.trim()
                            ?.trim('/')
                            ?.takeIf(String::isNotEmpty)
                        // The last open note wins when the requested path is empty, equals it, or
                        // equals its parent folder path. Otherwise a non-empty requested path is
                        // used, and failing both the literal "notes". The folder path below is
                        // always derived from the chosen topic.
                        val topic = when {
                            lastOpenNotePath != null &&
                                (requestedPath.isEmpty() ||
                                    requestedPath == lastOpenNotePath ||
                                    requestedPath == NotePaths.parentFolderRelativePath(lastOpenNotePath)) -> lastOpenNotePath
                            requestedPath.isNotEmpty() -> requestedPath
                            else -> "notes"
                        }
                        WorkspaceWindowFactory.createNoteWindow(
                            id = window.id, currentFolderPath = NotePaths.parentFolderRelativePath(topic), currentNotePath = topic,
                            countdownInfo = window.countdownInfo, countdownEndTimeMs = window.countdownEndTimeMs,
                            bounds = bounds, zIndex = zIndex, shown = window.shown,
                        )
                    }

                    else -> WorkspaceWindowFactory.createBibleWindow(
                        id = window.id,
                        moduleAbbreviation = window.moduleAbbreviation.ifBlank { profile.prefs.workspace.primaryBibleModuleAbbreviation },
                        currentReference = window.position?.let(positionToCurrentReference) ?: BibleReference(10, 1, 1),
                        bounds = bounds,
                        zIndex = zIndex,
                        shown = window.shown,
                        synchronizeWindow = window.synchronizeBibleWindow,
                        navigationHistory = window.navigationHistory,
                        favoriteModuleAbbreviation = window.favoriteModuleAbbreviation,
                        preFavoriteModuleAbbreviation = window.preFavoriteModuleAbbreviation,
                    )
                }
            }
            // The arrangements and free flags are copied from the device layout, and the menu tab
            // fraction is clamped to 0..1 again on read. Each stored button arrangement is passed
            // through its normalizer. The Bible window buttons are also normalized against the
            // control button ids of the main menu's main items.
            return WorkspaceProfileState(
                landscapeArrangement = workspaceLayout.landscape,
                portraitArrangement = workspaceLayout.portrait,
                landscapeFreeArrangement = workspaceLayout.landscapeFree,
                portraitFreeArrangement = workspaceLayout.portraitFree,
                mainMenuTabYFraction = deviceWorkspace.workspaceLayout.mainMenuTabYFraction.toFloat().coerceIn(0f, 1f),
                mainMenuArrangement = WorkspaceMainMenuArrangements.normalizedForMenuSource(
                    profile.prefs.workspace.mainMenuArrangement,
                ),
                bibleWindowControlButtonArrangement = BibleWindowControlButtonArrangements.normalized(
                    profile.prefs.workspace.bibleWindowControlButtons,
                    profile.prefs.workspace.mainMenuArrangement.mainItemIds.map(MainMenuIds::controlButtonId),
                ),
                commentaryWindowControlButtonArrangement = CommentaryWindowControlButtonArrangements.normalized(
                    profile.prefs.workspace.commentaryWindowControlButtons,
                ),
                dictionaryWindowControlButtonArrangement = DictionaryWindowControlButtonArrangements.normalized(
                    profile.prefs.workspace.dictionaryWindowControlButtons,
                ),
                noteWindowControlButtonArrangement = NoteWindowControlButtonArrangements.normalized(
                    profile.prefs.workspace.noteWindowControlButtons,
                ),
                noteFormattingControlButtonArrangement = NoteFormattingControlButtonArrangements.normalized(
                    profile.prefs.workspace.noteFormattingControlButtons,
                ),
                bibleActionModeButtonArrangements = BibleActionModeButtonArrangements.normalized(
                    profile.prefs.workspace.bibleActionModeButtons,
                ),
                windows = windows,
            )
        }

        /**
         * Maps a profile window type to its tiling kind. DEVOTION windows tile as Bible.
         */
        private fun flowKind(type: ProfileWorkspaceWindowType): WorkspaceFlowTiling.Kind = when (type) {
            ProfileWorkspaceWindowType.COMMENTARY -> WorkspaceFlowTiling.Kind.COMMENTARY
            ProfileWorkspaceWindowType.DICTIONARY -> WorkspaceFlowTiling.Kind.DICTIONARY
            ProfileWorkspaceWindowType.NOTES -> WorkspaceFlowTiling.Kind.NOTES
            ProfileWorkspaceWindowType.BIBLE, ProfileWorkspaceWindowType.DEVOTION -> WorkspaceFlowTiling.Kind.BIBLE
        }
    }

    /** Projects only Bible windows into the Bible feature model; never mutates non-Bible window data. */
    object BibleSession {
        /**
         * Only shown Bible windows count. The active window is chosen if it is one of them,
         * otherwise the first such window in list order. The reference comes from that window.
         * With no shown Bible window, only the reference target id is set.
         */
        fun sessionStateFromWorkspace(
            windows: List<WorkspaceWindow>,
            activeWindowId: String,
            referenceTargetBibleWindowId: String?,
        ): BibleSessionState {
            val visibleBibleWindows = windows.mapNotNull { window ->
                (window.content as? WorkspaceWindowContent.Bible)
                    ?.takeIf { window.shown }
                    ?.let { window.id to it }
            }
            if (visibleBibleWindows.isEmpty()) {
                return BibleSessionState(referenceTargetBibleWindowId = referenceTargetBibleWindowId)
            }
            val currentWindowId = visibleBibleWindows.firstOrNull { it.first == activeWindowId }?.first
                ?: visibleBibleWindows.first().first
            val reference = visibleBibleWindows.firstOrNull { it.first == currentWindowId }?.second?.currentBibleReference()
            return BibleSessionState(
                currentBibleWindowId = currentWindowId,
                currentBibleReference = reference,
                referenceTargetBibleWindowId = referenceTargetBibleWindowId,
            )
        }
    }
}
