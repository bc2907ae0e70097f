package ua.fenvovan.mp.feature.importpath

import ua.fenvovan.mp.domain.importpath.ImportKind

/**
 * ImportUiEvent — Событие UI экрана импорта.
 */
sealed interface ImportUiEvent {
    /** Открыть экран импорта, при необходимости с уже подготовленной сессией и файлами. */
    data class Open(
        val pickerAvailable: Boolean,
        val restartAvailable: Boolean,
        val preloadedSessionId: String? = null,
        val preloadedStagedFiles: List<Pair<String, String>> = emptyList()
    ) : ImportUiEvent

    /** Закрыть экран импорта. */
    data object Close : ImportUiEvent

    /** Запросить закрытие экрана импорта. */
    data object RequestClose : ImportUiEvent

    /** Нажата кнопка "Выбрать файлы". */
    data object SelectFiles : ImportUiEvent

    /** Файлы выбраны и собраны в сессию. */
    data class FilesStaged(val sessionId: String, val stagedFiles: List<Pair<String, String>>) : ImportUiEvent

    /** Применить: Добавить + Обновить. */
    data object ApplyAll : ImportUiEvent

    /** Применить: Только добавить. */
    data object ApplyAddOnly : ImportUiEvent

    /** Применить: Только обновить. */
    data object ApplyUpdateOnly : ImportUiEvent

    /** Подтвердить отмену. */
    data object CancelConfirm : ImportUiEvent

    /** Запросить перезапуск приложения. */
    data object RestartApp : ImportUiEvent

    /** Скопировать текст ошибки. */
    data object CopyErrorText : ImportUiEvent

    // ---------- НАСТРОЙКИ ЭКРАНА ИМПОРТА ----------

    /** Переключить тип импорта. */
    data class ToggleKind(val kind: ImportKind) : ImportUiEvent

    /** Переключить кандидата (по целевому пути). */
    data class ToggleCandidate(val targetPath: String) : ImportUiEvent
}
