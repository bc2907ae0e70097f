/*
 * Coordinates scroll sync between Bible reading windows through one shared hub, which is
 * remembered in composition and exposed through a composition local. The driver publishes its live
 * place and Control Panel hidden fraction into state flows, and both publishers skip
 * near-duplicate updates so collectors see real changes only. Resync signals travel two ways: they
 * are emitted on a shared flow and also called directly on registered follower handlers, in
 * registration order.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import ua.fenvovan.mp.domain.bible.BibleReference
import kotlin.math.abs

private const val CONTROL_PANEL_FRACTION_TOLERANCE = 0.001f

/**
 * Scroll sync hub shared by Bible reading windows; null when none is provided.
 */
internal val LocalBibleWindowScrollSyncHub =
    compositionLocalOf<BibleWindowScrollSyncHub?> { null }

/**
 * remember keeps the same hub across recompositions; a new hub is created only after this call
 * leaves composition and re-enters.
 */
@Composable
internal fun rememberBibleWindowScrollSyncHub(): BibleWindowScrollSyncHub =
    remember { BibleWindowScrollSyncHub() }

@Stable
class BibleWindowScrollSyncHub {
    /**
     * With replay at its default of zero, signals emitted while no collector is active are not
     * kept. The buffer of 64 lets tryEmit succeed without suspending while there is room.
     */
    private val resyncSignal = MutableSharedFlow<BibleWindowScrollSyncSignal>(extraBufferCapacity = 64)
    val resyncSignals: SharedFlow<BibleWindowScrollSyncSignal> = resyncSignal.asSharedFlow()

    /** Native reference + module of the live driver. Null when cleared. */
    private val liveDriverPlaceState = MutableStateFlow<BibleWindowLiveDriverPlace?>(null)
    val liveDriverPlace: StateFlow<BibleWindowLiveDriverPlace?> = liveDriverPlaceState.asStateFlow()

    /**
     * Live Control Panel hidden-fraction of the driver, 0..1. Null until published.
     */
    private val controlPanelHiddenFraction = MutableStateFlow<Float?>(null)
    val liveControlPanelHiddenFraction: StateFlow<Float?> = controlPanelHiddenFraction.asStateFlow()

    private val followerResyncHandlers = mutableListOf<(BibleWindowScrollSyncSignal) -> Unit>()

    fun publishResyncSignal(signal: BibleWindowScrollSyncSignal) {
        resyncSignal.tryEmit(signal)
        // Iterating a copy lets a handler unregister itself or others during dispatch without a
        // ConcurrentModificationException.
        followerResyncHandlers.toList().forEach { handler -> handler(signal) }
    }

    fun registerFollowerResyncHandler(
        handler: (BibleWindowScrollSyncSignal) -> Unit,
    ): () -> Unit {
        followerResyncHandlers += handler
        // The returned lambda removes one occurrence of this handler instance, so a lambda
        // registered twice needs two calls to unregister.
        return { followerResyncHandlers -= handler }
    }

    fun clearLiveDriverReference() {
        liveDriverPlaceState.value = null
    }

    fun publishLiveDriverPlace(
        driverModuleAbbreviation: String,
        nativeReference: BibleReference,
    ) {
        // Trimming makes module names that differ only by surrounding whitespace compare as equal.
        val module = driverModuleAbbreviation.trim()
        // Keep book, chapter and verse; reset the fractional component to 0.
        val native = nativeReference.withDefaultVerse().let {
            it.copy(it.bookNumber, it.chapterNumber, it.verseNumber, 0.0)
        }
        val current = liveDriverPlaceState.value
        // When the same module is already at the same book, chapter and verse, nothing is written,
        // so collectors are not woken by scrolling within one verse.
        if (
            current?.driverModuleAbbreviation == module &&
            current.nativeReference.bookNumber == native.bookNumber &&
            current.nativeReference.chapterNumber == native.chapterNumber &&
            current.nativeReference.verseNumber == native.verseNumber
        ) {
            return
        }
        liveDriverPlaceState.value = BibleWindowLiveDriverPlace(
            driverModuleAbbreviation = module,
            nativeReference = native,
        )
    }

    /**
     * Publishes the driving window's Control Panel hidden-fraction, clamped to 0..1. Values that
     * differ from the last published one by less than [CONTROL_PANEL_FRACTION_TOLERANCE] are skipped.
     */
    fun publishControlPanelHiddenFraction(fraction: Float) {
        val clamped = fraction.coerceIn(0f, 1f)
        val current = controlPanelHiddenFraction.value
        // The first value is always published. After that, going from 0.5 to 0.5008 (a difference
        // below 0.001) is skipped, while 0.502 is published.
        if (current != null && abs(current - clamped) < CONTROL_PANEL_FRACTION_TOLERANCE) return
        controlPanelHiddenFraction.value = clamped
    }

}
