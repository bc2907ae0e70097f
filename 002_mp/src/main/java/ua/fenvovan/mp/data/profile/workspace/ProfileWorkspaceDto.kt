/*
 * Converts the stored profile workspace record to and from the domain ProfileWorkspace, using
 * snake_case JSON keys for multi-word fields. When keys are missing on decode, the defaults give
 * one default Bible window, make it active and turn window synchronization on.
 */
package ua.fenvovan.mp.data.profile.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bible.position.SavedBiblePositionDto
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspace

@Serializable
data class ProfileWorkspaceDto(
    val windows: List<ProfileWorkspaceWindowDto> = listOf(ProfileWorkspaceWindowDto.defaultBible()),
    @SerialName("active_window_id") val activeWindowId: String = windows.firstOrNull()?.id.orEmpty(),
    @SerialName("synchronize_bible_windows") val synchronizeBibleWindows: Boolean = true,
    @SerialName("bible_reference_target_window_id") val bibleReferenceTargetWindowId: String? = null,
    @SerialName("navigation_history") val navigationHistory: List<SavedBiblePositionDto> = emptyList(),
) {
    /**
     * Only windows, the active id and the sync flag reach the domain. The reference target window
     * and the navigation history are dropped here.
     */
    fun toDomain(): ProfileWorkspace = ProfileWorkspace(
        windows = windows.map(ProfileWorkspaceWindowDto::toDomain),
        activeWindowId = activeWindowId,
        synchronizeBibleWindows = synchronizeBibleWindows,
    )

    companion object {
        // The navigation history is always written empty and the reference target is left null, so
        // a round trip through the domain clears both.
        fun from(domain: ProfileWorkspace): ProfileWorkspaceDto = ProfileWorkspaceDto(
            windows = domain.windows.map(ProfileWorkspaceWindowDto::from),
            activeWindowId = domain.activeWindowId,
            synchronizeBibleWindows = domain.synchronizeBibleWindows,
            navigationHistory = emptyList(),
        )
    }
}
