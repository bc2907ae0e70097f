package ua.fenvovan.mp.domain.bible.reference

private fun List<BibleReferenceModuleInfo>.withCurrentModuleFirst(currentModuleAbbreviation: String?): List<BibleReferenceModuleInfo> {
    if (currentModuleAbbreviation.isNullOrBlank()) return this
    val currentModuleIndex = indexOfFirst { it.moduleAbbreviation.equals(currentModuleAbbreviation, ignoreCase = true) }
    // Index 0 means already first and -1 means not found; both return the list unchanged.
    if (currentModuleIndex <= 0) return this
    // The current module moves to the front; the others keep their relative order.
    return buildList(size) {
        add(this@withCurrentModuleFirst[currentModuleIndex])
        this@withCurrentModuleFirst.forEachIndexed { index, module -> if (index != currentModuleIndex) add(module) }
    }
}

private fun String.isExternalReference(startingOffset: Int = 0): Boolean =
    startsWith(HTTP_PREFIX, startingOffset) || startsWith(HTTPS_PREFIX, startingOffset)

internal val SPECIAL_SPACES_REGEX = Regex("[\\u00A0\\u2000-\\u200A\\u2011]")
private const val HTTP_PREFIX = "http://"
private const val HTTPS_PREFIX = "https://"

private fun String.endsWithNumber() = lastOrNull()?.isAsciiDigit() == true

private fun Char.isAsciiDigit() = this in '0'..'9'

private fun Char.isSpace() = this == ' ' || this == '\t' || this == '\n'

private fun Char.isRegularSpace() = this == ' '

private fun String.singleSpace(): String {
    var result = this
    // Loops because one pass turns four spaces into two, not one.
    while ("  " in result) {
        result = result.replace("  ", " ")
    }
    return result
}
