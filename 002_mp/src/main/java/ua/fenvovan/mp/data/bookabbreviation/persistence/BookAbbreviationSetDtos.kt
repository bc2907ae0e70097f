package ua.fenvovan.mp.data.bookabbreviation.persistence

// The book-number map is a `String→String` object (book number keyed as text). Values are trimmed;
// entries with a non-numeric or non-positive key or a blank value are dropped.
fun Map<String, String>.toBookNumberMap(): Map<Int, String> = buildMap {
    // Keys such as "01" and "1" both parse to 1, and the entry iterated later wins.
    this@toBookNumberMap.forEach { (rawNumber, rawValue) ->
        val bookNumber = rawNumber.toIntOrNull() ?: return@forEach
        val abbreviation = rawValue.trim()
        if (bookNumber > 0 && abbreviation.isNotEmpty()) put(bookNumber, abbreviation)
    }
}
