package ua.fenvovan.mp.domain.profile.workspace

/**
 * A profile's window workspace. By default it holds a single Bible window,
 * which is also the active one.
 */
data class ProfileWorkspace(
    val windows: List<ProfileWorkspaceWindow> = listOf(ProfileWorkspaceWindow.defaultBible()),
    val activeWindowId: String = windows.firstOrNull()?.id.orEmpty(),
    val synchronizeBibleWindows: Boolean = true,
)
