/*
 * One class serves as module registry repository, installer and uninstaller at once, built from a
 * catalog, two preference stores, a file system source and a Ktor client.
 */
package ua.fenvovan.mp.data.module.download

import android.content.Context
import io.ktor.client.HttpClient
import java.io.IOException
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

class FenvoVanModuleDownloadRepository(
    private val context: Context,
    private val moduleCatalog: FenvoVanModuleCatalog,
    private val appPreferences: FenvoVanAppPreferences,
    private val preferences: FenvoVanModuleDownloadPreferences,
    private val fileSystemDataSource: FenvoVanFileSystemDataSource,
    private val client: HttpClient
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    /**
     * When the cause has no message, the message falls back to the cause's simple class name, so a
     * message-less SocketTimeoutException gives "SocketTimeoutException".
     */
    private class DownloadedModuleFileException(
        val filePath: String,
        cause: Throwable
    ) : IOException(cause.message ?: cause::class.java.simpleName, cause)

    /**
     * Pairs a registry with a flag for whether it was updated.
     */
    private data class ResolvedRegistry(
        val registry: ModuleRegistry,
        val registryUpdated: Boolean
    )

    /**
     * Being internal rather than private, it can be seen anywhere in the same Kotlin module.
     */
    internal data class ModuleDeletionPlan(
        val relatedFiles: ModuleRelatedFilePaths,
        val removedPendingUpdates: Int
    )
}
