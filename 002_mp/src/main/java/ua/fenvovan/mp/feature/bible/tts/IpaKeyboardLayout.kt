/*
 * Builds a fixed description of an IPA symbol keyboard as nested data: mode tabs that hold either
 * labeled sections of keys directly or category tabs that hold such sections. The object's
 * initializer builds modeTabs once by calling the private builder functions. Each builder turns
 * symbol strings into IpaKey values through key, keys or combining. Callers pick a mode tab by id
 * through modeTab, which falls back to the first tab. The only state kept is that single list,
 * which nothing here changes after it is built.
 */
package ua.fenvovan.mp.feature.bible.tts

/**
 * Data-driven IPA keyboard layout.
 *
 * Structure: top tabs (Minimal / Full), and inside Full, category sub-tabs.
 */
object IpaKeyboardLayout {
    /**
     * TAB_* values are the ids of the two mode tabs. FULL_* values equal the literal ids given to
     * the five category tabs inside the Full tab, so the two must be changed together.
     */
    const val TAB_MINIMAL = "minimal"
    const val TAB_FULL = "full"
    const val FULL_VOWELS = "vowels"
    const val FULL_CONSONANTS = "consonants"
    const val FULL_OTHER = "other"
    const val FULL_DIACRITICS = "diacritics"
    const val FULL_PROSODY = "prosody"

    /**
     * Exactly two entries. Minimal sets only sections, so its hasCategories is false. Full sets
     * only categoryTabs, so its sections stay empty. The list order is the order the tabs are
     * listed in, and the first entry is the fallback used by modeTab.
     */
    val modeTabs: List<IpaKeyboardModeTab> = listOf(
        IpaKeyboardModeTab(
            id = TAB_MINIMAL,
            sections = minimalSections(),
        ),
        IpaKeyboardModeTab(
            id = TAB_FULL,
            categoryTabs = listOf(
                vowelsCategory(),
                consonantsCategory(),
                otherCategory(),
                diacriticsCategory(),
                prosodyCategory(),
            ),
        ),
    )

    /**
     * Matches on id and returns the first hit. An unknown or stale id, such as "x", gives the
     * Minimal tab instead of failing. first() cannot throw because modeTabs is built with two
     * entries.
     */
    fun modeTab(id: String): IpaKeyboardModeTab =
        modeTabs.firstOrNull { it.id == id } ?: modeTabs.first()

    /**
     * A short everyday subset shown without sub-tabs. Several symbols repeat in the Full
     * categories, and each occurrence is a separate IpaKey. Affricates use key, so the whole
     * tie-barred sequence is inserted as one string. The last section uses combining for bare
     * marks so that they get a visible label.
     */
    private fun minimalSections(): List<IpaKeyboardSection> = listOf(
        IpaKeyboardSection(
            "Vowels",
            keys(
                "i", "y", "ɪ", "ʏ",
                "e", "ø", "ɛ", "œ", "æ", "a",
                "ə", "ɐ", "ɨ", "ʊ", "u", "o",
                "ɔ", "ʌ", "ɑ", "ɒ",
            ),
        ),
        IpaKeyboardSection(
            "Consonants",
            keys(
                "p", "b", "t", "d", "k", "g", "ʔ",
                "m", "n", "ɲ", "ŋ",
                "r", "ɾ", "ʀ",
                "f", "v", "θ", "ð", "s", "z", "ʃ", "ʒ", "ɕ", "ʑ", "ç", "x", "ɣ", "χ", "ʁ", "h", "ɦ",
                "l", "ʎ", "ʋ", "ɹ", "j", "w",
            ),
        ),
        IpaKeyboardSection(
            "Affricates",
            listOf(key("t͡ʃ"), key("d͡ʒ"), key("t͡s"), key("d͡z")),
        ),
        IpaKeyboardSection(
            "Stress / length",
            keys("ˈ", "ˌ", "ː"),
        ),
        IpaKeyboardSection(
            "Common marks",
            listOf(
                key("ʰ"),
                key("ʲ"),
                key("ʷ"),
                combining("\u0303", "◌\u0303"),
                combining("\u0329", "◌\u0329"),
                combining("\u02de", "◌˞"),
                combining("\u0325", "◌\u0325"),
                combining("\u032c", "◌\u032c"),
            ),
        ),
    )

