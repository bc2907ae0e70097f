/*
 * Runs one sync pass that lists local and remote syncable files, first settles queued local
 * deletions, then walks every known path and, per path, chooses upload, download, delete,
 * paragraph merge or a record-only update. Each choice compares current mtimes and sizes with that
 * path's record from the last sync, loaded from metadataStore. Every branch that acts writes a
 * fresh record into a working copy of the file map. At the end that map, the surviving pending
 * deletes, the cloud root name and the two-way flag are saved back. The returned result tells the
 * caller whether module files or local data changed and which local files were deleted.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStrategy
import ua.fenvovan.mp.domain.sync.resolution.WholeFileLatestWins
import ua.fenvovan.mp.domain.sync.resolution.WholeFileLatestWins.Decision

/**
 * Orchestrates bidirectional file sync between local storage and cloud storage.
 * Reconciles files via mtime-driven [WholeFileLatestWins]; paragraph-aware files are merged
 * paragraph by paragraph.
 */
class SyncRepositoryImpl(
    private val fileSystem: FileSystem,
    private val cloudStorageProvider: CloudStorageProvider,
    private val cacheFileSystem: FileSystem = NoOpFileSystem,
    private val metadataStore: SyncMetadataStore = InMemorySyncMetadataStore(),
    private val logger: Logger? = null,
    private val localScanner: SyncableFileScanner = ManifestDrivenSyncableFileScanner(fileSystem),
    private val remoteScanner: RemoteSyncableFileScanner = ManifestDrivenRemoteSyncableFileScanner(cloudStorageProvider),
) : SyncRepository {

    /**
     * Result of download() applying an inbound file. reconcile uses it to pick what to record:
     * PROMOTED_LIVE and STAGED_HELD store the remote mtime and size, while
     * AWAITING_USER_CONFIRMATION keeps the local mtime and size.
     */
    private enum class InboundApplyOutcome {
        PROMOTED_LIVE,
        AWAITING_USER_CONFIRMATION,
        STAGED_HELD,
    }

    /**
     * With downloadOnly set, the pass never uploads and never deletes remotely. Local deletions it
     * finds stay queued, and it does not mark a two-way sync as completed.
     */
    private suspend fun reconcile(
        downloadOnly: Boolean,
    ): ReconcileResult {
        checkPassActive()
        val localFiles = localScanner.listLocalSyncableFiles()
        checkPassActive()
        // The remote listing and every remote delete go through runCloudCall; local reads and
        // deletes do not.
        val remoteFiles = runCloudCall { remoteScanner.listRemoteSyncableFiles() }
        checkPassActive()
        // Pending paths join the walked set, so a path missing on both sides still reaches the
        // loop; it then falls through to the both-absent skip below.
        val pending = metadataStore.loadPendingPaths()
        val pendingDeletes = metadataStore.loadPendingDeletes().toMutableSet()
        val metadata = metadataStore.loadMetadata()
        // Remote deletes happen only once a two-way pass has completed. Before that, a file
        // missing locally but present remotely is downloaded again instead of being deleted
        // remotely.
        val allowRemoteDeletes = metadata.hasCompletedTwoWaySync()
        val updated = metadata.files.toMutableMap()
        var modulesSynced = false
        var localDataChanged = false
        val localDeletedUserFiles = mutableSetOf<String>()
        val localDeletedModuleFiles = mutableSetOf<String>()
        // When set, a local file with no remote copy is always uploaded, never treated as deleted
        // remotely, even if it matches its record.
        val rehomeMissingFromRemote = shouldRehomeAfterCloudRootChange(metadata)
        if (rehomeMissingFromRemote) {
            logger?.log(
                "Sync cloud root changed (was ${metadata.cloudRootName ?: "unknown"} → FenvoVan MP); " +
                    "re-uploading locals missing remotely",
            )
        }

        // Iterating a sorted copy lets the loop remove entries from pendingDeletes while it walks
        // them, and keeps the order of deletions stable.
        for (path in pendingDeletes.sorted()) {
            checkPassActive()
            if (SyncDataCatalog.strategyFor(path) == SyncStrategy.NEVER) {
                pendingDeletes.remove(path)
                continue
            }
            // The file exists locally again, so the queued deletion is cancelled rather than
            // applied.
            if (localFiles.containsKey(path)) {
                pendingDeletes.remove(path)
                continue
            }
            // The entry stays in pendingDeletes and is saved at the end, so a later two-way pass
            // applies it.
            if (downloadOnly) {
                logger?.log("Download-only sync keeping local delete for later two-way: $path")
                continue
            }
            // The entry is dropped, not kept. If the remote copy exists, the main loop then sees
            // local missing and remote present and, with remote deletes disallowed, downloads it
            // back.
            if (!allowRemoteDeletes) {
                logger?.log("Sync deferring remote delete until after first two-way: $path")
                pendingDeletes.remove(path)
                continue
            }
            // The remote call runs only if the cloud still has the file, but the record, base
            // content and transfer session are cleared in both cases.
            if (remoteFiles.containsKey(path)) {
                reportPathOp(path, SyncPathOperation.DELETE_REMOTE)
                runCloudCall { cloudStorageProvider.deleteFile(path) }
                logger?.log("Sync delete remote: $path")
            }
            updated.remove(path)
            metadataStore.deleteBaseContent(path)
            metadataStore.clearTransferSession(path)
            pendingDeletes.remove(path)
            if (path.startsWith("modules/")) {
                modulesSynced = true
            }
        }

        // The set union removes duplicates, so each path is handled once even if it is local,
        // remote and pending at the same time.
        val allPaths = SyncPathApplyOrder.sorted(
            localFiles.keys + remoteFiles.keys + pending,
            activeProfilePath = resolvedActiveProfilePath(),
        )

        for (path in allPaths) {
            checkPassActive()
            val strategy = SyncDataCatalog.strategyFor(path)
            if (strategy == SyncStrategy.NEVER) continue
            // Only deletions kept by a download-only pass remain here; skipping them stops this
            // pass from re-downloading a file the user removed.
            if (pendingDeletes.contains(path)) continue

            val local = localFiles[path]
            val remote = remoteFiles[path]
            val previous = metadata.files[path]

            if (local != null && remote == null) {
                // The local file is unchanged since the last sync: it has a record, passes the
                // size check, and its mtime matches the recorded local mtime. Its absence on the
                // cloud is then taken as a remote delete. Example: recorded local mtime 1000 and
                // current mtime 1000 deletes locally; current mtime 5000 uploads instead.
                val canApplyRemoteDelete =
                    !rehomeMissingFromRemote &&
                        previous != null &&
                        sizesMatchAlreadySynced(local, null, previous) &&
                        previous.localModifiedAtMillis != null &&
                        WholeFileLatestWins.timestampsMatch(
                            local.modifiedAtMillis,
                            previous.localModifiedAtMillis,
                        )
                // A download-only pass may still apply the remote deletion locally, but it must
                // not upload.
                if (downloadOnly && !canApplyRemoteDelete) {
                    logger?.log("Download-only sync skipping upload: $path")
                    continue
                }
                if (canApplyRemoteDelete) {
                    reportPathOp(path, SyncPathOperation.DELETE_LOCAL)
                    fileSystem.delete(path)
                    updated.remove(path)
                    metadataStore.deleteBaseContent(path)
                    metadataStore.clearTransferSession(path)
                    logger?.log("Sync delete local (remote gone): $path")
                    localDataChanged = true
                    // Deleted files are reported separately for modules and for user files, and a
                    // module deletion also sets modulesSynced.
                    if (path.startsWith("modules/")) {
                        modulesSynced = true
                        localDeletedModuleFiles.add(path)
                    } else {
                        localDeletedUserFiles.add(path)
                    }
                } else {
                    val localReason = when {
                        rehomeMissingFromRemote -> "local-only after cloud root change"
                        else -> "local-only (missing on cloud)"
                    }
                    // After the upload, the pushed mtime is recorded as both the local and remote
                    // mtime, so the next pass sees the two sides as equivalent.
                    upload(path, local.modifiedAtMillis, localReason)
                    val pushed = local.modifiedAtMillis
                    updated[path] = recordAfterSync(path, pushed, pushed, local.sizeBytes)
                    awaitBetweenFiles()
                }
                continue
            }

            if (local == null && remote != null) {
                // A record means the file was synced before, so its local absence counts as a
                // local delete rather than a new remote file.
                val canApplyDelete = previous != null
                // Queued rather than applied, so the save at the end carries it to the next
                // two-way pass; the queued-delete loop there removes the remote copy.
                if (downloadOnly && canApplyDelete && allowRemoteDeletes) {
                    logger?.log("Download-only sync keeping local delete for later two-way: $path")
                    pendingDeletes.add(path)
                    continue
                }
                if (canApplyDelete && allowRemoteDeletes) {
                    reportPathOp(path, SyncPathOperation.DELETE_REMOTE)
                    runCloudCall { cloudStorageProvider.deleteFile(path) }
                    updated.remove(path)
                    metadataStore.deleteBaseContent(path)
                    metadataStore.clearTransferSession(path)
                    logger?.log("Sync delete remote (local gone): $path")
                    if (path.startsWith("modules/")) {
                        modulesSynced = true
                    }
                } else {
                    // This covers never-synced remote files and, before the first two-way pass,
                    // synced files the user deleted locally, which are restored.
                    val reason = if (previous != null) {
                        "restore remote (local missing)"
                    } else {
                        "remote-only (missing locally)"
                    }
                    download(path, remote.modifiedAtMillis, remote.sizeBytes, reason)
                    val pulled = remote.modifiedAtMillis
                    updated[path] = recordAfterSync(path, pulled, pulled, remote.sizeBytes)
                    localDataChanged = true
                    awaitBetweenFiles()
                }
                continue
            }

            // Reached only by pending paths absent on both sides. Nothing is written, so the
            // record copied from the old metadata stays.
            if (local == null || remote == null) continue

            when (strategy) {
                SyncStrategy.WHOLE_FILE_LATEST_WINS -> {
                    when (WholeFileLatestWins.decide(local.modifiedAtMillis, remote.modifiedAtMillis)) {
                        Decision.PREFER_LOCAL -> {
                            // Local is newer, but the size check against the record passes. A
                            // non-module file with a record is uploaded only if isLocalDirty says
                            // so; module files and unrecorded paths just get their record
                            // refreshed with no transfer.
                            if (sizesMatchAlreadySynced(local, remote, previous)) {
                                if (!path.startsWith("modules/") && previous != null && isLocalDirty(local, previous)) {
                                    if (downloadOnly) {
                                        logger?.log("Download-only sync skipping upload: $path")
                                        continue
                                    }
                                    upload(path, local.modifiedAtMillis, "local newer (mtime)", remote.sizeBytes, remote.modifiedAtMillis)
                                    updated[path] = recordAfterSync(path, local.modifiedAtMillis, local.modifiedAtMillis, local.sizeBytes)
                                    awaitBetweenFiles()
                                } else {
                                    updated[path] = recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                                }
                            } else {
                                if (downloadOnly) {
                                    logger?.log("Download-only sync skipping upload: $path")
                                    continue
                                }
                                upload(path, local.modifiedAtMillis, "local newer (mtime)", remote.sizeBytes, remote.modifiedAtMillis)
                                updated[path] = recordAfterSync(path, local.modifiedAtMillis, local.modifiedAtMillis, local.sizeBytes)
                                awaitBetweenFiles()
                            }
                        }
                        Decision.PREFER_REMOTE -> {
                            val discardedWinner = previous?.discardedRemoteModifiedAtMillis
                            // The remote version is no newer than one already discarded, so it is
                            // not downloaded again and the discarded marker is carried into the
                            // new record. Example: discarded 2000 and remote 2000 skips; remote
                            // 2500 proceeds to download.
                            if (discardedWinner != null && remote.modifiedAtMillis <= discardedWinner) {
                                updated[path] = SyncFileRecordDto(
                                    localModifiedAtMillis = local.modifiedAtMillis,
                                    remoteModifiedAtMillis = remote.modifiedAtMillis,
                                    sizeBytes = local.sizeBytes,
                                    discardedRemoteModifiedAtMillis = discardedWinner,
                                )
                                continue
                            }
                            // A download of this remote version already waits for the user. The
                            // record keeps the local mtime and size, and no second download
                            // starts.
                            if (isAwaitingUserConfirmation(path, remote.modifiedAtMillis)) {
                                updated[path] = recordAfterSync(
                                    path,
                                    local.modifiedAtMillis,
                                    remote.modifiedAtMillis,
                                    local.sizeBytes,
                                )
                                localDataChanged = true
                                continue
                            }
                            val applyOutcome = download(
                                path,
                                remote.modifiedAtMillis,
                                remote.sizeBytes,
                                "remote newer (mtime)",
                                local.sizeBytes,
                                local.modifiedAtMillis,
                            )
                            val merged = when (applyOutcome) {
                                InboundApplyOutcome.PROMOTED_LIVE ->
                                    recordAfterSync(path, remote.modifiedAtMillis, remote.modifiedAtMillis, remote.sizeBytes)
                                InboundApplyOutcome.AWAITING_USER_CONFIRMATION ->
                                    recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                                InboundApplyOutcome.STAGED_HELD ->
                                    recordAfterSync(path, remote.modifiedAtMillis, remote.modifiedAtMillis, remote.sizeBytes)
                            }
                            updated[path] = merged
                            localDataChanged = true
                            awaitBetweenFiles()
                        }
                        Decision.TIMESTAMPS_EQUIVALENT -> {
                            // With matching timestamps, a failed size check is settled by pushing
                            // the local copy, so equal mtimes favour local.
                            if (sizesMatchAlreadySynced(local, remote, previous)) {
                                updated[path] = recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                            } else if (downloadOnly) {
                                logger?.log("Download-only sync skipping upload: $path")
                                continue
                            } else {
                                upload(path, local.modifiedAtMillis, "equivalent mtime, size differs", remote.sizeBytes, remote.modifiedAtMillis)
                                updated[path] = recordAfterSync(path, local.modifiedAtMillis, local.modifiedAtMillis, local.sizeBytes)
                                awaitBetweenFiles()
                            }
                        }
                    }
                }
                SyncStrategy.PARAGRAPH_MERGE -> {
                    val decision = WholeFileLatestWins.decide(local.modifiedAtMillis, remote.modifiedAtMillis)
                    val sizesMatch = sizesMatchAlreadySynced(local, remote, previous)

                    // Local helper that records the local size and the current remote mtime, with
                    // a chosen local mtime.
                    suspend fun recordWithSameSize(modifiedAt: Long) = recordAfterSync(
                        path,
                        modifiedAt,
                        remote.modifiedAtMillis,
                        local.sizeBytes,
                    )

                    val remoteUnchangedVsPrevious =
                        paragraphMergeUnchangedVsPrevious(local, remote, previous)

                    // No transfer or merge is needed when the remote is unchanged against the
                    // record, or when mtimes are equivalent and the size check passes.
                    if (remoteUnchangedVsPrevious ||
                        (decision == Decision.TIMESTAMPS_EQUIVALENT && sizesMatch)
                    ) {
                        updated[path] = recordWithSameSize(local.modifiedAtMillis)
                        continue
                    }

                    if (downloadOnly) {
                        // A download-only pass takes the remote copy only when local has no edits
                        // since the last sync, whatever the mtime decision. A dirty local file is
                        // left for a two-way pass to merge.
                        if (previous != null && !isLocalDirty(local, previous)) {
                            val applyOutcome = download(
                                path,
                                remote.modifiedAtMillis,
                                remote.sizeBytes,
                                "remote changed (download only)",
                                local.sizeBytes,
                                local.modifiedAtMillis,
                            )
                            // While the user must still confirm, the record keeps the local mtime
                            // and size, so this path is not treated as synced to the remote
                            // version.
                            val persistRemoteTimestamp =
                                applyOutcome != InboundApplyOutcome.AWAITING_USER_CONFIRMATION
                            updated[path] = recordAfterSync(
                                path,
                                if (persistRemoteTimestamp) {
                                    remote.modifiedAtMillis
                                } else {
                                    local.modifiedAtMillis
                                },
                                remote.modifiedAtMillis,
                                if (persistRemoteTimestamp) remote.sizeBytes else local.sizeBytes,
                            )
                            localDataChanged = true
                            awaitBetweenFiles()
                        } else {
                            logger?.log("Download-only sync keeping local edits unmerged: $path")
                        }
                        continue
                    }
                    // Combined sizes above 4 MiB are not paragraph-merged; the newer side wins whole.
                    if (local.sizeBytes + remote.sizeBytes > 4194304L) {
                        // Only PREFER_REMOTE downloads here; TIMESTAMPS_EQUIVALENT takes the
                        // upload branch like PREFER_LOCAL. Example: 3 MiB local plus 2 MiB remote
                        // is 5,242,880 bytes, above 4,194,304, so the whole file is sent.
                        if (decision == Decision.PREFER_REMOTE) {
                            val applyOutcome = download(
                                path,
                                remote.modifiedAtMillis,
                                remote.sizeBytes,
                                "remote newer (too large to paragraph-merge)",
                                local.sizeBytes,
                                local.modifiedAtMillis,
                            )
                            val persisted = applyOutcome != InboundApplyOutcome.AWAITING_USER_CONFIRMATION
                            updated[path] = recordAfterSync(
                                path,
                                if (persisted) remote.modifiedAtMillis else local.modifiedAtMillis,
                                remote.modifiedAtMillis,
                                if (persisted) remote.sizeBytes else local.sizeBytes,
                            )
                            localDataChanged = true
                            awaitBetweenFiles()
                        } else {
                            upload(
                                path,
                                local.modifiedAtMillis,
                                "local newer (too large to paragraph-merge)",
                                remote.sizeBytes,
                                remote.modifiedAtMillis,
                            )
                            updated[path] = recordAfterSync(
                                path,
                                local.modifiedAtMillis,
                                local.modifiedAtMillis,
                                local.sizeBytes,
                            )
                            awaitBetweenFiles()
                        }
                        continue
                    }
                    // The pre-merge local bytes are kept so they can be compared with the merged
                    // result to decide whether local data changed.
                    val localBytes = fileSystem.read(path)
                    val mergeReason = when (decision) {
                        Decision.PREFER_LOCAL -> "paragraph merge (local newer)"
                        Decision.PREFER_REMOTE -> "paragraph merge (remote newer)"
                        Decision.TIMESTAMPS_EQUIVALENT ->
                            "paragraph merge (size or content diverge)"
                    }
                    val stagedForPromote = mergeParagraphFile(
                        path,
                        local.modifiedAtMillis,
                        remote.modifiedAtMillis,
                        local.sizeBytes,
                        remote.sizeBytes,
                        mergeReason,
                    )
                    // When mergeParagraphFile reports nothing staged for promotion, only the
                    // record is refreshed with the local size, and localDataChanged is left
                    // unchanged.
                    if (!stagedForPromote) {
                        updated[path] = recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                        awaitBetweenFiles()
                        continue
                    }
                    // The staged merge result lives in cacheFileSystem under the path that
                    // metadataStore.stagingPath returns, not in the main file system.
                    val stagedPath = metadataStore.stagingPath(path)
                    val stagedContent = if (cacheFileSystem.exists(stagedPath)) {
                        cacheFileSystem.read(stagedPath)
                    } else {
                        // No staged copy: use the live file as the merge result.
                        fileSystem.read(path)
                    }
                    if (!stagedContent.contentEquals(localBytes)) {
                        localDataChanged = true
                    }
                    // Both sides are recorded at the later mtime, with the merged content's size.
                    // Example: local 1000 and remote 3000 record 3000 for both.
                    val effectiveMs = maxOf(local.modifiedAtMillis, remote.modifiedAtMillis)
                    updated[path] = recordAfterSync(path, effectiveMs, effectiveMs, stagedContent.size.toLong())
                    awaitBetweenFiles()
                }
                // Unreachable, because NEVER paths are skipped at the top of the loop; the branch
                // only makes the when exhaustive.
                SyncStrategy.NEVER -> Unit
            }
        }

        // Pending paths are cleared because every one was walked this pass; only deletions still
        // queued are saved.
        metadataStore.savePendingOps(emptySet(), pendingDeletes)

        // The flag turns true after any two-way pass and is never turned back off by a
        // download-only pass. The fixed root name saved here is what the next pass's metadata
        // carries into shouldRehomeAfterCloudRootChange.
        metadataStore.saveMetadata(
            SyncMetadataDto(
                usePendingOpOverride = pendingDeletes.isNotEmpty(),
                cloudRootName = "FenvoVan MP",
                hasCompletedTwoWaySync = !downloadOnly || metadata.hasCompletedTwoWaySync(),
                files = updated,
            ),
        )
        return ReconcileResult(
            modulesSynced = modulesSynced,
            localDataChanged = localDataChanged,
            localDeletedUserFiles = localDeletedUserFiles,
            localDeletedModuleFiles = localDeletedModuleFiles,
        )
    }
}
