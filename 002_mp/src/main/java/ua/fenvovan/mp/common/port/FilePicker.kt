package ua.fenvovan.mp.common.port

/**
 * Platform picker for user-chosen files.
 */
interface FilePicker {
    val available: Boolean

    /**
     * An empty list when the user cancels.
     */
    suspend fun pickFiles(): List<PickedFile>

    /**
     * Copies the picked files into [directory] of [cacheFileSystem] and returns pairs of shown
     * file name and staged path. This default writes the bytes that [pickFiles] read.
     */
    suspend fun pickAndStageInto(
        cacheFileSystem: FileSystem,
        directory: String,
    ): List<Pair<String, String>> =
        pickFiles().map { file ->
            val stagedPath = FilePickerStaging.allocatePath(cacheFileSystem, directory, file.name)
            cacheFileSystem.write(stagedPath, file.content)
            file.name to stagedPath
        }
}
