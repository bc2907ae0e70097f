package ua.fenvovan.mp.domain.bible.wordusage

/**
 * Function words (articles, conjunctions, prepositions, pronouns, particles) that word usage
 * statistics can leave out. Translation words are listed per language; Strong's numbers cover the
 * Greek and Hebrew function words.
 */
object WordUsageFunctionWords {

    /** True when a word list exists for [language] ("en", "en-US" and "EN" all match "en"). */
    fun hasWordList(language: String?): Boolean = wordsFor(language) != null

    /** [word] is compared in lower case; false for a language without a list. */
    fun isWordIgnored(word: String, language: String?): Boolean =
        wordsFor(language)?.contains(word.lowercase()) == true

    /** "G2532", "g2532" and "G02532" all match. */
    fun isStrongNumberIgnored(strongNumber: String): Boolean {
        val value = strongNumber.trim()
        if (value.length < 2) return false
        val prefix = value.first().uppercaseChar()
        val digits = value.drop(1).trimStart('0')
        return when (prefix) {
            'G' -> digits in GREEK_STRONG_NUMBERS
            'H' -> digits in HEBREW_STRONG_NUMBERS
            else -> false
        }
    }

    private fun wordsFor(language: String?): Set<String>? {
        val code = language?.trim()?.substringBefore('-')?.substringBefore('_')?.lowercase()
        if (code.isNullOrEmpty()) return null
        return WORDS_BY_LANGUAGE[code]
    }

    private val WORDS_BY_LANGUAGE: Map<String, Set<String>> = mapOf(
        "en" to setOf(
            "a", "an", "the", "and", "or", "but", "nor", "for", "so", "yet", "of", "in", "on", "at",
            "to", "from", "by", "with", "into", "unto", "upon", "out", "up", "as", "than", "that",
            "which", "who", "whom", "whose", "this", "these", "those", "there", "then", "not", "no",
            "be", "is", "are", "was", "were", "been", "am", "shall", "will", "should", "would",
            "have", "has", "had", "do", "did", "it", "its", "he", "him", "his", "she", "her", "they",
            "them", "their", "we", "us", "our", "you", "your", "ye", "thou", "thee", "thy", "i",
            "me", "my", "all", "if", "when", "also", "even",
        ),
        "ru" to setOf(
            "и", "а", "но", "или", "да", "же", "ли", "не", "ни", "в", "во", "на", "с", "со", "к",
            "ко", "о", "об", "от", "до", "по", "за", "из", "у", "для", "при", "про", "через", "что",
            "как", "так", "то", "это", "этот", "тот", "который", "которые", "он", "она", "оно",
            "они", "его", "ее", "её", "их", "ему", "им", "я", "ты", "мы", "вы", "меня", "тебя",
            "нас", "вас", "мой", "твой", "наш", "ваш", "свой", "был", "была", "было", "были",
            "есть", "будет", "бы", "если", "когда", "все", "всё", "также",
        ),
        "uk" to setOf(
            "і", "й", "та", "а", "але", "або", "чи", "же", "ж", "не", "ні", "в", "у", "на", "з",
            "із", "зі", "до", "від", "по", "за", "о", "об", "для", "при", "про", "через", "що",
            "як", "так", "то", "це", "цей", "той", "який", "які", "він", "вона", "воно", "вони",
            "його", "її", "їх", "йому", "їм", "я", "ти", "ми", "ви", "мене", "тебе", "нас", "вас",
            "мій", "твій", "наш", "ваш", "свій", "був", "була", "було", "були", "є", "буде", "б",
            "би", "якщо", "коли", "все", "усе", "всі", "також",
        ),
    )

    /** ho (article), kai, de, autos, en, eis, hoti, ek, hos, me, ou, gar, hina, epi, pros, dia, apo, meta, hupo, e, alla, oun, ego, su, eimi, houtos, tis (indefinite and interrogative). */
    private val GREEK_STRONG_NUMBERS: Set<String> = setOf(
        "3588", "2532", "1161", "846", "1722", "1519", "3754", "1537", "3739", "3361", "3756",
        "1063", "2443", "1909", "4314", "1223", "575", "3326", "5259", "2228", "235", "3767",
        "1473", "4771", "1510", "3778", "5100", "5101",
    )

    /** et, asher, ki, el, al, lo, min, kol, im, hu, zeh, ani, anoki, attah, ken, hayah. */
    private val HEBREW_STRONG_NUMBERS: Set<String> = setOf(
        "853", "834", "3588", "413", "5921", "3808", "4480", "3605", "5973", "1931", "2088",
        "589", "595", "859", "3651", "1961",
    )
}
