/*
 * Holds the string ids for reasons that can hold a sync apply. Each is a compile-time constant, so
 * callers compare them by exact string value, and a new id must not reuse an existing string.
 */
package ua.fenvovan.mp.domain.sync

object SyncApplyHoldReasonIds {
    const val EDITOR_DIRTY = "editor_dirty"
    const val SQLITE_WRITE = "sqlite_write"
    const val PENDING_SETTINGS_SAVE = "pending_settings_save"
    const val STYLE_EDIT = "style_edit"
    const val MODULE_READ = "module_read"
    const val MODULE_SHARE = "module_share"

    /**
     * These ids use a dotted area-then-reason form, unlike the plain ids above. The dot is part of
     * the string, so matching stays exact.
     */
    const val ANNOTATIONS_EDITOR_DIRTY = "annotations.editor_dirty"
    const val MEMORIZE_EDITOR_DIRTY = "memorize.editor_dirty"
    const val NOTE_EDITOR_DIRTY = "note.editor_dirty"
    const val READING_PLANS_EDITOR_DIRTY = "reading_plans.editor_dirty"
    const val BOOK_ABBREVIATIONS_EDITOR_DIRTY = "book_abbreviations.editor_dirty"
    const val EXTRA_REGISTRIES_WRITE = "extra_registries.write"
    const val IMPORT_APPLY = "import.apply"
    const val FAVORITES_DICTIONARY = "favorites.dictionary"
    const val FAVORITES_COMMENTARIES = "favorites.commentaries"
    const val TTS_LEXICON_EDITOR_DIRTY = "tts.lexicon_editor_dirty"
    const val PROFILE_CLOUD_UPDATE_PENDING = "profile.cloud_update_pending"
}
