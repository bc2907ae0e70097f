/*
 * Maps each ReadingPlansDirection to two Compose string resources, one for its title and one for
 * its explanation. Both getters are when expressions with no else branch, so a new direction fails
 * to compile until it is given an entry in each.
 */
package ua.fenvovan.mp.feature.readingplan

import org.jetbrains.compose.resources.StringResource

import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_create_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_create_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_today_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_today_title

/**
 * Gives a resource handle rather than text, so the title is resolved to a localized string
 * wherever the caller reads it through Compose resources.
 */
val ReadingPlansDirection.titleResource: StringResource
    get() = when (this) {
        ReadingPlansDirection.TODAY -> Res.string.reading_plans_today_title
        ReadingPlansDirection.BROWSE -> Res.string.reading_plans_browse_title
        ReadingPlansDirection.CREATE -> Res.string.reading_plans_create_title
        ReadingPlansDirection.SETTINGS -> Res.string.reading_plans_settings_title
    }

/**
 * Mirrors titleResource direction for direction, but returns the longer explanation text shown
 * alongside the title.
 */
val ReadingPlansDirection.explanationResource: StringResource
    get() = when (this) {
        ReadingPlansDirection.TODAY -> Res.string.reading_plans_today_explanation
        ReadingPlansDirection.BROWSE -> Res.string.reading_plans_browse_explanation
        ReadingPlansDirection.CREATE -> Res.string.reading_plans_create_explanation
        ReadingPlansDirection.SETTINGS -> Res.string.reading_plans_settings_explanation
    }
