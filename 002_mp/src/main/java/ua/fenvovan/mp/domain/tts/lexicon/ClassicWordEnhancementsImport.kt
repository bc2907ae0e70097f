/*
 * Turns a JSON object whose enhancementsByLanguage maps language codes to arrays of [key,
 * respelling] pairs into one lexicon per language, skipping malformed pairs and any language left
 * with no entries. Each pair yields a word, its respelling, an optional verse pin passed through
 * the caller's remap function, and, for Russian only, an IPA string. entryFromClassicPair builds a
 * single entry by the same IPA rule, and classicPinSourceVersificationId reports which languages'
 * pins use RST+.
 */
package ua.fenvovan.mp.domain.tts.lexicon

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses Classic word enhancements JSON into pronunciation lexicons, one per language.
 * Russian: `ipa` is generated from the respelling via [RussianRespellingToIpa].
 * Pin remapping to the pivot versification is optional.
 */
object ClassicWordEnhancementsImport {
    /**
     * Unknown keys are ignored, so extra fields in the source JSON do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun importAllLanguages(
        classicJson: String,
        remapPinToPivot: (language: String, pin: PronunciationVersePin) -> PronunciationVersePin = { _, pin -> pin },
    ): Map<String, PronunciationLexicon> {
        val root = json.parseToJsonElement(classicJson).jsonObject
        // A missing enhancementsByLanguage key gives an empty map rather than an error, but
        // invalid JSON or a non-object root still throws.
        val enhancements = root["enhancementsByLanguage"]?.jsonObject ?: return emptyMap()
        // LinkedHashMap keeps the languages in the order they appear in the JSON.
        val out = LinkedHashMap<String, PronunciationLexicon>()
        for ((lang, langObj) in enhancements) {
            val entries = parseLanguageEntries(lang, langObj, remapPinToPivot)
            if (entries.isNotEmpty()) {
                out[lang] = PronunciationLexicon(language = lang, entries = entries)
            }
        }
        return out
    }

    private fun parseLanguageEntries(
        language: String,
        element: JsonElement,
        remapPinToPivot: (String, PronunciationVersePin) -> PronunciationVersePin,
    ): List<PronunciationLexiconEntry> {
        // A language value that is not an array contributes no entries.
        val pairs = element as? JsonArray ?: return emptyList()
        return pairs.mapNotNull { pairElement ->
            val pair = pairElement as? JsonArray ?: return@mapNotNull null
            if (pair.size < 2) return@mapNotNull null
            // The first element must be a JSON object; anything else throws and aborts the whole
            // import.
            val key = pair[0].jsonObject
            val word = key["word"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (word.isEmpty()) return@mapNotNull null
            val respelling = pair[1].jsonPrimitive.contentOrNull?.trim().orEmpty()
            if (respelling.isEmpty()) return@mapNotNull null

            val rawPin = key["biblePos"]?.jsonObject?.let { pos ->
                val book = pos["bookNumber"]?.jsonPrimitive?.intOrNull ?: 0
                val chapter = pos["chapterNumber"]?.jsonPrimitive?.intOrNull ?: 0
                val verse = pos["verseNumber"]?.jsonPrimitive?.intOrNull ?: 0
                // Missing or non-integer fields become 0, so a pin survives only when book,
                // chapter and verse are all positive; for example, verse 0 drops the pin but keeps
                // the entry.
                PronunciationVersePin(book, chapter, verse).takeIf { it.book > 0 && it.chapter > 0 && it.verse > 0 }
            }
            val pin = rawPin?.let { remapPinToPivot(language, it) }
            // Only the part before the first hyphen is compared, so "ru" and "RU-ru" both get IPA.
            val ipa = if (language.lowercase().substringBefore('-') == "ru") {
                RussianRespellingToIpa.convert(respelling)
            } else {
                null
            }
            PronunciationLexiconEntry(word = word, respelling = respelling, ipa = ipa, pin = pin)
        }
    }

    fun entryFromClassicPair(
        language: String,
        word: String,
        respelling: String,
        pin: PronunciationVersePin? = null,
    ): PronunciationLexiconEntry {
        val ipa = if (language.lowercase().substringBefore('-') == "ru") {
            RussianRespellingToIpa.convert(respelling)
        } else {
            null
        }
        return PronunciationLexiconEntry(word = word, respelling = respelling, ipa = ipa, pin = pin)
    }

    /** Languages whose Classic pins are taken to use the RST+ versification. */
    val RST_PLUS_LANGUAGE_CODES = setOf("ru", "uk", "be")

    fun classicPinSourceVersificationId(language: String): String? {
        // For example, " UK_ua " becomes "uk" and maps to RST+, while "en" yields null.
        val code = language.trim().lowercase().substringBefore('-').substringBefore('_')
        return if (code in RST_PLUS_LANGUAGE_CODES) "RST+" else null
    }
}
