/*
 * Maps each preset to its fixed book-number set from BookSetMemberships. The when has no else
 * branch, so adding a preset constant fails compilation until it gets a branch here. The JvmName
 * annotation fixes the name of the class that Java callers see for this function.
 */
@file:JvmName("BookSetPresetKt")

package ua.fenvovan.mp.domain.bookset

/** Returns the static canonical-book membership for this preset, or an empty set for INDIVIDUAL / CURRENT_BOOK. */
fun BookSetPreset.canonicalBookNumbers(): Set<Int> =
    when (this) {
        // These presets have no fixed membership and return an empty set, never null.
        BookSetPreset.INDIVIDUAL, BookSetPreset.CURRENT_BOOK -> emptySet()
        BookSetPreset.ENTIRE_BIBLE -> BookSetMemberships.allCanonical
        BookSetPreset.OLD_TESTAMENT -> BookSetMemberships.oldTestament
        BookSetPreset.NEW_TESTAMENT -> BookSetMemberships.newTestament
        BookSetPreset.PENTATEUCH -> BookSetMemberships.pentateuch
        BookSetPreset.HISTORICAL_BOOKS -> BookSetMemberships.historical
        BookSetPreset.POETIC_BOOKS -> BookSetMemberships.poetic
        // This is the union of the major and minor prophet sets.
        BookSetPreset.PROPHETS -> BookSetMemberships.prophets
        BookSetPreset.MAJOR_PROPHETS -> BookSetMemberships.majorProphets
        BookSetPreset.MINOR_PROPHETS -> BookSetMemberships.minorProphets
        BookSetPreset.GOSPELS -> BookSetMemberships.gospels
        BookSetPreset.ACTS -> BookSetMemberships.acts
        // This is the union of Paul's epistles and the general epistles.
        BookSetPreset.EPISTLES -> BookSetMemberships.epistles
        BookSetPreset.EPISTLES_BY_PAUL -> BookSetMemberships.epistlesByPaul
        BookSetPreset.GENERAL_EPISTLES -> BookSetMemberships.generalEpistles
        BookSetPreset.REVELATION -> BookSetMemberships.revelation
    }
