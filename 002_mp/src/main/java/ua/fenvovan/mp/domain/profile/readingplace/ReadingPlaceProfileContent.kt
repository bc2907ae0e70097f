package ua.fenvovan.mp.domain.profile.readingplace

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceSortingType

// Reading places of a profile together with their sort order and filter.
data class ReadingPlaceProfileContent(
    val places: List<ReadingPlace>,
    val sortingType: ReadingPlaceSortingType,
    val filter: String,
    // When true, each place is shown only in its bound module. The persistent
    // reference's moduleAbbreviation is the binding; places with no bound
    // module are shown everywhere.
    val connectedToBibleModules: Boolean = false,
) {
    // Whether a place shows under the active module. `moduleAbbreviation` is the
    // active (selected/current) module.
    fun isShownInModule(place: ReadingPlace, moduleAbbreviation: String): Boolean {
        if (!connectedToBibleModules) return true
        val bound = place.reference?.moduleAbbreviation?.trim().orEmpty()
        // Both sides are trimmed and compared ignoring case, so a binding that is blank after
        // trimming counts as unbound and the place shows in every module.
        return bound.isEmpty() || bound.equals(moduleAbbreviation.trim(), ignoreCase = true)
    }

    // Places whose book set covers the given book. `currentBookNumber` is the
    // currently opened book, defaulting to `bookNumber`.
    fun covering(
        bookNumber: Int,
        customBookSets: List<CustomBookSet>,
        currentBookNumber: Int? = bookNumber,
    ): List<ReadingPlace> =
        places.filter {
            // An explicit null currentBookNumber is passed through as null, unlike omitting it.
            BookSetResolver.contains(bookNumber, it.bookSet, customBookSets, currentBookNumber)
        }

    // If the id exists replace, otherwise append.
    fun upsert(place: ReadingPlace): ReadingPlaceProfileContent {
        // The name is trimmed before storing, so name sorting and later matches see no surrounding
        // spaces.
        val normalized = place.copy(name = place.name.trim())
        // Only the first place with this id is replaced, and it keeps its position; a new id goes
        // to the end.
        val index = places.indexOfFirst { it.id == normalized.id }
        val updated =
            if (index >= 0) {
                places.toMutableList().also { it[index] = normalized }
            } else {
                places + normalized
            }
        return copy(places = updated)
    }

    /**
     * Ids not present are ignored; an empty set gives content with an equal list.
     */
    fun delete(ids: Set<String>): ReadingPlaceProfileContent =
        copy(places = places.filterNot { it.id in ids })

    // Moves the place with the given id to a new target; unknown ids leave the content unchanged.
    fun setTarget(
        id: String,
        reference: BibleReferenceNative,
        updatedAt: String,
    ): ReadingPlaceProfileContent {
        val index = places.indexOfFirst { it.id == id }
        // The same instance is returned, not a copy, when the id is absent.
        if (index < 0) return this
        val updated = places[index].withTarget(reference, updatedAt)
        val updatedPlaces = places.toMutableList().also { it[index] = updated }
        return copy(places = updatedPlaces)
    }

    fun sorted(): List<ReadingPlace> =
        when (sortingType) {
            ReadingPlaceSortingType.NAME ->
                places.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            ReadingPlaceSortingType.UPDATED_AT ->
                places.sortedWith(
                    compareByDescending<ReadingPlace> { it.updatedAt.orEmpty() }
                        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name },
                )
        }

    companion object {
        /**
         * The getter reads the profile defaults on every access.
         */
        val DEFAULT: ReadingPlaceProfileContent
            get() = ProfilePrefsDefaults.common.readingPlace
        val NT_EPISTLE_BOOK_NUMBERS: List<Int> =
            listOf(520, 530, 540, 550, 560, 570, 580, 590, 600, 610, 620, 630, 640, 650, 660, 670, 680, 690, 700, 710, 720)

        // Default places seeded with fixed ids.
        fun defaultSeeds(
            oldTestamentName: String = "Old Testament",
            newTestamentName: String = "New Testament",
            ntEpistlesName: String = "New Testament - Epistles",
        ): List<ReadingPlace> =
            listOf(
                ReadingPlace(
                    "old_testament",
                    oldTestamentName,
                    3,
                    BookSetSelection.preset(BookSetPreset.OLD_TESTAMENT),
                ),
                ReadingPlace(
                    "new_testament",
                    newTestamentName,
                    1,
                    BookSetSelection.preset(BookSetPreset.NEW_TESTAMENT),
                ),
                ReadingPlace(
                    "nt_epistles",
                    ntEpistlesName,
                    7,
                    BookSetSelection.individual(NT_EPISTLE_BOOK_NUMBERS),
                ),
            )
    }
}
