package ua.fenvovan.mp.data.bible.search

import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest

/** True when results have to be matched against the verse text and markup one by one. */
private val BibleSearchRequest.needsProgrammaticVerseMatch: Boolean
    get() =
        queryText.isNotBlank() ||
            inWordsOfJesus ||
            inInserted ||
            inHighlighted
