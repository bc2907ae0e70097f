package ua.fenvovan.mp.domain.bible.module

/** A single book of a scripture module. [sortingOrder] may be null. */
data class BibleModuleBookDescriptor(
    val bookNumber: Int,
    val shortName: String,
    val title: String,
    val longName: String,
    val sortingOrder: Int? = null,
)