    /**
     * The small lists only fix display order. They are concatenated and spread into the vararg
     * keys, so the front section gets 4 + 5 + 2 = 11 keys, the central section 4 + 4 = 8 and the
     * back section 4 + 3 + 2 = 9, in list order.
     */
    private fun vowelsCategory(): IpaKeyboardCategoryTab {
        val frontClose = listOf("i", "y", "ɪ", "ʏ")
        val frontMid = listOf("e", "ø", "ɛ", "œ", "æ")
        val frontOpen = listOf("a", "ɶ")
        val closeMacro = listOf("ɨ", "ʉ", "ɘ", "ɵ")
        val midMid = listOf("ə", "ɜ", "ɞ", "ɐ")
        val uBarFront = listOf("ɯ", "u", "ʊ", "ɤ")
        val backMid = listOf("o", "ʌ", "ɔ")
        val backOpen = listOf("ɑ", "ɒ")

        return IpaKeyboardCategoryTab(
            id = "vowels",
            sections = listOf(
                IpaKeyboardSection("Close → open (front)", keys(*(frontClose + frontMid + frontOpen).toTypedArray())),
                IpaKeyboardSection("Central", keys(*(closeMacro + midMid).toTypedArray())),
                IpaKeyboardSection("Close → open (back)", keys(*(uBarFront + backMid + backOpen).toTypedArray())),
            ),
        )
    }

    /**
     * Each section lists its symbols in the order they appear on screen. Every key is built with
     * keys, so the inserted text and the label are the same string.
     */
    private fun consonantsCategory(): IpaKeyboardCategoryTab = IpaKeyboardCategoryTab(
        id = "consonants",
        sections = listOf(
            IpaKeyboardSection(
                "Plosive",
                keys("p", "b", "t", "d", "ʈ", "ɖ", "c", "ɟ", "k", "g", "q", "ɢ", "ʔ"),
            ),
            IpaKeyboardSection(
                "Nasal",
                keys("m", "ɱ", "n", "ɳ", "ɲ", "ŋ", "ɴ"),
            ),
            IpaKeyboardSection(
                "Trill / tap",
                keys("ʙ", "r", "ʀ", "ⱱ", "ɾ", "ɽ"),
            ),
            IpaKeyboardSection(
                "Fricative",
                keys(
                    "ɸ", "β", "f", "v", "θ", "ð", "s", "z", "ʃ", "ʒ",
                    "ʂ", "ʐ", "ç", "ʝ", "x", "ɣ", "χ", "ʁ", "ħ", "ʕ",
                    "h", "ɦ",
                ),
            ),
            IpaKeyboardSection(
                "Lateral",
                keys("ɬ", "ɮ", "l", "ɭ", "ʎ", "ʟ"),
            ),
            IpaKeyboardSection(
                "Approximant",
                keys("ʋ", "ɹ", "ɻ", "j", "ɰ"),
            ),
        ),
    )

    /**
     * The last section mixes whole affricate sequences with standalone tie marks. The tie marks
     * insert only the mark, and their label puts ◌ on both sides to show that the mark joins two
     * symbols.
     */
    private fun otherCategory(): IpaKeyboardCategoryTab = IpaKeyboardCategoryTab(
        id = "other",
        sections = listOf(
            IpaKeyboardSection(
                "Other consonants",
                keys("ʍ", "w", "ɥ", "ʜ", "ʢ", "ʡ", "ɕ", "ʑ", "ɺ", "ɧ"),
            ),
            IpaKeyboardSection(
                "Clicks",
                keys("ʘ", "ǀ", "ǃ", "ǂ", "ǁ"),
            ),
            IpaKeyboardSection(
                "Voiced implosive",
                keys("ɓ", "ɗ", "ʄ", "ɠ", "ʛ"),
            ),
            IpaKeyboardSection(
                "Affricate / tie",
                listOf(
                    key("t͡ʃ"), key("d͡ʒ"), key("t͡s"), key("d͡z"),
                    combining("\u0361", "◌\u0361◌"), combining("\u035C", "◌\u035C◌"),
                ),
            ),
        ),
    )

