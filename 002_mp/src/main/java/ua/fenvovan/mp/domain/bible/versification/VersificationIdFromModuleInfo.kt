package ua.fenvovan.mp.domain.bible.versification

const val INFO_RUSSIAN_NUMBERING = "russian_numbering"
const val INFO_VERSIFICATION = "versification"
const val RST_PLUS_VERSIFICATION_ID = "RST+"

/**
 * From FenvoVan module `info` rows only:
 * - explicit `versification` string (e.g. `RST+`, `KJV+`) wins;
 * - else if `russian_numbering` is `true` / `1`, use [RST_PLUS_VERSIFICATION_ID];
 * - if `versification` resolves to the pivot identity versification → `null`.
 *
 * Returns `null` when there is no non-pivot alignment.
 */
fun versificationIdFromModuleInfoValues(values: Map<String, String>): String? {
    val explicit = values[INFO_VERSIFICATION]?.trim()?.takeIf { it.isNotEmpty() }
    if (explicit != null) {
        // An explicit value that cannot be canonicalized is returned exactly as written.
        val canonical = canonicalizeVersificationId(explicit) ?: explicit
        return if (isPivotIdentityVersification(canonical)) null else canonical
    }
    // russian_numbering is checked only when no explicit versification is present.
    return if (values[INFO_RUSSIAN_NUMBERING].toInfoBoolean()) RST_PLUS_VERSIFICATION_ID else null
}

/**
 * After trimming, only "true" in any case or "1" counts as true. Null and all other values are
 * false.
 */
private fun String?.toInfoBoolean(): Boolean {
    val v = this?.trim().orEmpty()
    return v.equals("true", ignoreCase = true) || v == "1"
}
