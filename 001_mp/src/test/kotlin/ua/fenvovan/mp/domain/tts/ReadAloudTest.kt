/*
 * Runs TtsSession and AncillaryTtsController against three engines: the desktop graph with no
 * speech engine, the desktop graph with the engine chosen by the fenvovan.speech system property,
 * and RecordingSynthesizer under DirectDispatchers. The tests that use the graph wait on the
 * session's state flow or on its onQueueFinished callback, always within a timeout. The tests that
 * use the recording engine run the whole queue before start returns, then check which texts were
 * spoken and at which pitches.
 */
package ua.fenvovan.mp.domain.tts

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.Executors
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph

/** Jobs 55-56: read the Bible, commentaries, dictionary articles and notes aloud (TtsSession). */
class ReadAloudTest {
    @Test
    fun desktopWithoutSpeechEngineEndsInStandbyInsteadOfHanging() = runBlocking<Unit> {
        // With no speech engine, the session reports itself unavailable, and the note editor's
        // state shows the same.
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val session = graph.ttsSession
        assertFalse(session.available)
        assertFalse(graph.noteEditorViewModelFor("notes-1").state.value.ttsAvailable)
        var finished = false
        session.onQueueFinished = { finished = true }

        // Starting must not hang. The session settles in PAUSED, keeps the title, and never calls
        // the queue-finished callback.
        session.start(TtsStartRequest(List(4) { SpeakUnit("Verse ${it + 1}") }, title = "John 1"))

        val state = withTimeout(10_000) { session.state.first { it.playback == TtsPlaybackStatus.PAUSED } }
        assertEquals("John 1", state.title)
        assertFalse(finished)
    }

    @Test
    fun speechStandInSpeaksTheUnitsInOrderToTheEnd() = runBlocking<Unit> {
        // The property only needs to be set while the graph is built. It is cleared in finally, so
        // it cannot leak into later tests even when creation fails.
        System.setProperty("fenvovan.speech", "stand-in")
        val graph = try {
            createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        } finally {
            System.clearProperty("fenvovan.speech")
        }
        val session = graph.ttsSession
        assertTrue(session.available)
        val finished = CompletableDeferred<Unit>()
        session.onQueueFinished = { finished.complete(Unit) }
        val spokenIds = mutableListOf<String>()
        // UNDISPATCHED makes the collector subscribe before start is called, so the state of the
        // first unit is not missed. Equal ids in a row are dropped, so each unit is recorded once.
        val watching = launch(start = CoroutineStart.UNDISPATCHED) {
            session.state.collect { if (it.currentUnitId.isNotEmpty() && spokenIds.lastOrNull() != it.currentUnitId) spokenIds += it.currentUnitId }
        }

        session.start(TtsStartRequest(List(3) { SpeakUnit("Verse ${it + 1}", id = "v${it + 1}") }, title = "John 1"))

        // The callback completes the deferred. The collector has to be cancelled here, because
        // collecting a state flow never ends on its own.
        withTimeout(10_000) { finished.await() }
        watching.cancel()
        assertEquals(listOf("v1", "v2", "v3"), spokenIds)
    }

    @Test
    fun articleIsReadAtTheFirstPress() = runBlocking<Unit> {
        val engine = RecordingSynthesizer()
        val session = TtsSession(synthesizer = engine, dispatcherProvider = DirectDispatchers)
        // One thread runs the controller's jobs in the order they are launched, as the UI thread does.
        val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        val controller = AncillaryTtsController(session, scope)

        // The controller strips the HTML, so the engine gets only the sentence. toggle returns
        // before anything is spoken, so the test polls every 20 ms for up to 5 s.
        controller.toggle("<p>The Word takes on a human life.</p>", title = "SMPLC", resolveVoice = { TtsVoiceSelection("en") })

        withTimeout(5_000) { while (engine.spoken.isEmpty()) delay(20) }
        assertEquals(listOf("The Word takes on a human life."), engine.spoken)
    }

    @Test
    fun unitsAreSpokenInOrderWithTheirOwnPitch() {
        val engine = RecordingSynthesizer()
        val session = TtsSession(synthesizer = engine, dispatcherProvider = DirectDispatchers)
        var finished = false
        session.onQueueFinished = { finished = true }

        // Leading and trailing spaces are trimmed and the blank unit is skipped. Units without
        // their own pitch take the request's 0.9, while the heading keeps its 1.3.
        session.start(
            TtsStartRequest(
                units = listOf(SpeakUnit(" In the beginning "), SpeakUnit("  "), SpeakUnit("Heading", pitch = 1.3f), SpeakUnit("was the Word")),
                title = "John 1",
                pitch = 0.9f,
            ),
        )

        assertEquals(listOf("In the beginning", "Heading", "was the Word"), engine.spoken)
        assertEquals(listOf(0.9f, 1.3f, 0.9f), engine.pitches)
        // With DirectDispatchers the queue has already run to its end, so the session is back in
        // PAUSED and the callback has fired.
        assertEquals(TtsPlaybackStatus.PAUSED, session.state.value.playback)
        assertEquals(true, finished)
    }

    /**
     * Gives the graph a restarter whose canRestart is false and whose restart does nothing.
     */
    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
