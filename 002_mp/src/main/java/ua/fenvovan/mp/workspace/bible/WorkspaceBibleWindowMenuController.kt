/*
 * Keeps each Bible window's menu state and shown-feature settings in step with the shared
 * workspace state flow. The menu handlers rewrite two collections on the UI state: a map of
 * windows whose edit checklist is open, and a set of windows whose button overflow is open. A
 * handler that opens one of them also removes the window from the other. The feature handlers read
 * the current profile session and build either a new device workspace, which they persist and then
 * publish, or new profile prefs, which they pass to the profile controller. The copy operations
 * end by bumping a flush counter so that every Bible window rereads its features.
 */
package ua.fenvovan.mp.workspace.bible

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWindowSettingsContext
import ua.fenvovan.mp.domain.profile.bible.ModuleBibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.copyBibleWindowFeaturesToOthers
import ua.fenvovan.mp.domain.profile.bible.copyBibleWindowScaleToOthers
import ua.fenvovan.mp.domain.profile.bible.withWindowShownFeatures
import ua.fenvovan.mp.feature.bible.window.toggleMenuFeature
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileController
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileSession

class WorkspaceBibleWindowMenuController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
) {
    /**
     * This is the store's own flow object, so every update made here is seen by all other code
     * that shares the store.
     */
    private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow
    /**
     * This is a getter, not a stored field, so each access returns whatever workspace.profiles
     * holds at call time.
     */
    private val profiles: WorkspaceProfileController get() = workspace.profiles

    /**
     * Opening maps the window to true in the checklist scopes and closes its button overflow.
     * Closing removes only the checklist entry and leaves the overflow set untouched.
     */
    fun onBibleWindowOverflowMenuExpanded(windowId: String, expanded: Boolean) {
        if (expanded) {
            stateFlow.update {
                it.copy(
                    bibleWindowMenuEditScopes = it.bibleWindowMenuEditScopes + (windowId to true),
                    bibleWindowButtonOverflowWindowIds = it.bibleWindowButtonOverflowWindowIds - windowId,
                )
            }
        } else {
            stateFlow.update {
                it.copy(bibleWindowMenuEditScopes = it.bibleWindowMenuEditScopes - windowId)
            }
        }
    }

    /**
     * The triple-dot button cycles differently depending on whether "features" is a selected
     * control button. Without it, a closed window opens the checklist, and an open window closes
     * both. With it, a window showing only buttons closes both; otherwise buttons open and the
     * checklist closes. For example, with features selected, checklist open and buttons closed, a
     * click shows buttons and hides the checklist.
     */
    fun onBibleWindowTripleDotClicked(windowId: String) {
        val state = stateFlow.value
        val features =
            "features" in state.bibleWindowControlButtonArrangement.selectedItemIds
        val buttonsOpen = windowId in state.bibleWindowButtonOverflowWindowIds
        val checklistOpen = windowId in state.bibleWindowMenuEditScopes

        if (!features) {
            if (!buttonsOpen && !checklistOpen) {
                onBibleWindowOverflowMenuExpanded(windowId, expanded = true)
            } else {
                closeBibleWindowOverflowSessions(windowId)
            }
            return
        }
        // Any open checklist, or nothing open at all, leads to the buttons-only state here.
        if (buttonsOpen && !checklistOpen) {
            closeBibleWindowOverflowSessions(windowId)
        } else {
            stateFlow.update {
                it.copy(
                    bibleWindowButtonOverflowWindowIds =
                        it.bibleWindowButtonOverflowWindowIds + windowId,
                    bibleWindowMenuEditScopes = it.bibleWindowMenuEditScopes - windowId,
                )
            }
        }
    }

    /**
     * A fling toggles only the button overflow. Opening it also drops the checklist entry so the
     * two never show together for this window.
     */
    fun onBibleWindowControlButtonsVerticalFling(windowId: String) {
        val buttonsOpen = windowId in stateFlow.value.bibleWindowButtonOverflowWindowIds
        if (buttonsOpen) {
            closeBibleWindowOverflowSessions(windowId)
        } else {
            stateFlow.update {
                it.copy(
                    bibleWindowButtonOverflowWindowIds =
                        it.bibleWindowButtonOverflowWindowIds + windowId,
                    bibleWindowMenuEditScopes = it.bibleWindowMenuEditScopes - windowId,
                )
            }
        }
    }

    /**
     * Removing an absent id leaves each collection equal, so this is harmless when nothing is
     * open.
     */
    private fun closeBibleWindowOverflowSessions(windowId: String) {
        stateFlow.update {
            it.copy(
                bibleWindowButtonOverflowWindowIds =
                    it.bibleWindowButtonOverflowWindowIds - windowId,
                bibleWindowMenuEditScopes = it.bibleWindowMenuEditScopes - windowId,
            )
        }
    }

    /**
     * Collapsing removes the window from the overflow set only. An open checklist survives the
     * collapse, while expanding clears it.
     */
    fun onBibleWindowButtonOverflowExpanded(windowId: String, expanded: Boolean) {
        stateFlow.update { state ->
            val overflowIds =
                if (expanded) {
                    state.bibleWindowButtonOverflowWindowIds + windowId
                } else {
                    state.bibleWindowButtonOverflowWindowIds - windowId
                }
            val scopes =
                if (expanded) {
                    state.bibleWindowMenuEditScopes - windowId
                } else {
                    state.bibleWindowMenuEditScopes
                }
            state.copy(
                bibleWindowButtonOverflowWindowIds = overflowIds,
                bibleWindowMenuEditScopes = scopes,
            )
        }
    }

    fun onBibleWindowMenuEditScopeChanged(windowId: String, forThisWindowOnly: Boolean) {
        // Currently a no-op.
    }

    /**
     * Each call raises the id by one, so a collector comparing it with the last value it saw gets
     * a new request even when nothing else in the state changed.
     */
    private fun requestShownFeaturesFlushOnAllBibleWindows() {
        stateFlow.update {
            it.copy(shownFeaturesFlushRequestId = it.shownFeaturesFlushRequestId + 1L)
        }
    }

    /**
     * Keeps only keepWindowId's entries in both collections, closing menus in every other window.
     */
    internal fun dismissBibleWindowMenusExcept(keepWindowId: String) {
        val scopes = stateFlow.value.bibleWindowMenuEditScopes
        val overflowIds = stateFlow.value.bibleWindowButtonOverflowWindowIds
        val nextScopes = scopes.filterKeys { it == keepWindowId }
        val nextOverflow = overflowIds.filter { it == keepWindowId }.toSet()
        // The early return skips emitting a state identical to the current one.
        if (nextScopes == scopes && nextOverflow == overflowIds) return
        stateFlow.update {
            it.copy(
                bibleWindowMenuEditScopes = nextScopes,
                bibleWindowButtonOverflowWindowIds = nextOverflow,
            )
        }
    }

    /**
     * Returns null when no profile session is loaded. A device app state held on the UI state wins
     * over the copy inside the session.
     */
    internal fun bibleWindowSettingsContext(): BibleWindowSettingsContext? {
        val state = stateFlow.value
        val session = state.profileSession ?: return null
        val deviceAppState = state.deviceAppState ?: session.deviceAppState
        return BibleWindowSettingsContext(session.profile.prefs, session.deviceWorkspace, deviceAppState)
    }

    /**
     * "single_chapter" is not a per-window feature. It flips a profile-wide interaction pref, so
     * windowId is ignored for that id.
     */
    fun onBibleWindowShownFeatureToggled(windowId: String, featureId: String) {
        if (featureId == "single_chapter") {
            val session = stateFlow.value.profileSession ?: return
            val prefs = session.profile.prefs
            profiles.onProfilePrefsChanged(
                prefs.copy(
                    bible =
                        prefs.bible.copy(
                            interaction =
                                prefs.bible.interaction.copy(
                                    singleChapterMode = prefs.bible.interaction.singleChapterMode.toggled(),
                                ),
                        ),
                ),
            )
            return
        }
        // Other ids toggle the window's effective features, which are resolved with its module. A
        // null from toggleMenuFeature means there is nothing to change.
        val context = bibleWindowSettingsContext() ?: return
        val features = context.resolvedShownFeatures(windowId, bibleModuleAbbreviation(windowId))
        val toggled = toggleMenuFeature(features, featureId) ?: return
        onBibleWindowShownFeaturesChanged(windowId, toggled)
    }

    /**
     * Returns null when the window is missing, does not hold Bible content, or has a blank
     * abbreviation, so blank is treated like no module.
     */
    private fun bibleModuleAbbreviation(windowId: String): String? {
        val window = stateFlow.value.windows.find { it.id == windowId }
        return (window?.content as? WorkspaceWindowContent.Bible)
            ?.moduleAbbreviation
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the given session unchanged.
     */
    internal fun profileSessionInPerWindowSettingsMode(session: WorkspaceProfileSession): WorkspaceProfileSession = session

    /**
     * Chooses where the change is stored. If the window's module has an engaged module entry, the
     * features go there, flagged engaged, through the profile prefs. Otherwise they are stored per
     * window in the device workspace.
     */
    fun onBibleWindowShownFeaturesChanged(windowId: String, shownFeatures: BibleShownFeatures) {
        val session = stateFlow.value.profileSession ?: return
        val interaction = session.profile.prefs.bible.interaction
        val abbr = bibleModuleAbbreviation(windowId)
        if (abbr != null && interaction.engagedModuleShownFeatures(abbr) != null) {
            onModuleShownFeaturesChanged(
                abbr,
                ModuleBibleShownFeatures(
                    shownFeatures,
                    engaged = true,
                ),
            )
            return
        }
        val nextProfile =
            session.deviceWorkspace.withWindowShownFeatures(
                windowId,
                shownFeatures,
            )
        // The device workspace is persisted before the new session is published to the flow.
        persistence.persistDeviceProfileState(nextProfile)
        stateFlow.update {
            it.copy(profileSession = session.copy(deviceWorkspace = nextProfile))
        }
    }

    fun copyBibleWindowScaleToOtherWindows(sourceWindowId: String, percentage: Int) {
        val session = stateFlow.value.profileSession ?: return
        val nextProfile =
            session.deviceWorkspace.copyBibleWindowScaleToOthers(
                sourceWindowId,
                percentage,
            )
        // An unchanged workspace skips both the persist and the emit.
        if (nextProfile == session.deviceWorkspace) return
        persistence.persistDeviceProfileState(nextProfile)
        stateFlow.update { it.copy(profileSession = session.copy(deviceWorkspace = nextProfile)) }
    }

    /**
     * Copies the source window's resolved features, which may be its module's, to the other
     * windows. With includingModules set, it also overwrites every stored module entry.
     */
    fun copyBibleWindowFeaturesToOtherWindows(
        sourceWindowId: String,
        includingModules: Boolean = false,
    ) {
        val session = stateFlow.value.profileSession ?: return
        val context = bibleWindowSettingsContext() ?: return
        val shown = context.resolvedShownFeatures(sourceWindowId, bibleModuleAbbreviation(sourceWindowId))
        val nextProfile =
            session.deviceWorkspace.copyBibleWindowFeaturesToOthers(
                sourceWindowId,
                shown,
                includingModules,
            )
        if (nextProfile != session.deviceWorkspace) {
            persistence.persistDeviceProfileState(nextProfile)
            stateFlow.update { it.copy(profileSession = session.copy(deviceWorkspace = nextProfile)) }
        }
        // Module entries live in profile prefs, not the device workspace, so they take a separate
        // write path.
        if (includingModules) {
            val prefs = session.profile.prefs
            val interaction = prefs.bible.interaction
            // mapValues keeps each module key and its engaged flag and replaces only
            // shownFeatures.
            val nextModules =
                interaction.moduleShownFeatures.mapValues { (_, moduleFeatures) ->
                    moduleFeatures.copy(shownFeatures = shown)
                }
            if (nextModules != interaction.moduleShownFeatures) {
                profiles.onProfilePrefsChanged(
                    prefs.copy(
                        bible =
                            prefs.bible.copy(
                                interaction = interaction.copy(moduleShownFeatures = nextModules),
                            ),
                    ),
                )
            }
        }
        // The flush is requested on every call, even when neither the workspace nor the modules
        // changed.
        requestShownFeaturesFlushOnAllBibleWindows()
    }

    /**
     * Seeds the module entry from the window's own per-window features, not the resolved ones, and
     * marks it engaged.
     */
    fun createModuleShownFeatures(windowId: String, moduleAbbreviation: String) {
        val context = bibleWindowSettingsContext() ?: return
        val shown = context.perWindowShownFeatures(windowId)
        onModuleShownFeaturesChanged(
            moduleAbbreviation,
            ModuleBibleShownFeatures(
                shownFeatures = shown,
                engaged = true,
            ),
        )
    }

    /**
     * Changes only the engaged flag of an entry that already exists. An unknown abbreviation
     * returns without writing anything.
     */
    fun setModuleShownFeaturesEngaged(moduleAbbreviation: String, engaged: Boolean) {
        val session = stateFlow.value.profileSession ?: return
        val stored =
            session.profile
                .prefs
                .bible
                .interaction
                .moduleShownFeatures
                .get(moduleAbbreviation)
                ?: return
        onModuleShownFeaturesChanged(
            moduleAbbreviation,
            stored.copy(engaged = engaged),
        )
    }

    fun deleteModuleShownFeatures(moduleAbbreviation: String) {
        // Passes null as the new entry to the shared module write path.
        onModuleShownFeaturesChanged(moduleAbbreviation, null)
    }

    /**
     * This is the single write path for module entries. It builds the next interaction and returns
     * when that equals the current one. Otherwise it hands the full prefs to the profile
     * controller instead of persisting here, as the device workspace writes do.
     */
    private fun onModuleShownFeaturesChanged(
        moduleAbbreviation: String,
        moduleFeatures: ModuleBibleShownFeatures?,
    ) {
        val session = stateFlow.value.profileSession ?: return
        val prefs = session.profile.prefs
        val interaction = prefs.bible.interaction
        val nextInteraction = interaction.withModuleShownFeatures(moduleAbbreviation, moduleFeatures)
        if (nextInteraction == interaction) return
        profiles.onProfilePrefsChanged(
            prefs.copy(
                bible =
                    prefs.bible.copy(
                        interaction = nextInteraction,
                    ),
            ),
        )
    }

}
