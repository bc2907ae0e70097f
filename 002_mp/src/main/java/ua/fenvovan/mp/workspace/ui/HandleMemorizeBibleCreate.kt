/*
 * Resolves a verse range to a Memorize passage, moves the selected collection to wherever the
 * passage lives, optionally sets a toast, then opens the Memorize overlay for that passage.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.memorize.MemorizeBibleCreateRequest
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * Opens Memorize with an existing or newly created passage for the requested verse range,
 * switching the selected Memorize collection when the passage landed in another one.
 */
internal suspend fun handleMemorizeBibleCreate(
    dependencies: WorkspaceScreenDependencies,
    preferredCollectionId: String,
    request: MemorizeBibleCreateRequest,
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    memorizePassageAlreadyExistsMessage: String,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    memorizeToastMessage: MutableState<String?>,
) {
    // The result may name a collection other than preferredCollectionId and reports whether the
    // passage already existed.
    val result = dependencies.memorize.passageFromBible.createOrSelect(
        preferredCollectionId,
        request.start,
        request.end,
        request.bibleModuleAbbreviation,
    )
    // The prefs event makes the selected collection follow the passage; copy(result.collectionId)
    // sets the memorize prefs' first constructor property.
    if (result.collectionId != preferredCollectionId) {
        onEvent(
            WorkspaceUiEvent.ProfilePrefsChanged(
                profilePrefs.copy(
                    memorize = profilePrefs.memorize.copy(result.collectionId),
                ),
            ),
        )
    }
    // The toast text is set only for a pre-existing passage; the overlay opens in both cases.
    if (result.alreadyExisted) {
        memorizeToastMessage.value = memorizePassageAlreadyExistsMessage
    }
    pushOverlay(
        WorkspaceOverlay.Memorize(result.passageId),
    )
}
