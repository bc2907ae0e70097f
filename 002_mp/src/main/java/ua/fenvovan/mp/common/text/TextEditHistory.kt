package ua.fenvovan.mp.common.text

/**
 * Bounded undo/redo stacks of opaque snapshots for a single editor.
 *
 * Every edit pushes the whole state before the change, so restoring is a single
 * [undo] / [redo] operation. The undo stack is bounded to [MAX_STEPS] entries.
 *
 * Rapid, contiguous single-character typing is coalesced into one undo step so
 * that undoing does not require as many presses as there were typed letters.
 */
data class TextEditHistory<T>(
    val undoStack: List<T> = emptyList(),
    val redoStack: List<T> = emptyList(),
    private val typingGroup: TypingGroup? = null,
) {
    data class Step<T>(val history: TextEditHistory<T>, val snapshot: T)

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /**
     * Records an edit just made, given the editor [beforeText] that was replaced with [afterText].
     *
     * [before] is the state to restore on undo. A contiguous stream of single-character
     * insertions or deletions shares one undo step so it can be undone in one press;
     * any other edit, or any pause longer than [TYPING_PAUSE_MILLIS], starts a new step.
     * A new edit invalidates the redo stack.
     */
    fun recordTextChange(
        before: T,
        beforeText: String,
        afterText: String,
        nowMillis: Long,
    ): TextEditHistory<T> {
        /**
         * A no-op change records nothing, so the current typing group and the redo stack survive.
         */
        if (beforeText == afterText) return this

        val edit = TextEdit.between(beforeText, afterText)
        val nextGroup = edit.typingGroup(nowMillis)
        /**
         * Both runs must be typing: a multi-character edit never joins a group, even if the
         * previous edit was typing.
         */
        val coalesces = nextGroup != null && typingGroup != null &&
            typingGroup.isContinuedBy(edit, nowMillis)

        return if (coalesces) {
            // Same logical step: the undo snapshot already covers the whole run,
            // so only the redo stack is invalidated and the continuing group kept.
            copy(redoStack = emptyList(), typingGroup = nextGroup)
        } else {
            push(before).copy(typingGroup = nextGroup)
        }
    }

    /** Records a non-text change (such as a selection adjustment) as its own undo step. */
    fun recordChange(before: T): TextEditHistory<T> = push(before)

    fun undo(current: T): Step<T>? {
        val snapshot = undoStack.lastOrNull() ?: return null
        // The new history has no typing group, so typing right after an undo always starts a fresh
        // step. The redo stack is not capped here.
        return Step(TextEditHistory(undoStack = undoStack.dropLast(1), redoStack = redoStack + current), snapshot)
    }

    fun redo(current: T): Step<T>? {
        val snapshot = redoStack.lastOrNull() ?: return null
        return Step(
            TextEditHistory(
                undoStack = (undoStack + current).takeLast(MAX_STEPS),
                redoStack = redoStack.dropLast(1),
            ),
            snapshot,
        )
    }

    private fun push(before: T): TextEditHistory<T> = copy(
        undoStack = (undoStack + before).takeLast(MAX_STEPS),
        redoStack = emptyList(),
        typingGroup = null,
    )

    data class TypingGroup(
        val kind: Kind,
        val caret: Int,
        val lastEditMillis: Long,
        val lastTypedChar: Char? = null,
    ) {
        enum class Kind { INSERT, DELETE }

        /** True when [edit] carries on the same contiguous run of single-character typing. */
        internal fun isContinuedBy(edit: TextEdit, nowMillis: Long): Boolean {
            val elapsed = nowMillis - lastEditMillis
            // A negative elapsed time, for example from a clock moved backwards, also breaks the
            // run.
            if (elapsed !in 0..TYPING_PAUSE_MILLIS) return false

            return when {
                edit.isSingleCharInsertion -> {
                    val ch = edit.inserted[0]
                    kind == Kind.INSERT &&
                        edit.start == caret &&
                        // Break the run completing a different word: a whitespace -> non-whitespace
                        // transition starts a new undo step so undo stays word-granular.
                        (lastTypedChar == null || !lastTypedChar.isWhitespace() || ch.isWhitespace())
                }

                edit.isSingleCharDeletion -> {
                    // Backspace deletes the character ending at the caret, and forward delete
                    // deletes the one starting there. Both keep the run going.
                    kind == Kind.DELETE && (edit.end == caret || edit.start == caret)
                }

                else -> false
            }
        }

    }

    data class TextEdit(val start: Int, val end: Int, val inserted: String) {
        /**
         * An inserted line feed is never single-character typing, so Enter always starts its own
         * undo step.
         */
        val isSingleCharInsertion: Boolean get() = start == end && inserted.length == 1 && inserted[0] != '\n'

        val isSingleCharDeletion: Boolean get() = end - start == 1 && inserted.isEmpty()

        fun typingGroup(nowMillis: Long): TypingGroup? = when {
            // After an insertion the caret sits one past the inserted character. After a deletion
            // it sits at the deletion start.
            isSingleCharInsertion -> TypingGroup(TypingGroup.Kind.INSERT, start + 1, nowMillis, inserted[0])
            isSingleCharDeletion -> TypingGroup(TypingGroup.Kind.DELETE, start, nowMillis)
            else -> null
        }

        companion object {
            /** Diff between [before] and [after] as the common prefix, the differing [start]-[end]
             * range of [before], and the [inserted] text replacing it. */
            fun between(before: String, after: String): TextEdit {
                var prefix = 0
                val maxPrefix = minOf(before.length, after.length)
                while (prefix < maxPrefix && before[prefix] == after[prefix]) prefix++

                var suffix = 0
                // The suffix is limited so it never overlaps the prefix. For example, "abc" to
                // "abbc" gives prefix 2 and suffix 1, which yields TextEdit(2, 2, "b").
                val maxSuffix = minOf(before.length, after.length) - prefix
                while (suffix < maxSuffix &&
                    before[before.length - 1 - suffix] == after[after.length - 1 - suffix]
                ) {
                    suffix++
                }

                val end = before.length - suffix
                val inserted = after.substring(prefix, after.length - suffix)
                return TextEdit(prefix, end, inserted)
            }
        }
    }

    companion object {
        const val MAX_STEPS = 100
        const val TYPING_PAUSE_MILLIS = 1_000L
    }
}
