/*
 * Maps versification id aliases to canonical ids and tests for the "KJV+" pivot id. The String?
 * extension forms delegate to the top-level functions, and JvmName keeps their JVM names apart.
 */
package ua.fenvovan.mp.domain.bible.versification

fun canonicalizeVersificationId(id: String?): String? {
    // Null, empty or blank ids give null; other ids are trimmed, and unknown ones pass through
    // unchanged.
    val t = id?.trim() ?: return null
    if (t.isEmpty()) return null
    return when (t) {
        "Russian Synodal", "RST" -> "RST+"
        "KJV" -> "KJV+"
        "KJV+" -> t
        else -> t
    }
}

fun isPivotIdentityVersification(id: String?): Boolean =
    canonicalizeVersificationId(id) == "KJV+"

@JvmName("canonicalizeVersificationIdPlain")
fun String?.canonicalizeVersificationId(): String? = canonicalizeVersificationId(this)

@JvmName("isPivotIdentityVersificationPlain")
fun String?.isPivotIdentityVersification(): Boolean = isPivotIdentityVersification(this)
