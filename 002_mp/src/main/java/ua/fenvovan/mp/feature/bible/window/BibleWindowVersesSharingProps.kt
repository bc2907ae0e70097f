/*
 * Bundles the verses sharing inputs for a Bible window into one value whose defaults let it be
 * built with no arguments.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.di.VersesSharingFeatureDependencies
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel

internal data class BibleWindowVersesSharingProps(
    val dependencies: VersesSharingFeatureDependencies =
        VersesSharingFeatureDependencies {
            /**
             * The default dependencies wrap a lambda that constructs a new VersesSharingViewModel
             * each time it runs; previewTextProvider defaults to null.
             */
            VersesSharingViewModel()
        },
    val preferences: VersesSharingPreferences = VersesSharingPreferences(),
    val expandedGroups: Set<VersesSharingSettingsGroup> =
        VersesSharingSettingsGroup.defaultExpanded,
    val previewTextProvider: ((VersesSharingSettings) -> String)? = null
)
