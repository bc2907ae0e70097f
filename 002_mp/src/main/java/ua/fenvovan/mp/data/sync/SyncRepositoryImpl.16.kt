/*
 * Handles a download that has already been written to staging. It first records a pending-apply
 * entry for the path, then takes one of three routes: hold the content for user confirmation,
 * leave it staged when the apply gate refuses, or promote it to live content. The pending-apply
 * list in metadataStore is the shared state. An entry there is replaced per path and removed only
 * after a successful promotion. Promotion runs only between a successful tryBeginApplying and
 * endApplying on the gate.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncRepository

/**
 * appInForeground defaults to true, so unless a caller passes its own flag, every path that
 * requires confirmation is held rather than applied silently.
 */
class SyncRepositoryImpl(
    private val cloudStorageProvider: CloudStorageProvider,
    private val metadataStore: SyncMetadataStore,
    private val applyGate: SyncApplyGate,
    private val logger: Logger? = null,
    private val preparePathForApply: suspend (String) -> Unit = {},
    private val onActiveProfileCloudUpdateReady: suspend (ActiveProfileCloudUpdate) -> Unit = {},
    private val appInForeground: AtomicBoolean = atomic(true)
) : SyncRepository {

    private enum class InboundApplyOutcome {
        PROMOTED_LIVE,
        AWAITING_USER_CONFIRMATION,
        STAGED_HELD
    }

    /**
     * Download always stages first. Promotes to live content only when [path] is not held.
     * An active profile update received while the app is in the foreground waits for user confirmation.
     * Returns how the staged content was handled.
     */
    private suspend fun stageOrApplyInboundFromStaging(
        path: String,
        sizeBytes: Long,
        remoteModifiedAtMillis: Long,
        uploadMergedToCloud: Boolean,
        mergedBytesForParagraphBase: ByteArray?
    ): InboundApplyOutcome {
        // The result is stored on the entry, so the pending record shows whether this download was
        // held for confirmation.
        val requiresConfirmationTransient =
            requiresActiveProfileUserConfirmation(path) && appInForeground.value
        val entry = SyncPendingApplyEntryDto(
            path = path,
            sizeBytes = sizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
            requiresConfirmationTransient = requiresConfirmationTransient
        )
        // Dropping any older entry for the same path keeps at most one pending apply per path,
        // with the newest download replacing earlier ones.
        val pending = metadataStore.loadPendingApplies().toMutableList()
        pending.removeAll { it.path == path }
        pending.add(entry)
        metadataStore.savePendingApplies(pending)
        // The transfer session is cleared before any branch, so even held or gated content is
        // treated as fully downloaded.
        metadataStore.clearTransferSession(path)

        if (requiresConfirmationTransient) {
            ensureActiveProfileConfirmHold(path)
            logger?.log(
                "Sync staged (awaiting user confirmation): $path @$remoteModifiedAtMillis ($sizeBytes bytes)"
            )
            // A failing listener must not undo the staged state.
            runCatching {
                onActiveProfileCloudUpdateReady(ActiveProfileCloudUpdate(path, remoteModifiedAtMillis))
            }
            return InboundApplyOutcome.AWAITING_USER_CONFIRMATION
        }

        if (requiresActiveProfileUserConfirmation(path) && !appInForeground.value) {
            logger?.log(
                "Sync applying active profile silently (background): $path @$remoteModifiedAtMillis ($sizeBytes bytes)"
            )
        }
        preparePathForApply(path)

        // On refusal the entry stays pending and the content stays in staging, so it can be
        // promoted later.
        if (!applyGate.tryBeginApplying(path)) {
            logger?.log("Sync staged (apply hold): $path @$remoteModifiedAtMillis ($sizeBytes bytes)")
            requestModuleReadQuiesceIfBlockedOnlyByReaders(path)
            // The merged content is uploaded straight from the staging file even though it is not
            // live yet. Its base is saved so later merges start from what the cloud now holds.
            if (uploadMergedToCloud) {
                val uploadSource = metadataStore.stagingPath(path)
                runCloudCall {
                    cloudStorageProvider.writeFileStreaming(
                        path = path,
                        sizeBytes = sizeBytes,
                        lastModifiedMillis = remoteModifiedAtMillis,
                        writer = { output, _ ->
                            metadataStore.copyFileTo(uploadSource, output)
                        }
                    )
                }
                if (mergedBytesForParagraphBase != null) {
                    metadataStore.saveBaseContent(path, mergedBytesForParagraphBase)
                }
            }
            return InboundApplyOutcome.STAGED_HELD
        }

        try {
            promoteStagingToLive(
                path = path,
                sizeBytes = sizeBytes,
                remoteModifiedAtMillis = remoteModifiedAtMillis,
                uploadMergedToCloud = uploadMergedToCloud,
                mergedBytesForParagraphBase = mergedBytesForParagraphBase
            )
            // The entry is removed only after promotion returns. If promotion throws, the entry
            // remains pending and the finally block still releases the gate.
            val remaining = metadataStore.loadPendingApplies().filterNot { it.path == path }
            metadataStore.savePendingApplies(remaining)
            notifyPathsApplied(setOf(path))
        } finally {
            applyGate.endApplying(path)
        }
        return InboundApplyOutcome.PROMOTED_LIVE
    }

    companion object
}