    /**
     * Most entries are combining marks, which use combining so the button shows ◌ plus the mark
     * while only the mark is inserted. Spacing modifier letters such as ʰ use key, because they
     * render on their own.
     */
    private fun diacriticsCategory(): IpaKeyboardCategoryTab = IpaKeyboardCategoryTab(
        id = "diacritics",
        sections = listOf(
            IpaKeyboardSection(
                "Phonation / aspiration",
                listOf(
                    combining("\u0325", "◌\u0325"),
                    combining("\u032c", "◌\u032c"),
                    key("ʰ"),
                    combining("\u0324", "◌\u0324"),
                    combining("\u0330", "◌\u0330"),
                    key("ʼ"),
                ),
            ),
            IpaKeyboardSection(
                "Place / secondary articulation",
                listOf(
                    combining("\u032A", "◌\u032A"),
                    combining("\u033A", "◌\u033A"),
                    combining("\u033B", "◌\u033B"),
                    combining("\u033C", "◌\u033C"),
                    key("ʷ"),
                    key("ʲ"),
                    key("ˠ"),
                    key("ˤ"),
                    combining("\u0334", "◌\u0334"),
                ),
            ),
            IpaKeyboardSection(
                "Tongue / lip position",
                listOf(
                    combining("\u0339", "◌\u0339"),
                    combining("\u031C", "◌\u031C"),
                    combining("\u031F", "◌\u031F"),
                    combining("\u0320", "◌\u0320"),
                    combining("\u0308", "◌\u0308"),
                    combining("\u033D", "◌\u033D"),
                    combining("\u031D", "◌\u031D"),
                    combining("\u031E", "◌\u031E"),
                    combining("\u0318", "◌\u0318"),
                    combining("\u0319", "◌\u0319"),
                ),
            ),
            IpaKeyboardSection(
                "Syllabic / release / nasal",
                listOf(
                    combining("\u0329", "◌\u0329"),
                    combining("\u032F", "◌\u032F"),
                    combining("\u02de", "◌˞"),
                    combining("\u0303", "◌\u0303"),
                    key("ⁿ"),
                    key("ˡ"),
                    combining("\u031A", "◌\u031A"),
                    key("ᵊ"),
                ),
            ),
        ),
    )

    /**
     * Stress, boundary and tone letters are inserted as they are. The tone diacritics use
     * combining so that they get a ◌ label.
     */
    private fun prosodyCategory(): IpaKeyboardCategoryTab = IpaKeyboardCategoryTab(
        id = "prosody",
        sections = listOf(
            IpaKeyboardSection(
                "Stress / length",
                keys("ˈ", "ˌ", "ː", "ˑ", "\u0306"),
            ),
            IpaKeyboardSection(
                "Boundaries",
                keys(".", "|", "‖", "‿"),
            ),
            IpaKeyboardSection(
                "Tone",
                keys("˥", "˦", "˧", "˨", "˩", "↗", "↘"),
            ),
            IpaKeyboardSection(
                "Tone diacritics",
                listOf(
                    combining("\u030B", "◌\u030B"),
                    combining("\u0301", "◌\u0301"),
                    combining("\u0304", "◌\u0304"),
                    combining("\u0300", "◌\u0300"),
                    combining("\u030F", "◌\u030F"),
                    combining("\u030C", "◌\u030C"),
                    combining("\u0302", "◌\u0302"),
                ),
            ),
        ),
    )

    /**
     * Keeps the vararg order, so the order of the arguments is the order of the keys. An empty
     * call returns an empty list.
     */
    private fun keys(vararg symbols: String): List<IpaKey> = symbols.map { key(it) }

    /**
     * Used for symbols that display on their own: the label is the same string that is inserted.
     */
    private fun key(symbol: String) = IpaKey(insert = symbol, label = symbol)

    /**
     * Keeps the inserted text apart from the label, so that a mark which would not show alone on a
     * button can use a label with a placeholder base.
     */
    private fun combining(insert: String, label: String) = IpaKey(insert = insert, label = label)
}
