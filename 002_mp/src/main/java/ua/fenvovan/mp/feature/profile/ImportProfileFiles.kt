package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.common.port.PickedFile

// Импорт файлов профилей: каждый файл импортируется отдельно (ошибки пропускаются),
// затем пересинхронизировать список.
internal suspend fun ProfilesViewModel.importProfileFiles(files: List<PickedFile>) {
    // Only the last success is kept. If every file fails, the draft selection stays unchanged.
    var lastImportedPath: String? = null
    for (file in files) {
        // A failing file is skipped and the remaining files are still imported.
        runCatching {
            profileRepository.importProfile(
                file.name,
                file.content,
                now(),
            )
        }
            .onSuccess { lastImportedPath = it }
    }
    // Выделяем последний успешно импортированный профиль.
    lastImportedPath?.let { importedPath ->
        updateState { it.copy(draftSelectedPath = importedPath) }
    }
    reloadItems()
}
