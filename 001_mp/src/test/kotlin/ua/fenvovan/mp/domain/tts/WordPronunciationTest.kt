/*
 * Saves pronunciation entries through FilePronunciationLexiconRepository into a temporary folder.
 * A session built on a second repository over the same folder then speaks with those entries,
 * which covers both plain entries and entries pinned to a verse. A second test imports a JSON
 * document that holds entries for several languages and reads back what was written for each
 * language.
 */
package ua.fenvovan.mp.domain.tts

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.data.tts.lexicon.FilePronunciationLexiconRepository
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconEntry
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.domain.tts.lexicon.TtsTextPreparer

/** Job 57: correct the pronunciation of words for text-to-speech (action tts_enhancement). */
class WordPronunciationTest {
    /**
     * Each test instance gets a new temporary folder, so the lexicons saved by one test never
     * reach another.
     */
    private val root = Files.createTempDirectory("lexicons")
    private fun repository() = FilePronunciationLexiconRepository(DesktopAppFileSystem(root))

    @Test
    fun savedCorrectionsAreSpokenEverywhereOrOnlyInTheirVerse() = runBlocking<Unit> {
        // As the editor saves: the set's lexicon for the language, with the entry upserted.
        val editor = repository()
        // Starts from an empty English lexicon when none is stored yet for the "Google-TTS" set.
        val lexicon = (editor.load("Google-TTS", "en") ?: PronunciationLexicon("en", emptyList()))
            .upsert(PronunciationLexiconEntry("Elohim", respelling = "El-oh-heem"))
            .upsert(PronunciationLexiconEntry("Word", respelling = "Logos", pin = PronunciationVersePin(500, 1, 1, occurrence = 2)))
        editor.save("Google-TTS", lexicon)
        assertTrue(Files.exists(root.resolve("user/tts/lexicons/Google-TTS/en.pronunciation.json")))

        val lexicons = repository()
        val engine = RecordingSynthesizer()
        val session = TtsSession(synthesizer = engine, dispatcherProvider = DirectDispatchers, textPreparer = TtsTextPreparer(lexicons), lexiconRepository = lexicons)
        // This must run before start. The lexicon saved under "en" is the one used for the tag
        // "en-US".
        session.prepareLexicon("en-US")
        val john = PronunciationVersePin(500, 1, 1)
        session.start(
            TtsStartRequest(
                units = listOf(SpeakUnit("Elohim spoke the Word", versePin = john), SpeakUnit("and the Word was God", versePin = john), SpeakUnit("the Word")),
                title = "John 1",
                voice = TtsVoiceSelection(languageTag = "en-US"),
            ),
        )

        // "Elohim" is replaced wherever it appears. "Word" is pinned to its second occurrence in
        // 500 1:1: the first unit holds occurrence 1 and keeps it, and the second unit holds
        // occurrence 2 and becomes "Logos". The third unit has no pin and stays unchanged.
        assertEquals(listOf("El-oh-heem spoke the Word", "and the Logos was God", "the Word"), engine.spoken)
    }

    @Test
    fun classicCorrectionsAreImportedPerLanguage() = runBlocking<Unit> {
        // The "en" list has a second entry whose word is a single space.
        val classic = """{"enhancementsByLanguage":{"en":[[{"word":"Elohim"},"El-oh-heem"],[{"word":" "},"x"]],"ru":[[{"word":"Бог"},"Бох"]]}}"""

        // importClassicJson returns the languages it wrote, in the order "en", "ru".
        assertEquals(listOf("en", "ru"), repository().importClassicJson(classic, "Mine"))
        val en = repository().load("Mine", "en")!!
        // Only the Elohim respelling is kept for "en", so the blank-word entry is dropped.
        assertEquals(listOf("El-oh-heem"), en.entries.map { it.respelling })
        // The single "ru" entry is stored with a non-blank IPA value.
        assertTrue(repository().load("Mine", "ru")!!.entries.single().ipa!!.isNotBlank())
    }
}
