package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs

data class RemarksBookSetPreferences(
    val selection: BookSetSelection = BookSetSelection.entireBible,
) {
    companion object {
        /**
         * Reads only the remarks book set; other profile settings are ignored.
         */
        fun from(content: ProfilePrefs) =
            RemarksBookSetPreferences(selection = content.bible.remarks.bookSet)
    }
}
