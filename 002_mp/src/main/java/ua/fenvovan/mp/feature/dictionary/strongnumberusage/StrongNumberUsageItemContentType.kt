package ua.fenvovan.mp.feature.dictionary.strongnumberusage

// All usage rows share the same (null) content type.
@Suppress("FunctionName")
internal fun StrongNumberUsageItemContentType(items: List<StrongNumberUsageItem>): (Int) -> Any? =
    { index -> items[index]; null }
