/*
 * Deletes the chosen profiles, falls back to the default profile if the active one was among them,
 * then clears the pending and selection state and reloads the list.
 */
package ua.fenvovan.mp.feature.profile

// Удаление профилей → пересинхронизировать список/стейт.
internal suspend fun ProfilesViewModel.confirmDeleteProfiles(pending: List<String>) {
    val removedActive = pending.contains(activeProfilePath)
    // Each delete's failure is swallowed, so the other paths still get deleted.
    pending.forEach { path ->
        runCatching { profileRepository.deleteProfile(path, now()) }
    }
    // Если удалён активный профиль — возвращаемся к профилю по умолчанию и перезагружаем workspace.
    if (removedActive) {
        activeProfilePath = "user/profiles/default.profile.json"
        emitCommand(ProfilesUiCommand.ReloadWorkspace)
    }
    // Draft selection example: draft "a" with pending ["a"] becomes activeProfilePath, and a null
    // draft also does.
    updateState {
        it.copy(
            activeProfilePath = activeProfilePath,
            deleteConfirmPaths = null,
            draftSelectedPath =
                it.draftSelectedPath?.takeIf { path -> path !in pending } ?: activeProfilePath,
            mutateSelectedPaths = emptySet(),
        )
    }
    reloadItems()
}
