package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryEntry

/** Looks up a dictionary entry for one balloon module / topic; read failures become null. */
internal class DictionaryTopicEntry(
    private val controller: WorkspaceDictionaryLookupController,
    private val balloonModule: String,
    private val trimmedTopic: String,
) {
    /**
     * Any exception from loadEntry yields null, so callers cannot tell a read failure from a
     * missing entry.
     */
    suspend fun load(): DictionaryEntry? =
        runCatching { controller.dictionaryRepository.loadEntry(balloonModule, trimmedTopic) }.getOrNull()
}
