package ua.fenvovan.mp.feature.note.draft

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.note.html.NoteHtmlParser
import ua.fenvovan.mp.domain.note.html.NoteHtmlSerializer
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle

/**
 * One note draft shared across editor windows. Windows attach and detach by id;
 * [detach] reports when the last one is gone.
 *
 * The session owns a single sync-apply hold while the draft is dirty (taken on
 * the first edit, dropped on the first successful save).
 */
class NoteDraftSession(
    path: NotePath,
    private val repository: NoteRepository,
    private val syncApplyGate: SyncApplyGate,
    private val scope: CoroutineScope,
    private val autosaveDebounceMs: Long = DEFAULT_AUTOSAVE_DEBOUNCE_MS,
) {
    /**
     * The draft starts in the loading state, with the title and format taken from the path until
     * the note is read.
     */
    private val stateFlow = MutableStateFlow(
        NoteDraftSnapshot(
            path = path,
            title = path.title,
            isHtml = path.isHtml,
            isLoading = true,
        ),
    )

    val state: StateFlow<NoteDraftSnapshot> = stateFlow.asStateFlow()

    /** The normalized relative path of the draft's note. */
    val pathKey: String get() = stateFlow.value.path.normalizedRelativePath

    private val attachedWindowIds = mutableSetOf<String>()
    private val saveMutex = Mutex()

    private var loadJob: Job? = null
    private var autosaveJob: Job? = null
    private var loadedContent: String = ""
    private var dirtyHold: SyncApplyHoldHandle? = null

    /** Registers a window as using this draft. */
    fun attach(windowId: String) {
        // This is a set, so attaching the same id twice counts once, and detaching an unknown id
        // changes nothing.
        attachedWindowIds += windowId
    }

    /**
     * Detaches one window. Returns `true` when no windows remain.
     */
    fun detach(windowId: String): Boolean {
        attachedWindowIds -= windowId
        return attachedWindowIds.isEmpty()
    }

    fun attachmentCount(): Int = attachedWindowIds.size

    /**
     * Loads the note into the draft. No-op while a load is running or once the
     * session already has loaded state (`isLoading == false`).
     */
    fun ensureLoaded() {
        if (loadJob?.isActive == true) return
        if (!stateFlow.value.isLoading) return
        loadJob = scope.launch {
            runCatching { repository.readNote(stateFlow.value.path) }
                .onSuccess { note ->
                    stateFlow.update { current ->
                        if (!current.isLoading) return@update current
                        // A missing note (null) keeps the current path and loads empty content.
                        val resolved = note?.path ?: current.path
                        if (current.isDirty) {
                            // Edits landed while the load was in flight — keep them, no clobber.
                            current.copy(
                                isLoading = false,
                                path = resolved,
                                title = current.title.ifBlank { note?.title ?: resolved.title },
                                isHtml = note?.isHtml ?: current.isHtml,
                                errorMessage = null,
                            )
                        } else {
                            val content = note?.content.orEmpty()
                            loadedContent = content
                            current.copy(
                                isLoading = false,
                                isDirty = false,
                                path = resolved,
                                title = note?.title ?: resolved.title,
                                content = content,
                                isHtml = note?.isHtml ?: current.isHtml,
                                errorMessage = null,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    stateFlow.update { it.copy(isLoading = false, errorMessage = error.message ?: "Failed to open note") }
                }
        }
    }

    /**
     * Re-reads the note from disk when the draft is loaded and clean; dirty
     * drafts keep their in-memory edits.
     */
    fun reloadIfClean() {
        if (stateFlow.value.isDirty || stateFlow.value.isLoading) return
        scope.launch {
            val path = stateFlow.value.path
            // A failed read or a missing note leaves the draft untouched, with no error shown.
            val note = runCatching { repository.readNote(path) }.getOrNull() ?: return@launch
            stateFlow.update { current ->
                // Re-check: an edit may have landed while the read was in flight.
                if (current.isDirty || current.isLoading) return@update current
                // When the disk copy is identical, the current state is returned so no new value
                // is emitted.
                if (current.content == note.content && current.title == note.title && current.isHtml == note.isHtml) {
                    return@update current
                }
                loadedContent = note.content
                current.copy(
                    path = note.path,
                    title = note.title,
                    content = note.content,
                    isHtml = note.isHtml,
                    isDirty = false,
                    errorMessage = null,
                )
            }
        }
    }

    /**
     * Sets the draft text. The draft is dirty when the text differs from the last
     * loaded or saved content; a dirty draft takes the sync-apply hold and
     * schedules an autosave, a clean one cancels the autosave and drops the hold.
     */
    fun setContent(content: String) {
        // Dirtiness compares against the last loaded or saved text, not the previous keystroke.
        // Typing back to the saved text clears the dirty flag and drops the hold.
        val isDirty = content != loadedContent
        stateFlow.update { it.copy(content = content, isDirty = isDirty, errorMessage = null) }
        if (isDirty) {
            markDirtyHold() // Block sync apply for this note while it has unsaved edits.
            scheduleAutosave()
        } else {
            autosaveJob?.cancel()
            clearDirtyHold()
        }
    }

    /**
     * Appends [plainText] (trailing whitespace trimmed) at the end of the whole
     * document. No-op when the document — its plain text for an HTML note —
     * already ends with it. The separator is empty for an empty document, a
     * paragraph break when [addAfterEmptyLine] is set, otherwise a space unless
     * the document already ends with whitespace. An HTML draft keeps its
     * existing spans.
     */
    fun appendText(plainText: String, addAfterEmptyLine: Boolean) {
        val appendedTrimmed = plainText.trimEnd()
        if (appendedTrimmed.isEmpty()) return
        val currentDraft = stateFlow.value.content
        val editedIsHtml = stateFlow.value.isHtml
        val currentPlain = if (editedIsHtml) NoteHtmlParser.plainTextFromHtml(currentDraft) else currentDraft
        // For example, a draft ending in "world" ignores a request to append "world  ", because
        // the trailing spaces were trimmed.
        if (currentPlain.endsWith(appendedTrimmed)) return
        val separator = when {
            currentPlain.isEmpty() -> ""
            addAfterEmptyLine -> emptyLineSeparatorBeforeAppend(currentPlain)
            // For example, "abc" plus "def" gives "abc def", while "abc\n" plus "def" gives
            // "abc\ndef".
            currentPlain.last().isWhitespace() -> ""
            else -> " "
        }
        if (editedIsHtml) {
            val existingContent = NoteHtmlParser.parse(currentDraft)
            // The text is added only at the end, so the parsed spans keep valid offsets and can be
            // reused unchanged.
            val combinedPlain = existingContent.plainText + separator + appendedTrimmed
            setContent(NoteHtmlSerializer.serialize(combinedPlain, existingContent.spans))
        } else {
            setContent(currentDraft + separator + appendedTrimmed)
        }
    }

    /**
     * The separator that leaves an empty line between [current] and the appended
     * text. Lines made only of spaces count as blank.
     */
    private fun emptyLineSeparatorBeforeAppend(current: String): String {
        // Each newline gains a leading space before splitting, and only spaces are trimmed, so
        // "abc" gives "\n\n", "abc\n" gives "\n", and "abc\n\n" or "abc\n \n" gives "".
        val lines = current.replace("\n", " \n").split('\n')
        val endsWithBlankLine = lines.isNotEmpty() && lines.last().trim { it == ' ' }.isEmpty()
        val endsWithTwoBlankLines = endsWithBlankLine &&
            lines.size > 1 &&
            lines[lines.lastIndex - 1].trim { it == ' ' }.isEmpty()
        return when {
            endsWithTwoBlankLines -> ""
            endsWithBlankLine -> "\n"
            else -> "\n\n"
        }
    }

    /**
     * Converts this note between markdown and HTML: flushes the draft, drops the
     * sync-apply hold, converts the note with [content] via
     * [NoteRepository.convertNoteFormat] ([toHtml] is the target format) and
     * repoints the draft at the converted file. Returns the new path.
     */
    suspend fun convertFormat(toHtml: Boolean, content: String): NotePath {
        flush(force = true)
        // The hold is dropped even when the flush failed, because the session is repointed to the
        // converted file and the hold was keyed by the old file path.
        clearDirtyHold()
        val newPath = repository.convertNoteFormat(stateFlow.value.path, toHtml, content)
        // The converted content becomes the baseline, so the draft reads as clean after
        // conversion.
        loadedContent = content
        stateFlow.update {
            it.copy(
                path = newPath,
                title = newPath.title,
                content = content,
                isHtml = toHtml,
                isDirty = false,
                errorMessage = null,
            )
        }
        return newPath
    }

    /** Flush pending text (no-op when clean unless [force]). */
    suspend fun flush(force: Boolean = true) {
        // Cancelling the pending autosave stops a second, redundant save from running after this
        // one.
        autosaveJob?.cancel()
        saveNow(force = force)
    }

    /**
     * Rename to [newTitle]. When the title is unchanged or blank, only the shown
     * title is reset to the current one. Flushes first so the rename carries the
     * latest text.
     */
    suspend fun rename(newTitle: String): NotePath {
        val current = stateFlow.value.path
        val desired = newTitle.trim()
        // A blank or unchanged title only restores the shown title. Nothing touches the disk.
        if (desired.isEmpty() || desired == current.title) {
            stateFlow.update { it.copy(title = current.title) }
            return current
        }
        flush(force = true)
        val renamed = repository.renameNote(current, desired)
        loadedContent = stateFlow.value.content
        stateFlow.update { it.copy(path = renamed, title = renamed.title, errorMessage = null) }
        return renamed
    }

    /**
     * Move the draft's file to [targetFolderRelativePath] (flush-guarded, like
     * [rename]) and repath the session — nothing is re-read from disk, so no
     * in-flight edit is clobbered. Returns the new path.
     */
    suspend fun moveTo(targetFolderRelativePath: String): NotePath {
        val current = stateFlow.value.path
        flush(force = true)
        val moved = repository.moveNote(current, targetFolderRelativePath)
        // When the repository reports the same path, the state is left as it is.
        if (moved == current) return current
        loadedContent = stateFlow.value.content
        stateFlow.update { it.copy(path = moved, errorMessage = null) }
        return moved
    }

    /** Deletes the note and drops the sync-apply hold. */
    suspend fun delete() {
        // The pending autosave is cancelled first so it cannot write to the deleted note's path.
        autosaveJob?.cancel()
        clearDirtyHold()
        repository.deleteNote(stateFlow.value.path)
        stateFlow.update { it.copy(isDirty = false, content = "", errorMessage = null) }
    }

    private fun scheduleAutosave() {
        autosaveJob?.cancel()
        autosaveJob = scope.launch {
            // Every edit cancels the previous job, so the save fires autosaveDebounceMs after the
            // last edit (1000 ms by default).
            delay(autosaveDebounceMs)
            saveNow(force = false)
        }
    }

    private suspend fun saveNow(force: Boolean): Unit = saveMutex.withLock {
        // The content is captured inside the lock, so each save writes one consistent snapshot and
        // autosave and flush never run saveNow concurrently.
        val snapshot = stateFlow.value
        // With force the note is written even when clean. flush defaults to force = true, so
        // callers get a write unless they opt out. A clean draft that is still loading holds no
        // text of the note yet, so it writes nothing.
        if ((!force || snapshot.isLoading) && !snapshot.isDirty) return@withLock
        if (snapshot.isSaving) return@withLock

        stateFlow.update { it.copy(isSaving = true) }
        runCatching { repository.saveNote(snapshot.path, snapshot.content) }
            .onSuccess {
                // The saved text becomes the clean baseline, so a later setContent with the same
                // text counts as not dirty.
                loadedContent = snapshot.content
                stateFlow.update { it.copy(isSaving = false, isDirty = it.content != snapshot.content, errorMessage = null) }
                // The note is saved — release the sync-apply hold unless newer edits arrived meanwhile.
                if (!stateFlow.value.isDirty) clearDirtyHold()
            }
            .onFailure { error ->
                if (error is CancellationException) {
                    stateFlow.update { it.copy(isSaving = false) }
                    throw error
                }
                stateFlow.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = error.message ?: "Failed to save note",
                    )
                }
            }
    }

    private fun markDirtyHold() {
        // Only one hold exists per session. Further edits do not stack holds.
        if (dirtyHold != null) return
        // The hold is keyed by the file path in effect at the first edit.
        val path = stateFlow.value.path
        dirtyHold = syncApplyGate.markSyncApplyHold(
            NotePaths.filePath(path),
            "note.editor_dirty",
        )
    }

    private fun clearDirtyHold() {
        // This is safe to call repeatedly; with no hold it only resets the field.
        dirtyHold?.let { syncApplyGate.clearSyncApplyHold(it) }
        dirtyHold = null
    }

    companion object {
        const val DEFAULT_AUTOSAVE_DEBOUNCE_MS: Long = 1000L
    }
}
