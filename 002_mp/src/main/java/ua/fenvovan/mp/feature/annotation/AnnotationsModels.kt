package ua.fenvovan.mp.feature.annotation

/** Formats the annotations count label: "filtered/total" while a filter is active, else the total. */
fun formatAnnotationsCount(filteredCount: Int, totalCount: Int, filterActive: Boolean): String =
    if (filterActive) "$filteredCount/$totalCount" else totalCount.toString()
