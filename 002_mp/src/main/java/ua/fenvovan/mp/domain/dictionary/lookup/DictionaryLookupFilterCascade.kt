/*
 * Narrows a list of lookup hits to the ones a tap should show, then grades the outcome as none,
 * one or many. Each public filter clears the caller's output list and fills it with copies of
 * input hits, each copy holding its own abbreviation set. It then removes hits or trims their
 * abbreviations in that output and finishes with filteringConclusion. Since all trimming happens
 * on the copied sets, the input hits' abbreviation sets are not altered, so several filters can be
 * run over the same input in turn.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

object DictionaryLookupFilterCascade {

    /**
     * Keeps hits whose topic, in nf0 form, equals the nf0 form already held by wordNormalizer,
     * then keeps only the preferred dictionary. The caller must set the word on wordNormalizer
     * first, because this method only reads nf0() from it. A hit matches if any listed language
     * gives equal forms.
     */
    fun nf0InPreferredDictionary(
        inputResults: List<LookupHit>,
        outputResults: MutableList<LookupHit>,
        wordNormalizer: DictionaryWordNormalizer,
        dictionaryLanguages: List<String>,
        preferredDictionaryAbbreviation: String?
    ): LookupFilterConclusion {
        outputResults.clear()
        // A separate normalizer for topics, so that setting each topic never overwrites the state
        // of wordNormalizer.
        val topicNormalizer = DictionaryWordNormalizer()
        for (lookupResult in inputResults) {
            val nf0match = if (dictionaryLanguages.isNotEmpty())
                dictionaryLanguages.any { dictionaryLanguage ->
                    topicNormalizer.setWord(lookupResult.topic, dictionaryLanguage)
                    wordNormalizer.nf0() == topicNormalizer.nf0()
                }
            else {
                // With no languages given, each topic is normalized once with a null language.
                topicNormalizer.setWord(lookupResult.topic, null)
                wordNormalizer.nf0() == topicNormalizer.nf0()
            }
            if (nf0match)
                outputResults.add(lookupResult.copy(dictionaryAbbreviations = LinkedHashSet(lookupResult.dictionaryAbbreviations)))
        }
        removeResultsOtherThanFromPreferredDictionary(preferredDictionaryAbbreviation, outputResults)
        return filteringConclusion(outputResults)
    }

    /**
     * Keeps hits at exactly the tapped book, chapter and verse, adds back position-less hits that
     * are the only one for their input word, and then keeps only the preferred dictionary. For
     * example, a hit at verse 5 is dropped when the tap is on verse 6.
     */
    fun preferredDictionaryForCurrentPlace(
        inputResults: List<LookupHit>,
        outputResults: MutableList<LookupHit>,
        tapPlace: LookupBiblePlace,
        preferredDictionaryAbbreviation: String?
    ): LookupFilterConclusion {
        outputResults.clear()
        for (lookupResult in inputResults)
            if (lookupResult.bookNumber == tapPlace.bookNumber
                && lookupResult.chapterNumber == tapPlace.chapterNumber
                && lookupResult.verseNumber == tapPlace.verseNumber)
                outputResults.add(lookupResult.copy(dictionaryAbbreviations = LinkedHashSet(lookupResult.dictionaryAbbreviations)))
        addSingleNotYetAddedResultsWithNoBiblePosition(inputResults, outputResults)
        removeResultsOtherThanFromPreferredDictionary(preferredDictionaryAbbreviation, outputResults)
        return filteringConclusion(outputResults)
    }

    /**
     * Same place filter as above, but the last step keeps only the preferred Strong lexicon
     * abbreviation.
     */
    fun preferredStrongLexiconForCurrentPlace(
        inputResults: List<LookupHit>,
        outputResults: MutableList<LookupHit>,
        tapPlace: LookupBiblePlace,
        preferredStrongLexiconAbbreviation: String?
    ): LookupFilterConclusion {
        outputResults.clear()
        for (lookupResult in inputResults)
            if (lookupResult.bookNumber == tapPlace.bookNumber
                && lookupResult.chapterNumber == tapPlace.chapterNumber
                && lookupResult.verseNumber == tapPlace.verseNumber)
                outputResults.add(lookupResult.copy(dictionaryAbbreviations = LinkedHashSet(lookupResult.dictionaryAbbreviations)))
        addSingleNotYetAddedResultsWithNoBiblePosition(inputResults, outputResults)
        removeResultsOtherThanFromPreferredStrongLexicon(preferredStrongLexiconAbbreviation, outputResults)
        return filteringConclusion(outputResults)
    }

    /**
     * Ignores position and keeps every hit that lists the preferred dictionary.
     */
    fun preferredDictionary(
        inputResults: List<LookupHit>,
        outputResults: MutableList<LookupHit>,
        preferredDictionaryAbbreviation: String?
    ): LookupFilterConclusion {
        outputResults.clear()
        copyResults(inputResults, outputResults)
        removeResultsOtherThanFromPreferredDictionary(preferredDictionaryAbbreviation, outputResults)
        return filteringConclusion(outputResults)
    }

    fun preferredStrongLexicon(
        inputResults: List<LookupHit>,
        outputResults: MutableList<LookupHit>,
        preferredStrongLexiconAbbreviation: String?
    ): LookupFilterConclusion {
        outputResults.clear()
        copyResults(inputResults, outputResults)
        removeResultsOtherThanFromPreferredStrongLexicon(preferredStrongLexiconAbbreviation, outputResults)
        return filteringConclusion(outputResults)
    }

    /**
     * Keeps hits from any active dictionary and reduces each hit's abbreviations to the active
     * ones.
     */
    fun anyDictionary(
        inputResults: List<LookupHit>,
        outputResults: MutableList<LookupHit>,
        activeDictionaryAbbreviations: Set<String>
    ): LookupFilterConclusion {
        outputResults.clear()
        copyResults(inputResults, outputResults)
        removeResultsForInactiveDictionaries(outputResults, activeDictionaryAbbreviations)
        return filteringConclusion(outputResults)
    }

    /**
     * Rewrites the list in place without equal duplicates, keeping the first-seen order that
     * distinct() gives. FOUND needs exactly one hit naming exactly one dictionary. One hit with
     * {A, B}, or two different hits, gives FOUND_MANY.
     */
    private fun filteringConclusion(lookupResults: MutableList<LookupHit>): LookupFilterConclusion {
        if (lookupResults.isEmpty())
            return LookupFilterConclusion.NOT_FOUND
        val distinctResults = lookupResults.distinct()
        lookupResults.clear()
        for (result in distinctResults)
            lookupResults.add(
                result.copy(dictionaryAbbreviations = LinkedHashSet(result.dictionaryAbbreviations))
            )
        return if (lookupResults.size == 1 && lookupResults.single().dictionaryAbbreviations.size == 1)
            LookupFilterConclusion.FOUND
        else
            LookupFilterConclusion.FOUND_MANY
    }

    private fun copyResults(source: List<LookupHit>, destination: MutableList<LookupHit>) {
        destination.clear()
        for (result in source)
            destination.add(result.copy(dictionaryAbbreviations = LinkedHashSet(result.dictionaryAbbreviations)))
    }

    private fun removeResultsForInactiveDictionaries(
        lookupResults: MutableList<LookupHit>,
        activeDictionaryAbbreviations: Set<String>
    ) {
        // An empty active set means no restriction, so every hit stays untouched.
        if (activeDictionaryAbbreviations.isEmpty())
            return
        val iterator = lookupResults.iterator()
        while (iterator.hasNext()) {
            val result = iterator.next()
            // Trims the set in place, so {A, B} with active {B, C} becomes {B}. A hit left with no
            // active dictionary is dropped.
            result.dictionaryAbbreviations.retainAll(activeDictionaryAbbreviations)
            if (result.dictionaryAbbreviations.isEmpty())
                iterator.remove()
        }
    }

    private fun removeResultsOtherThanFromPreferredDictionary(
        preferredDictionaryAbbreviation: String?,
        lookupResults: MutableList<LookupHit>
    ) {
        // A null, empty or whitespace-only abbreviation clears every hit, so the conclusion
        // becomes NOT_FOUND.
        val abbreviation = preferredDictionaryAbbreviation?.trim().orEmpty()
        if (abbreviation.isEmpty()) {
            lookupResults.clear()
            return
        }
        val iterator = lookupResults.iterator()
        while (iterator.hasNext()) {
            val result = iterator.next()
            // A kept hit is reduced to the preferred abbreviation alone, so {A, B} with preference
            // B becomes {B}, which lets a single hit reach FOUND.
            if (abbreviation in result.dictionaryAbbreviations) {
                result.dictionaryAbbreviations.clear()
                result.dictionaryAbbreviations.add(abbreviation)
            } else
                iterator.remove()
        }
    }

    private fun removeResultsOtherThanFromPreferredStrongLexicon(
        preferredStrongLexiconAbbreviation: String?,
        lookupResults: MutableList<LookupHit>
    ) {
        val abbreviation = preferredStrongLexiconAbbreviation?.trim().orEmpty()
        if (abbreviation.isEmpty()) {
            lookupResults.clear()
            return
        }
        val iterator = lookupResults.iterator()
        while (iterator.hasNext()) {
            val result = iterator.next()
            if (abbreviation in result.dictionaryAbbreviations) {
                result.dictionaryAbbreviations.clear()
                result.dictionaryAbbreviations.add(abbreviation)
            } else
                iterator.remove()
        }
    }

    /**
     * Adds back hits whose book number is 0, meaning they have no Bible position. A hit is added
     * only if no other position-less hit shares its input word and the output has no hit for that
     * word yet. For example, if word W has two position-less hits, neither is added.
     */
    private fun addSingleNotYetAddedResultsWithNoBiblePosition(
        lookupResultsAfterPreviousFiltering: List<LookupHit>,
        lookupResultsAfterFiltering: MutableList<LookupHit>
    ) {
        for (lookupResult in lookupResultsAfterPreviousFiltering) {
            if (lookupResult.bookNumber != 0) continue
            // Uses identity (!==) so a hit does not count itself, while an equal but separate hit
            // still counts as another.
            val isSingleResult = lookupResultsAfterPreviousFiltering.none { other ->
                other !== lookupResult && other.bookNumber == 0 && other.inputWord == lookupResult.inputWord
            }
            if (!isSingleResult) continue
            if (lookupResultsAfterFiltering.any { it.inputWord == lookupResult.inputWord }) continue
            lookupResultsAfterFiltering.add(
                lookupResult.copy(dictionaryAbbreviations = LinkedHashSet(lookupResult.dictionaryAbbreviations))
            )
        }
    }
}
