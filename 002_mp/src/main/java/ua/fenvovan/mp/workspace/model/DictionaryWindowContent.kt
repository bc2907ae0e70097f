/*
 * Read-only description of a dictionary window: its kind, module abbreviation, topic, saved
 * paired-topic navigation history and navigation request id.
 */
package ua.fenvovan.mp.workspace.model

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory

interface DictionaryWindowContent {
    val windowKind: DictionaryWindowKind
    val moduleAbbreviation: String
    val topic: String
    val pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory
    val navigationRequestId: Long
}
