/*
 * Implements iCloud file operations on macOS by forwarding each call to the JNI functions, and
 * only the companion factory builds it, after the native library has loaded. Every operation first
 * checks the load flag and throws IllegalStateException if it is false. create returns the
 * unavailable singleton instead when the OS is not macOS or loading fails, so callers can test
 * isAvailable before using any method.
 */
package ua.fenvovan.mp.common.port

import java.io.File

class MacICloudNativeBridge private constructor(
    private val libraryLoaded: Boolean,
) : MacICloudFileOperations {

    override val isAvailable: Boolean
        get() = libraryLoaded

    override fun resolveRoot(containerId: String, createIfMissing: Boolean): String? {
        checkAvailable()
        return MacICloudJni.nativeResolveRoot(containerId, createIfMissing)
    }

    override fun listRegularFiles(rootPath: String): List<MacICloudListedFile> {
        checkAvailable()
        return MacICloudJni.nativeListFiles(rootPath).map { line ->
            val parts = line.split('\t', limit = 3)
            require(parts.size == 3) { "Invalid native list entry: $line" }
            MacICloudListedFile(
                relativePath = parts[0],
                modifiedAtMillis = parts[1].toLong(),
                sizeBytes = parts[2].toLong(),
            )
        }
    }

    override fun readFile(absolutePath: String): ByteArray {
        checkAvailable()
        return MacICloudJni.nativeReadFile(absolutePath)
    }

    override fun writeFile(absolutePath: String, data: ByteArray, modifiedAtMillis: Long?) {
        checkAvailable()
        // A null timestamp becomes 0 with the flag false, so the native side can tell "no
        // timestamp" apart from epoch zero.
        MacICloudJni.nativeWriteFile(
            absolutePath,
            data,
            modifiedAtMillis ?: 0L,
            modifiedAtMillis != null,
        )
    }

    override fun deleteFile(absolutePath: String) {
        checkAvailable()
        MacICloudJni.nativeDeleteFile(absolutePath)
    }

    override fun startDownloadIfNeeded(absolutePath: String) {
        checkAvailable()
        MacICloudJni.nativeStartDownload(absolutePath)
    }

    private fun checkAvailable() {
        check(libraryLoaded) {
            "iCloud native bridge is unavailable on this desktop build. " +
                "Use a signed macOS package with libFenvoVanICloud.dylib."
        }
    }

    companion object {
        private const val LIBRARY_NAME = "FenvoVanICloud"

        fun create(): MacICloudFileOperations {
            if (!isMacOs()) {
                return UnavailableMacICloudFileOperations
            }
            val loaded = tryLoadLibrary()
            return if (loaded) MacICloudNativeBridge(libraryLoaded = true)
            else UnavailableMacICloudFileOperations
        }

        fun isMacOs(): Boolean {
            // A missing os.name becomes empty and counts as not macOS.
            val osName = System.getProperty("os.name").orEmpty().lowercase()
            return osName.contains("mac") || osName.contains("darwin")
        }

        /**
         * Candidates are probed in order: the packaged resources directory, then the override
         * property (a file, or a directory to join with the mapped name), then each
         * java.library.path entry; if no candidate exists, it falls back to loadLibrary by name.
         */
        private fun tryLoadLibrary(): Boolean {
            val mapped = System.mapLibraryName(LIBRARY_NAME)
            val candidates = mutableListOf<File>()

            System.getProperty("compose.application.resources.dir")?.let { dir ->
                if (dir.isNotBlank()) candidates += File(dir, mapped)
            }

            System.getProperty("fenvovan.icloud.library.path")?.let { path ->
                if (path.isNotBlank()) {
                    val file = File(path)
                    candidates += if (file.isDirectory) File(file, mapped) else file
                }
            }

            System.getProperty("java.library.path")?.split(File.pathSeparatorChar)
                ?.filter { it.isNotBlank() }
                ?.forEach { dir -> candidates += File(dir, mapped) }

            // The first existing candidate decides the outcome.
            for (candidate in candidates) {
                if (candidate.isFile) {
                    // runCatching turns a load error into false rather than moving on to later
                    // candidates.
                    return runCatching { System.load(candidate.absolutePath) }.isSuccess
                }
            }

            return runCatching { System.loadLibrary(LIBRARY_NAME) }.isSuccess
        }
    }
}
