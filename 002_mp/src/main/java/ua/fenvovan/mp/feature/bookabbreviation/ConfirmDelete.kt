package ua.fenvovan.mp.feature.bookabbreviation

import ua.fenvovan.mp.domain.profile.bookabbreviation.BookAbbreviationProfileContent

/** Deletes the named abbreviation sets. A deleted set is also dropped from the active profile list. */
internal suspend fun BookAbbreviationsViewModel.confirmDelete(names: List<String>) {
    names.forEach { repository.deleteSet(it) }
    // Each deleted name is removed from the active list in turn; with no names the list is only
    // normalized.
    val next = names.fold(BookAbbreviationProfileContent.normalized(activeSetNames)) { acc, name -> acc.without(name) }
    publishActiveSetNames(next.activeSetNames)
    updateState { it.copy(mutateSelectedNames = emptySet(), deleteConfirmNames = null) }
    reloadItems()
}
