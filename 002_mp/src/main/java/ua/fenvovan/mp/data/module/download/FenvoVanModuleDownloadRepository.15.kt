/*
 * Keeps module registry entries in step with what is installed on disk and writes the files that a
 * module install stages. Registry entries get their local presence, installed size and update flag
 * by matching them against the installed modules. The install time comes from the main file
 * system's modification time, and the update flag also uses the stored acknowledge date and the
 * app's first-start timestamp. An install plan becomes a pending-operation manifest. Each staged
 * file is written from memory, through a bundle conversion, or by extracting a zip entry from an
 * archive that lives in the cache file system.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModuleUpdateAvailability
import ua.fenvovan.mp.domain.module.registry.ModulesFirstStartTimestamp
import ua.fenvovan.mp.domain.module.registry.ModulesUpdateAcknowledgeDatesStore
import ua.fenvovan.mp.domain.module.registry.installedModulePrimaryPath

class FenvoVanModuleDownloadRepository(
    private val zipArchiveExtractor: ZipArchiveExtractor,
    private val fileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val modulesUpdateAcknowledgeDatesStore: ModulesUpdateAcknowledgeDatesStore,
    private val modulesFirstStartTimestamp: ModulesFirstStartTimestamp?,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    /**
     * When rescanning, installed modules are listed once and looked up per entry. Otherwise each
     * entry keeps its own presence and size, and the lookup map stays empty. The update flag is
     * recomputed for every entry in both cases.
     */
    private suspend fun withInstalledModuleState(
        modules: List<DownloadableModule>,
        rescanInstalledFiles: Boolean,
    ): List<DownloadableModule> {
        // An empty input returns at once, so it never lists installed modules or reads the
        // acknowledge store.
        if (modules.isEmpty()) {
            return modules
        }

        // Installed modules are matched by kind and case-insensitive abbreviation.
        val installedModulesByKey = if (rescanInstalledFiles) {
            listInstalledModules().associateBy { installedModule ->
                installedModule.kind to installedModule.abbreviation.lowercase()
            }
        } else {
            emptyMap()
        }
        // This is null when no first-start timestamp source was given, and that null is passed
        // straight into the update check.
        val appInstalledAtEpochMillis = modulesFirstStartTimestamp?.epochMillis()

        return modules.map { downloadableModule ->
            val key = downloadableModule.kind to downloadableModule.abbreviation.lowercase()
            val installedModule = installedModulesByKey[key]
            // The key lookup only matters when rescanning, because otherwise the map is empty and
            // the entry's earlier values are kept.
            val locallyPresent = if (rescanInstalledFiles) {
                installedModule != null
            } else {
                downloadableModule.locallyPresent
            }
            val installedSizeBytes = if (rescanInstalledFiles) {
                installedModule?.sizeBytes
            } else {
                downloadableModule.installedSizeBytes
            }
            val installedFilePath = installedModulePrimaryPath(
                kind = downloadableModule.kind,
                abbreviation = downloadableModule.abbreviation,
            )
            // The primary file's last-modified time stands in as the install time. It is null when
            // the module is not present or has no primary path.
            val installedAtEpochMillis = installedFilePath
                ?.takeIf { locallyPresent }
                ?.let { fileSystem.lastModifiedMillis(it) }
            val updateDateEpochMillis = ModuleUpdateAvailability.parseIsoDateToEpochMillis(
                downloadableModule.updateDate,
            )
            // Acknowledge dates are looked up by abbreviation only, so modules of different kinds
            // that share an abbreviation share one date.
            val acknowledgeDateIso = modulesUpdateAcknowledgeDatesStore.acknowledgedDateIso(
                moduleAbbreviation = downloadableModule.abbreviation,
            )
            val acknowledgeDateEpochMillis = ModuleUpdateAvailability.parseIsoDateToEpochMillis(
                acknowledgeDateIso,
            )

            downloadableModule.copy(
                locallyPresent = locallyPresent,
                updateAvailable = ModuleUpdateAvailability.isNewOrUpdated(
                    entryUpdateDateEpochMillis = updateDateEpochMillis,
                    storeFirstStartEpochMillis = appInstalledAtEpochMillis,
                    isInstalled = locallyPresent,
                    installedAtEpochMillis = installedAtEpochMillis,
                    lastAcknowledgeDateEpochMillis = acknowledgeDateEpochMillis,
                ),
                installedSizeBytes = installedSizeBytes,
            )
        }
    }

    /**
     * This always rescans, so each call lists the installed modules from disk.
     */
    private suspend fun withInstalledModuleState(registry: ModuleRegistry): ModuleRegistry {
        return registry.copy(
            modules = withInstalledModuleState(
                modules = registry.modules,
                rescanInstalledFiles = true,
            ),
        )
    }

    /**
     * An install manifest carries no old paths or backups. Kind is stored as the lowercased enum
     * name, and there is one file entry per staged file, in plan order.
     */
    private fun DownloadableModule.toPendingOperation(
        plan: ModuleDownloadStagingPlan,
    ): PendingModuleOperationManifest {
        return PendingModuleOperationManifest(
            operationId = plan.operationId,
            type = "install",
            abbreviation = abbreviation,
            kind = kind.name.lowercase(),
            updateDate = updateDate,
            oldPaths = emptyList(),
            backupFiles = emptyList(),
            stagedFiles = plan.stagedFiles.map { file ->
                PendingModuleOperationFile(
                    sourcePath = file.sourcePath,
                    stagingPath = file.stagingPath,
                    targetPath = file.targetPath,
                )
            },
        )
    }

    /**
     * The branches are tested in order and the first match wins. A blank source path is checked
     * first, so conversion and extraction apply only to archive-backed files.
     */
    private suspend fun writeStagedFile(
        file: ModuleDownloadStagedFile,
        archivePath: String,
        targetPath: String,
        targetFileSystem: FileSystem,
    ) {
        when {
            // Files without an archive source carry their content in memory.
            file.sourcePath.isBlank() -> {
                targetFileSystem.writeAtomically(
                    targetPath = targetPath,
                    data = file.data,
                )
            }

            // The theme conversion runs only when the staged target equals the install path
            // derived from the source. Any other target for the same source falls through to plain
            // extraction.
            BundleExtraFiles.bundleThemeInstallTargetPath(file.sourcePath)
                ?.takeIf { file.targetPath == it } != null -> {
                writeConvertedBundleTheme(
                    sourcePath = file.sourcePath,
                    archivePath = archivePath,
                    targetPath = targetPath,
                    targetFileSystem = targetFileSystem,
                )
            }

            // Unlike the theme branch, this conversion gets no target path, only the target file
            // system.
            BundleExtraFiles.bundleWordEnhancementsInstallTargetPath(file.sourcePath)
                ?.takeIf { file.targetPath == it } != null -> {
                writeConvertedBundleWordEnhancements(
                    sourcePath = file.sourcePath,
                    archivePath = archivePath,
                    targetFileSystem = targetFileSystem,
                )
            }

            else -> {
                // The archive is read from the cache file system and the entry is written into the
                // given target file system at the target path.
                zipArchiveExtractor.extractEntryToFile(
                    archiveFileSystem = cacheFileSystem,
                    archivePath = archivePath,
                    entryName = file.sourcePath,
                    targetFileSystem = targetFileSystem,
                    targetPath = targetPath,
                )
            }
        }
    }
}
