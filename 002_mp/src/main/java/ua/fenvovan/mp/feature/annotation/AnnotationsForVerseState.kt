package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Состояние popup «Заметки к стиху».
 */
data class AnnotationsForVerseState(
    /** Запрос на открытие popup; `null`, пока popup закрыт. */
    val request: AnnotationsForVerseRequest? = null,
    /** Идёт загрузка данных. */
    val loading: Boolean = false,
    /** Заметки для текущего request. */
    val items: List<AnnotationsForVerseItem> = emptyList(),
    /** ID заметки, для которой открыто окно действий. */
    val actionsAnnotationId: String? = null,
    /** ID заметки, удаление которой ожидает подтверждения. */
    val pendingDeleteAnnotationId: String? = null,
    /** Request открытого редактора заметки поверх текущего popup. */
    val editorRequest: AnnotationBibleCreateRequest? = null,
    /** ID редактируемой заметки. */
    val editingAnnotationId: String? = null,
    /** Настройки профиля; до их получения — [ProfilePrefs.DEFAULT]. */
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
)
