/*
 * Computes Java's String.hashCode over UTF-16 chars, multiplying by 31 with Int overflow wrapping;
 * "ab" gives 3105.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

/**
 * Same algorithm as Java `String.hashCode()`.
 */
internal fun javaStringHashCode(text: String): Int {
    var hash = 0
    for (ch in text) {
        hash = 31 * hash + ch.code
    }
    return hash
}

@JvmName("javaStringHashCodePlain")
internal fun String.javaStringHashCode(): Int = javaStringHashCode(this)
