package ua.fenvovan.mp.common.port

import java.awt.EventQueue
import java.io.File
import javax.swing.JFileChooser
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Multi-file picker for desktop, based on a Swing [JFileChooser].
 *
 * The chooser is shown on the EDT via [EventQueue.invokeLater] and its result is awaited by the
 * calling coroutine; file contents are read or copied on [Dispatchers.IO].
 */
class DesktopFilePicker : FilePicker {

    override val available: Boolean = true

    override suspend fun pickFiles(): List<PickedFile> {
        val chosen = chooseFiles() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            // Files with a blank name are dropped, and each kept file is read wholly into memory.
            chosen.mapNotNull { file ->
                file.name.takeIf { it.isNotBlank() }?.let { PickedFile(it, file.readBytes()) }
            }
        }
    }

    override suspend fun pickAndStageInto(
        cacheFileSystem: FileSystem,
        directory: String,
    ): List<Pair<String, String>> {
        val chosen = chooseFiles() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            chosen.mapNotNull { file ->
                val displayName = file.name.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val stagedPath = FilePickerStaging.allocatePath(cacheFileSystem, directory, displayName)
                val target = File(cacheFileSystem.absolutePath(stagedPath))
                // Creates the staging directory if it is missing, so the output stream can be
                // opened.
                target.parentFile?.mkdirs()
                file.inputStream().use { input ->
                    target.outputStream().use { output -> input.copyTo(output, STREAM_COPY_BUFFER_SIZE) }
                }
                // Pairs the shown file name with its staged path.
                displayName to stagedPath
            }
        }
    }

    /**
     * Shows a multi-selection [JFileChooser] on the EDT and returns the chosen [File]s, or `null` if
     * the user cancelled. If the calling coroutine was already cancelled by the time the EDT gets to
     * the dialog, nothing is shown.
     */
    private suspend fun chooseFiles(): List<File>? = suspendCancellableCoroutine { continuation ->
        EventQueue.invokeLater {
            // The coroutine was cancelled before the EDT reached this point, so no dialog is shown
            // and the continuation is left as it is.
            if (continuation.isCancelled) return@invokeLater
            val chooser = JFileChooser().apply { isMultiSelectionEnabled = true }
            val result = chooser.showOpenDialog(null)
            // Cancel, close or error all map to null, which both callers turn into an empty list.
            continuation.resume(
                if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.toList() else null
            )
        }
    }

    private companion object {
        /**
         * 64 * 1024 = 65536 bytes per copy chunk.
         */
        const val STREAM_COPY_BUFFER_SIZE: Int = 64 * 1024
    }
}
