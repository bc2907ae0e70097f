/*
 * Routes a Bible-range annotation request either to quick-add or to the editor overlay, based on
 * the collection and profile prefs.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.annotation.AnnotationBibleCreateRequest
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * Creates a Bible-range annotation: quick-adds it when quick-add is enabled and requests an
 * annotations reload, otherwise opens the annotation editor overlay.
 */
internal suspend fun handleAnnotationBibleCreate(
    dependencies: WorkspaceScreenDependencies,
    collectionId: String,
    profilePrefs: ProfilePrefs,
    fullRequest: AnnotationBibleCreateRequest,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    annotationsContentReloadRequestId: MutableState<Long>,
) {
    val quickAdd = dependencies.annotationsForVerse.quickAdd
    // Eligibility is checked with the same collection and prefs that quickAdd then receives.
    if (quickAdd.isQuickAddEnabled(collectionId, profilePrefs)) {
        quickAdd.quickAdd(
            collectionId,
            profilePrefs,
            fullRequest.start,
            fullRequest.end,
        )
        // Incrementing rather than setting a flag gives every quick-add a new value, e.g. 4
        // becomes 5, so observers see each reload request.
        annotationsContentReloadRequestId.value += 1
    } else {
        // The editor gets the whole request, while quick-add uses only its start and end.
        pushOverlay(WorkspaceOverlay.AnnotationBibleEditor(fullRequest))
    }
}
