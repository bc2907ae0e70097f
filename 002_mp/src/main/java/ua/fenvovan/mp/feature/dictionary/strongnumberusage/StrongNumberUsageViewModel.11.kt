/*
 * Holds the state for a screen about one Strong's number topic and builds updated profile
 * preferences for it. A required topic read from the saved state seeds a state flow with the topic
 * and its primary topic. Private extension functions each return a copy of ProfilePrefs with
 * settings under dictionary.strongUsage, the preferred lexicon module or the custom book sets
 * replaced. The caller stores these copies. The companion picks a lexicon abbreviation from the
 * profile, falling back to a selector.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexicon
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class StrongNumberUsageViewModel(
    private val dependencies: StrongNumberUsageDependencies,
    private val preferencesRepository: PreferencesRepository,
    private val modulesRepository: ModulesRepository,
    private val bookSetsRepository: BookSetsRepository,
    private val uiLanguageCode: String,
    savedStateHandle: SavedStateHandle,
) {

    /**
     * requireNotNull throws IllegalArgumentException with this message when the argument is
     * absent, so the object cannot be built without a topic.
     */
    private val topic: String = requireNotNull(
        savedStateHandle[StrongNumberUsageDestination.TOPIC_ARG],
    ) {
        "StrongNumberUsage requires a topic navigation argument"
    }

    /**
     * The initial state keeps both the raw topic and its primary topic; summaryHyperlinkClicked
     * later reads strongTopic from here as a fallback.
     */
    private val stateFlow = MutableStateFlow(
        StrongNumberUsageState(
            strongTopic = topic,
            primaryTopic = primaryTopicOf(topic),
        ),
    )

    /**
     * Each level is copied because the preference objects are rebuilt, not mutated; applying this
     * twice restores the original flag.
     */
    private fun ProfilePrefs.onEventToggleExplanations() =
        copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    showingExplanations = !dictionary.strongUsage.showingExplanations,
                ),
            ),
        )

    private fun ProfilePrefs.selectModuleWithNumber(
        trimmed: String,
    ) =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(selectedModuleNumber = trimmed)),
        )

    /**
     * Selection and custom book sets are replaced in one copy, so both change together from the
     * same event.
     */
    private fun ProfilePrefs.applyBookSetEvent(
        event: StrongNumberUsageUiEvent.BookSetApplied,
    ) =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(bookSetSelection = event.selection)),
            bookSets = bookSets.copy(customBookSets = event.customBookSets),
        )

    private fun ProfilePrefs.summaryHyperlinkClickedStripped() =
        copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    lastStrongNumberWithMorphology = if (dictionary.strongUsage.usingMorphology) {
                        // Keeps only the text before the first comma, so "G3056,N-NSM" becomes
                        // "G3056"; a value without a comma is returned whole. In both branches the
                        // value without morphology is cleared.
                        dictionary.strongUsage.lastStrongNumberWithMorphology.substringBefore(",")
                    } else {
                        dictionary.strongUsage.lastStrongNumberWithMorphology
                    },
                    lastStrongNumberWithoutMorphology = null,
                ),
            ),
        )

    private fun ProfilePrefs.summaryHyperlinkClicked(
        payload: String?,
        morphology: String?,
    ): ProfilePrefs {
        // Morphology is only appended when morphology is in use; otherwise the stored value is kept as is.
        val last =
            if (dictionary.strongUsage.usingMorphology) {
                // Any old morphology is stripped first; if nothing remains, the primary topic of
                // the current state's topic is used instead.
                val currentWithMorphology = dictionary.strongUsage.lastStrongNumberWithMorphology
                    .substringBefore(",")
                    .ifBlank { primaryTopicOf(stateFlow.value.strongTopic) }
                // For example, stored "G3056,V-PAI" with morphology "N-ASM" gives "G3056,N-ASM",
                // while a null morphology gives just "G3056".
                if (morphology == null) {
                    currentWithMorphology
                } else {
                    "$currentWithMorphology,$morphology"
                }
            } else {
                // Without morphology the stored value is kept, but
                // lastStrongNumberWithoutMorphology is still overwritten with the payload, which
                // may be null.
                dictionary.strongUsage.lastStrongNumberWithMorphology
            }
        return copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    lastStrongNumberWithMorphology = last,
                    lastStrongNumberWithoutMorphology = payload,
                ),
            ),
        )
    }

    private fun ProfilePrefs.toggleSummary(
        showing: Boolean,
    ): ProfilePrefs =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(showingSummary = showing)),
        )

    private fun ProfilePrefs.changeCopyingOnClickPreference(
        copyingOnClick: Boolean?,
    ) =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(copyingOnClick = copyingOnClick)),
        )

    private fun ProfilePrefs.selectLexiconModuleWithName(
        trimmed: String,
    ): ProfilePrefs =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(selectedLexiconModuleName = trimmed)),
        )

    private fun ProfilePrefs.togglePreferredLexiconModuleValue(
        nextPreferred: String,
    ): ProfilePrefs =
        copy(dictionary = dictionary.copy(preferredLexiconModule = nextPreferred))

    /**
     * Navigating resets both last-number fields: the one without morphology becomes null and the
     * one with morphology becomes the primary topic. The topic is also recorded in the entry
     * history.
     */
    private fun ProfilePrefs.goToTopicWithHistory(
        canonicalTopics: String,
    ): ProfilePrefs =
        copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    lastStrongNumberWithoutMorphology = null,
                    lastStrongNumberWithMorphology = primaryTopicOf(canonicalTopics),
                    entryHistory = StrongNumberEntryHistory.remembering(
                        history = dictionary.strongUsage.entryHistory,
                        strongTopic = canonicalTopics,
                    ),
                ),
            ),
        )

    companion object {
        /**
         * Picks the lexicon for this entry: the one remembered for the last Strong's number, else the current
         * lexicon, else the one the selector picks from the configured replacement lexicon and the candidates.
         */
        internal suspend fun chooseLexicon(
            profile: ProfilePrefs,
            uiLanguageCode: String,
            candidates: suspend () -> List<StrongReplacementLexicon>,
        ): String? {
            // Both values are trimmed, so a value of only spaces counts as missing; for example, a
            // blank remembered lexicon with current "ABC" yields "ABC".
            val remembered = profile.dictionary.strongUsage.lastStrongNumberLexicon.trim()
                .ifBlank { profile.dictionary.currentLexiconAbbreviation.trim() }
            // The suspend candidates lambda runs only when both profile values are blank. In that
            // case the selector's result, possibly null, is returned.
            if (remembered.isNotEmpty()) return remembered
            return StrongReplacementLexiconSelector.choose(
                preferredAbbreviation = profile.bible.strongShowing.replacementLexiconAbbreviation,
                availableLexicons = candidates(),
                uiLanguageCode = uiLanguageCode,
            )
        }
    }
}
