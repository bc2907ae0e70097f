package ua.fenvovan.mp.domain.shortcut

/**
 * Encodes physical keyboard events into canonical pattern strings like
 * `CMD-SHIFT-B`, `ALT-ARROW_UP`, `ENTER`, `CTRL-ENTER`.
 *
 * This codec only handles the canonical token assembly from the
 * modifiers and the `keyName` argument.
 */
object KeyChordCodec {
    data class Modifiers(
        val function: Boolean = false,
        val ctrl: Boolean = false,
        val alt: Boolean = false,
        val meta: Boolean = false, // encoded as CMD
        val shift: Boolean = false,
    )

    fun encode(modifiers: Modifiers, keyName: String): String {
        // Modifiers without a key don't produce a chord.
        if (keyName.isEmpty()) return ""
        /**
         * The fixed order FN, CTRL, ALT, CMD, SHIFT makes the string independent of press order.
         * Ctrl+Shift with B gives CTRL-SHIFT-B.
         */
        val parts = buildList {
            if (modifiers.function) add("FN")
            if (modifiers.ctrl) add("CTRL")
            if (modifiers.alt) add("ALT")
            if (modifiers.meta) add("CMD")
            if (modifiers.shift) add("SHIFT")
            add(keyName)
        }
        return parts.joinToString(separator = "-")
    }

    /**
     * Normalizes the raw key name a producer hands in. Some key names arrive
     * as `KEYCODE_FOO` or as `DPAD_FOO` direct-pad variants; we canonicalize
     * to bare upper-case `FOO`.
     */
    fun normalizeKeyName(raw: String): String {
        var value = raw
        if (value.startsWith("KEYCODE_")) value = value.removePrefix("KEYCODE_")
        // Unlike KEYCODE_, DPAD_ is removed wherever it occurs, so KEYCODE_DPAD_UP becomes UP.
        value = value.replace("DPAD_", "")
        return value.uppercase()
    }
}
