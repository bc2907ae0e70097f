/*
 * Prepares text for speech by looking up each run of letters in a pronunciation lexicon, then
 * replacing the word with a respelling or keeping it and marking it with an IPA phoneme span.
 * prepare resolves the lexicon, and applyLexicon scans the text. Per-word occurrence counts come
 * in through startingOccurrenceByWord and go back out as wordOccurrenceByWord, so a caller can
 * carry the counts across text split into several calls.
 */
package ua.fenvovan.mp.domain.tts.lexicon

import ua.fenvovan.mp.domain.profile.tts.PronunciationForm

class TtsTextPreparer(private val lexiconProvider: PronunciationLexiconProvider) {

    fun prepare(
        text: String,
        languageTag: String,
        setId: String?,
        versePin: PronunciationVersePin?,
        form: PronunciationForm,
        supportsPhonemes: Boolean,
        startingOccurrenceByWord: Map<String, Int> = emptyMap(),
    ): PreparedSpeakText {
        // When the provider returns no lexicon, the text is returned unchanged and no word is
        // looked up.
        val lexicon = lexiconProvider.lexiconOrNull(setId, languageTag)
            ?: return PreparedSpeakText(text)
        return applyLexicon(text, lexicon, versePin, form, supportsPhonemes, startingOccurrenceByWord)
    }

    fun applyLexicon(
        text: String,
        lexicon: PronunciationLexicon,
        versePin: PronunciationVersePin?,
        form: PronunciationForm,
        supportsPhonemes: Boolean,
        startingOccurrenceByWord: Map<String, Int> = emptyMap(),
    ): PreparedSpeakText {
        // Returns the incoming counts unchanged, so chained calls keep them.
        if (text.isEmpty()) {
            return PreparedSpeakText(text, wordOccurrenceByWord = startingOccurrenceByWord)
        }
        val out = StringBuilder()
        val spans = mutableListOf<PhonemeSpan>()
        val occurrenceByWord = startingOccurrenceByWord.toMutableMap()
        var index = 0
        while (index < text.length) {
            val ch = text[index]
            // Non-letters are copied one at a time, and a word is a maximal run of letters, so
            // "don't" gives the two words "don" and "t".
            if (!ch.isLetter()) {
                out.append(ch)
                index++
                continue
            }
            val start = index
            while (index < text.length && text[index].isLetter()) {
                index++
            }
            val word = text.substring(start, index)
            // The count is keyed by the exact substring, so "Lord" and "lord" are counted apart.
            // The first sighting gives 1.
            val occurrence = (occurrenceByWord[word] ?: 0) + 1
            occurrenceByWord[word] = occurrence
            // The pin passed to lookup gets this word's running count, and a null pin stays null.
            val pin = versePin?.copy(occurrence = occurrence)
            val entry = lexicon.lookup(word, pin)
            if (entry == null) {
                out.append(word)
                continue
            }
            // A blank respelling or IPA counts as absent.
            val respelling = entry.respelling?.takeIf { it.isNotBlank() }
            val ipa = entry.ipa?.takeIf { it.isNotBlank() }
            when (form) {
                PronunciationForm.RESPELLING -> {
                    when {
                        respelling != null -> out.append(respelling)
                        ipa != null && supportsPhonemes -> {
                            // Span offsets are taken from the output, not the input, because
                            // earlier respellings shift positions. If "Abc" became "Abbey", every
                            // later offset moves by 2.
                            val spanStart = out.length
                            out.append(word)
                            spans.add(PhonemeSpan(spanStart, out.length, ipa))
                        }
                        else -> out.append(word)
                    }
                }
                // IPA form prefers a phoneme span and falls back to the respelling, then to the
                // plain word.
                PronunciationForm.IPA -> {
                    when {
                        ipa != null && supportsPhonemes -> {
                            val spanStart = out.length
                            out.append(word)
                            spans.add(PhonemeSpan(spanStart, out.length, ipa))
                        }
                        respelling != null -> out.append(respelling)
                        else -> out.append(word)
                    }
                }
            }
        }
        return PreparedSpeakText(
            text = out.toString(),
            phonemeSpans = spans,
            wordOccurrenceByWord = occurrenceByWord,
        )
    }
}
