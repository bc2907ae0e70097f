/*
 * Turns a Russian respelling, with an optional combining acute after the stressed vowel, into a
 * rough IPA string. convert strips the acute marks and records which kept character came before
 * the last one. If there is no mark, it falls back to the first vowel. It then maps each letter
 * through mapLetter, which may look at the previous letter, and puts ˈ before the stressed vowel.
 * Blank input, or input made only of marks, gives null.
 */
package ua.fenvovan.mp.domain.tts.lexicon

object RussianRespellingToIpa {
    private const val ACUTE = '\u0301'
    private const val PRIMARY_STRESS = 'ˈ'

    private val VOWELS = setOf(
        'а', 'е', 'ё', 'и', 'о', 'у', 'ы', 'э', 'ю', 'я',
        'А', 'Е', 'Ё', 'И', 'О', 'У', 'Ы', 'Э', 'Ю', 'Я',
    )

    fun convert(respelling: String): String? {
        val source = respelling.trim()
        if (source.isEmpty()) return null

        val chars = ArrayList<Char>(source.length)
        var stressedVowelIndex = -1
        source.forEach { char ->
            if (char == ACUTE) {
                // With several acutes only the latest counts, and a leading acute is ignored;
                // stress is printed only if the marked character is a vowel.
                if (chars.isNotEmpty()) stressedVowelIndex = chars.lastIndex
            } else {
                chars += char
            }
        }
        if (chars.isEmpty()) return null
        // Without an explicit acute mark, the first vowel takes the stress.
        if (stressedVowelIndex < 0) {
            stressedVowelIndex = chars.indexOfFirst { it in VOWELS }
        }

        val ipa = StringBuilder()
        chars.forEachIndexed { index, char ->
            if (index == stressedVowelIndex && char in VOWELS) {
                ipa.append(PRIMARY_STRESS)
            }
            // Example: "мо́ре" keeps м, о, р, е with stress index 1, giving "mˈore".
            ipa.append(mapLetter(char, index, chars))
        }
        // Input made only of signs such as ъ, or of dropped characters, maps to a blank string, so
        // null is returned.
        return ipa.toString().takeIf { it.isNotBlank() }
    }

    private fun mapLetter(c: Char, index: Int, chars: List<Char>): String {
        val lower = c.lowercaseChar()
        val next = chars.getOrNull(index + 1)?.lowercaseChar()
        return when (lower) {
            'а' -> "a"
            'б' -> "b"
            'в' -> "v"
            'г' -> "ɡ"
            'д' -> "d"
            // Iotated at word start and after a vowel or a hard/soft sign.
            'е' -> if (index == 0 || chars[index - 1] in VOWELS || chars[index - 1] == 'ъ' || chars[index - 1] == 'ь') "je" else "e"
            'ё' -> "jo"
            'ж' -> "ʐ"
            'з' -> "z"
            'и' -> "i"
            'й' -> "j"
            'к' -> "k"
            'л' -> "l"
            'м' -> "m"
            'н' -> "n"
            'о' -> "o"
            'п' -> "p"
            'р' -> "r"
            'с' -> "s"
            'т' -> "t"
            'у' -> "u"
            'ф' -> "f"
            'х' -> "x"
            'ц' -> "ts"
            'ч' -> "tɕ"
            'ш' -> "ʂ"
            'щ' -> "ɕː"
            'ъ' -> ""
            'ы' -> "ɨ"
            'ь' -> ""
            'э' -> "e"
            'ю' -> "ju"
            'я' -> "ja"
            '\'' -> ""
            '-' -> "-"
            else -> if (c.isLetter()) c.lowercaseChar().toString() else ""
        }
    }
}
