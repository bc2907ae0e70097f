package ua.fenvovan.mp.feature.bible.window.loading

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

private const val MEMORY_PRESSURE_POLL_MILLIS = 200L

private suspend fun BibleWindowContentLoader.loadNativeReference(
    loadEvent: BibleWindowUiEvent.Load,
): BibleReferenceNative {
    val prepareStartedAt = Clock.System.now().toEpochMilliseconds()
    var versificationMs = 0L
    var retainMs = 0L
    coroutineScope {
        // Versification preparation runs alongside retaining the module; its failure is only logged.
        val ensureVersification = async {
            val versificationStartedAtMs = Clock.System.now().toEpochMilliseconds()
            runCatching {
                ensureVersificationPrepared(loadEvent.moduleAbbreviation)
            }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }

                logger.log(
                    "Failed to ensure Bible versification for ${loadEvent.moduleAbbreviation}: ${error.message.orEmpty()}",
                )
            }
            // Set even when preparation failed, so the logged time includes the failed attempt.
            versificationMs = Clock.System.now().toEpochMilliseconds() - versificationStartedAtMs
        }
        val retainStartedAtMs = Clock.System.now().toEpochMilliseconds()
        // A failure here is not caught: it cancels the versification child and propagates out of
        // the scope.
        moduleSession.retainBibleModuleForWindow(loadEvent.moduleAbbreviation)
        retainMs = Clock.System.now().toEpochMilliseconds() - retainStartedAtMs
        ensureVersification.await()
    }
    // The two steps overlap, so wall time tracks the slower one: versification 120 ms and retain
    // 80 ms give about 120 ms, not 200.
    val prepareWallMs = Clock.System.now().toEpochMilliseconds() - prepareStartedAt

    val toNativeStartedAt = Clock.System.now().toEpochMilliseconds()
    // Runs only after both steps above have finished.
    val nativeReference = toNativeLoadReference(loadEvent.moduleAbbreviation, loadEvent.reference)
    val toNativeMs = Clock.System.now().toEpochMilliseconds() - toNativeStartedAt
    logger.log(
        "Bible load prepare: module=${loadEvent.moduleAbbreviation} versification=${versificationMs}ms " +
            "retain=${retainMs}ms wall=${prepareWallMs}ms toNative=${toNativeMs}ms",
    )
    return nativeReference
}

private suspend fun BibleWindowContentLoader.loadStrongNumberDisplay(
    loadEvent: BibleWindowUiEvent.Load,
    appliedShownFeatures: BibleShownFeatures,
): BibleStrongNumberDisplayContext {
    return strongNumberDisplayForLoad(
        loadEvent.moduleAbbreviation,
        appliedShownFeatures,
    )
}
