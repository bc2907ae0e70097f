/*
 * Builds updated copies of an immutable profile that change book-set choices: the remarks
 * selection, the list of custom book sets, and the removal of one custom set. Every writer works
 * through data-class copy, so callers get a new ProfilePrefs and must keep it themselves. Remarks
 * selections are normalized on write, and RemarksBookSetPreferences.from reads the stored
 * selection back as a wrapper. Removing a custom set filters it out of the list and also asks the
 * book-set selections held across the profile's sections to remap themselves against that id.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter

data class RemarksBookSetPreferences(
    val selection: BookSetSelection = BookSetSelection.entireBible,
) {
    companion object {
        /**
         * Reads only the remarks book set, with no normalization on the way out, unlike the
         * writers below.
         */
        fun from(content: ProfilePrefs) =
            RemarksBookSetPreferences(selection = content.bible.remarks.bookSet)
    }
}

/**
 * Has the same effect as withRemarksBookSet: it unwraps the selection and normalizes it before
 * storing it.
 */
fun ProfilePrefs.withRemarksBookSetPreferences(preferences: RemarksBookSetPreferences): ProfilePrefs = copy(
    bible = bible.copy(
        remarks = bible.remarks.copy(bookSet = preferences.selection.normalized()),
    ),
)

fun ProfilePrefs.withRemarksBookSet(selection: BookSetSelection): ProfilePrefs = copy(
    bible = bible.copy(
        remarks = bible.remarks.copy(bookSet = selection.normalized()),
    ),
)

/**
 * Replaces the list wholesale without normalizing it or checking ids, and leaves any selection
 * that points to a dropped set untouched; withoutCustomBookSet handles single removals.
 */
fun ProfilePrefs.withCustomBookSets(customBookSets: List<CustomBookSet>): ProfilePrefs =
    copy(bookSets = bookSets.copy(customBookSets = customBookSets))

fun ProfilePrefs.withoutCustomBookSet(customSetId: String): ProfilePrefs {
    // Drops every set with a matching id, so duplicates go too; an unknown id leaves the list
    // unchanged.
    val updatedCustomBookSets = bookSets.customBookSets.filterNot { it.id == customSetId }
    // The cross-reference map is remapped value by value and then passed through
    // CrossReferenceInBibleTextFilter.normalizedBookSets, whose result is what gets stored.
    // Reading places and commentary items are remapped one element at a time, keeping their order.
    return copy(
        bookSets = bookSets.copy(customBookSets = updatedCustomBookSets),
        bible = bible.copy(
            remarks = bible.remarks.copy(bookSet = bible.remarks.bookSet.remappedIfCustomSetDeleted(customSetId)),
            search = bible.search.copy(searchBookSet = bible.search.searchBookSet.remappedIfCustomSetDeleted(customSetId)),
            interaction = bible.interaction.copy(
                singleChapterMode = bible.interaction.singleChapterMode.remappedIfCustomSetDeleted(customSetId),
            ),
            randomVerse = bible.randomVerse.remappedIfCustomSetDeleted(customSetId),
            wordUsageStatistics = bible.wordUsageStatistics.remappedIfCustomSetDeleted(customSetId),
        ),
        annotation = annotation.copy(
            bookSet = annotation.bookSet.remappedIfCustomSetDeleted(customSetId),
        ),
        subheading = subheading.copy(
            bookSet = subheading.bookSet.remappedIfCustomSetDeleted(customSetId),
        ),
        crossReference = crossReference.copy(
            bookSet = crossReference.bookSet.remappedIfCustomSetDeleted(customSetId),
            bookSetsInBibleText = CrossReferenceInBibleTextFilter.normalizedBookSets(
                crossReference.bookSetsInBibleText.mapValues { (_, selection) ->
                    selection.remappedIfCustomSetDeleted(customSetId)
                },
            ),
        ),
        dictionary = dictionary.copy(
            strongUsage = dictionary.strongUsage.copy(
                bookSet = dictionary.strongUsage.bookSet.remappedIfCustomSetDeleted(customSetId),
            ),
        ),
        readingPlace = readingPlace.copy(
            places = readingPlace.places.map { place ->
                place.copy(bookSet = place.bookSet.remappedIfCustomSetDeleted(customSetId))
            },
        ),
        commentary = commentary.copy(
            inBibleText = commentary.inBibleText.copy(
                items = commentary.inBibleText.items.map { item ->
                    item.copy(bookSet = item.bookSet.remappedIfCustomSetDeleted(customSetId))
                },
            ),
        ),
    )
}
