/*
 * Converts pronunciation lexicons between JSON text and domain objects through file DTOs. Decoding
 * parses with the configured Json and maps each entry to the domain type, while encoding
 * normalizes each entry before writing it out.
 */
package ua.fenvovan.mp.data.tts.lexicon

import kotlinx.serialization.json.Json
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconEntry
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

/**
 * Serialization codec for [PronunciationLexiconFileDto]. Decode is lenient
 * (unknown keys are ignored); encode normalizes each entry first.
 */
class PronunciationLexiconJsonCodec(
    private val json: Json = Json {
        /**
         * Extra JSON keys are skipped rather than failing the decode.
         */
        ignoreUnknownKeys = true
        /**
         * Properties equal to their declared defaults are left out, so a pin with a null
         * occurrence is written without that key.
         */
        encodeDefaults = false
        prettyPrint = true
    },
) {
    fun decode(text: String): PronunciationLexicon {
        val file = json.decodeFromString(PronunciationLexiconFileDto.serializer(), text)
        return PronunciationLexicon(
            language = file.language,
            entries = file.entries.map { it.toDomain() },
        )
    }

    fun encode(lexicon: PronunciationLexicon): String {
        // The first file field is always written as 1, whatever the decoded file held.
        val dto = PronunciationLexiconFileDto(
            1,
            language = lexicon.language,
            entries = lexicon.entries.map { it.toDto() },
        )
        return json.encodeToString(PronunciationLexiconFileDto.serializer(), dto)
    }

    // Only the pin is normalized on decode; word, respelling and ipa pass through unchanged.
    private fun PronunciationLexiconEntryDto.toDomain(): PronunciationLexiconEntry =
        PronunciationLexiconEntry(
            word = word,
            respelling = respelling,
            ipa = ipa,
            pin = pin?.let { PronunciationVersePin(it.book, it.chapter, it.verse, it.occurrence).normalized() },
        )

    private fun PronunciationLexiconEntry.toDto(): PronunciationLexiconEntryDto {
        // The whole entry is normalized here, unlike decode, which normalizes only its pin.
        val e = normalized()
        return PronunciationLexiconEntryDto(
            word = e.word,
            respelling = e.respelling,
            ipa = e.ipa,
            pin = e.pin?.let { PronunciationVersePinDto(it.book, it.chapter, it.verse, it.occurrence) },
        )
    }
}
