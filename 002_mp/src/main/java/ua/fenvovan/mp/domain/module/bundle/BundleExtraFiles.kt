package ua.fenvovan.mp.domain.module.bundle

/**
 * Минимальный ручной парсер JSON-массива строк под ключом [fieldName].
 * Возвращает `null`, если ключ или скобки не найдены.
 */
internal fun parseJsonStringArray(json: String, fieldName: String): List<String>? {
    val key = "\"$fieldName\""
    // This takes the first occurrence of the quoted key anywhere in the text, even inside a value
    // or a nested object.
    val keyIndex = json.indexOf(key).takeIf { it >= 0 } ?: return null
    val afterKey = json.substring(keyIndex + key.length)
    val bracket = afterKey.indexOf('[').takeIf { it >= 0 } ?: return null
    val arrayBody = afterKey.substring(bracket + 1)
    // Consume up to the first closing bracket.
    val end = arrayBody.indexOf(']').takeIf { it >= 0 } ?: return null
    val inner = arrayBody.substring(0, end)
    // A blank body such as [] or [ ] counts as found, so the result is an empty list, not null.
    if (inner.isBlank()) return emptyList()
    return parseJsonQuotedStrings(inner)
}

/**
 * Parses `"field": "value"` and returns [value].
 */
internal fun parseJsonStringField(json: String, fieldName: String): String? {
    val key = "\"$fieldName\""
    val keyIndex = json.indexOf(key).takeIf { it >= 0 } ?: return null
    val afterKey = json.substring(keyIndex + key.length)
    val colon = afterKey.indexOf(':').takeIf { it >= 0 } ?: return null
    val afterColon = afterKey.substring(colon + 1).trimStart()
    // Non-string values such as numbers, true or null give null.
    if (!afterColon.startsWith('"')) return null
    return parseJsonQuotedStrings("\"" + afterColon.removePrefix("\"")).firstOrNull()
}

/**
 * Collects every `"string value"` encountered in [source], applying basic
 * JSON string-escape decoding. The scanner tolerates whitespace, commas, and
 * brackets between values but ignores anything outside of a quoted string.
 */
private fun parseJsonQuotedStrings(source: String): List<String> {
    val results = mutableListOf<String>()
    val buffer = StringBuilder()
    var inString = false
    var escaped = false
    for (ch in source) {
        when {
            escaped -> {
                buffer.append(
                    when (ch) {
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        else -> ch
                    },
                )
                escaped = false
            }
            // Text outside quotes is skipped, so unquoted tokens like numbers are silently
            // dropped.
            !inString && ch == '"' -> {
                inString = true
                buffer.clear()
            }
            inString && ch == '\\' -> escaped = true
            inString && ch == '"' -> {
                results.add(buffer.toString())
                inString = false
            }
            inString -> buffer.append(ch)
        }
    }
    // A string still open at the end of the source is discarded.
    return results
}
