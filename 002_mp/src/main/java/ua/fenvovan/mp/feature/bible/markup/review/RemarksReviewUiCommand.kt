package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues

/**
 * One-off commands the remarks review sends to its host.
 */
sealed interface RemarksReviewUiCommand {
    data class NavigateToRemark(
        val moduleAbbreviation: String,
        val reference: BibleReference,
    ) : RemarksReviewUiCommand

    /** The copied references, shown in a toast. */
    data class ReferencesCopied(val references: String) : RemarksReviewUiCommand

    data class UpdateProfileContent(val content: ProfilePrefs) : RemarksReviewUiCommand

    /** The export form values to keep in the remarks section of the profile. */
    data class ExportProfileUpdated(val values: ExportIntoCommentaryModuleFormValues) : RemarksReviewUiCommand
}
