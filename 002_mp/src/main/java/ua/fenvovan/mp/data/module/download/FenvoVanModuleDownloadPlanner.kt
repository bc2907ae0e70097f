package ua.fenvovan.mp.data.module.download

// Bundle marker bytes: {"abbreviation":..,"listing":[..]}
internal fun bundleMarkerJson(abbreviation: String, listing: List<String>): ByteArray {
    // Each entry is quoted and escaped; an empty listing yields "listing":[]. The result is UTF-8
    // encoded.
    val list = listing.joinToString(",", "[", "]") { "\"${it.jsonEscape()}\"" }
    return "{\"abbreviation\":\"${abbreviation.jsonEscape()}\",\"listing\":$list}".encodeToByteArray()
}

private fun String.jsonEscape() = buildString {
    for (c in this@jsonEscape) when (c) {
        '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n")
        '\r' -> append("\\r"); '\t' -> append("\\t"); else -> append(c)
    }
}
