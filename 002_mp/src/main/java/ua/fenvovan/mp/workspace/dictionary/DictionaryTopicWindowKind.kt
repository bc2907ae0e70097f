package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

/** Resolves the target window kind for the balloon module when dictionary metadata is available. */
internal class DictionaryTopicWindowKind(
    private val controller: WorkspaceDictionaryLookupController,
    private val balloonModule: String,
    private val balloonModuleWindowKind: DictionaryWindowKind?,
) {
    suspend fun resolve(): DictionaryWindowKind? {
        val moduleInfo = controller.dictionaryRepository.readModuleInfo(balloonModule)
        // Module metadata wins; balloonModuleWindowKind is used only when the info, its type or
        // the mapped kind is null.
        return moduleInfo?.type?.targetWindowKind() ?: balloonModuleWindowKind
    }
}
