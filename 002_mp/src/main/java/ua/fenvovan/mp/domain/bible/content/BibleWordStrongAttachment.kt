package ua.fenvovan.mp.domain.bible.content

/**
 * Pure-domain helper: переносить Strong-/Morphology-атрибути з маркерів
 * ([BibleContentWordKind.STRONG_NUMBER] / [BibleContentWordKind.MORPHOLOGY]) на *попереднє*
 * TEXT-подібне слово (verse text / inserted / emphasized / notes / interlinear-explanation).
 *
 * Контракт:
 * * Вхід — упорядкований список слів (document order).
 * * Вихід — список того ж розміру в тому ж порядку; STRONG_NUMBER / MORPHOLOGY токени залишаються
 *   на своїх позиціях, а TEXT-подібний target отримує поле `attachedStrongNumbers`.
 * * Декілька STRONG_NUMBER підряд об'єднуються через пробіл, MORPHOLOGY додається через кому.
 * * Strongs / morphology без target-у не скидаються, а переходять до наступного target-у.
 */
private val strongAttachTargetKinds: Set<BibleContentWordKind> = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.INSERTED_WORD,
    BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
    BibleContentWordKind.EMPHASIS,
    BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
    BibleContentWordKind.NOTE,
    BibleContentWordKind.INTERLINEAR_EXPLANATION,
    BibleContentWordKind.WORDS_OF_JESUS,
)

const val BIBLE_STRONG_NUMBERS_SEPARATOR: String = " "

const val BIBLE_STRONG_MORPHOLOGY_SEPARATOR: String = ","

fun attachStrongNumbersToPrecedingWords(words: List<BibleContentWord>): List<BibleContentWord> {
    if (words.isEmpty()) return words

    val result = words.toMutableList()
    var pendingTarget: Int? = null
    val pendingStrong = StringBuilder()

    fun flushPending() {
        // With no target, the buffer is kept, so markers seen before any target attach to the next
        // target word.
        val idx = pendingTarget ?: return
        if (pendingStrong.isEmpty()) return
        val target = result[idx]
        // Appends to numbers the target already carries; blank parts are dropped so no stray
        // separator appears.
        val merged = listOfNotNull(
            target.attachedStrongNumbers?.takeIf { it.isNotBlank() },
            pendingStrong.toString().takeIf { it.isNotBlank() },
        ).joinToString(BIBLE_STRONG_NUMBERS_SEPARATOR)
        result[idx] = target.copy(attachedStrongNumbers = merged)
        pendingStrong.clear()
    }

    words.forEachIndexed { index, word ->
        when (word.kind) {
            BibleContentWordKind.STRONG_NUMBER -> {
                if (pendingStrong.isNotEmpty()) pendingStrong.append(BIBLE_STRONG_NUMBERS_SEPARATOR)
                pendingStrong.append(word.text)
                // токен залишається на своїй позиції
                result[index] = word
            }
            BibleContentWordKind.MORPHOLOGY -> {
                // Morphology joins with a comma, so markers H1, H2, V yield "H1 H2,V"; a leading
                // morphology token gets no separator.
                if (pendingStrong.isNotEmpty()) pendingStrong.append(BIBLE_STRONG_MORPHOLOGY_SEPARATOR)
                pendingStrong.append(word.text)
                result[index] = word
            }
            in strongAttachTargetKinds -> {
                // спершу прикріплюємо накопичені strongs до попереднього target-у
                flushPending()
                result[index] = word
                // Set only after flushing, so this word receives the markers that follow it, not
                // those before it.
                pendingTarget = index
            }
            else -> {
                // будь-який інший non-target токен обриває зв'язок з попереднім target-ом
                flushPending()
                result[index] = word
                // Markers after this token are held until a later target appears.
                pendingTarget = null
            }
        }
    }
    // Attaches markers that trail the last target word.
    flushPending()
    return result
}
