/*
 * Holds the verse copying and sharing preferences: the ids of the sets chosen for copying and for
 * sharing, the available settings sets, and which settings groups are shown expanded.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsSets
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleVersesSharingContent(
  val copyingSetId: String,
  val sharingSetId: String,
  val settingsSets: VersesSharingSettingsSets,
  val expandedGroups: List<VersesSharingSettingsGroup>,
) {
  companion object {
    /**
     * This is a getter rather than a stored value, so each access reads ProfilePrefsDefaults
     * afresh instead of keeping the first result.
     */
    val DEFAULT
      get() = ProfilePrefsDefaults.common.bible.sharing
  }
}
