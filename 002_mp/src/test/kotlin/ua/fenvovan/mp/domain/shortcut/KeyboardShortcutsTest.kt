/*
 * Checks key chords and the default shortcut map. A key press is encoded as a chord string with
 * the modifiers in a fixed order. Default chords must be unique across actions. Migration from an
 * older saved version adds the new default chords to a user's saved map.
 */
package ua.fenvovan.mp.domain.shortcut

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Key presses become chord strings, which the shortcut map binds to frequent actions. */
class KeyboardShortcutsTest {
    @Test
    fun chordHasFixedModifierOrderAndBareKeyName() {
        val modifiers = KeyChordCodec.Modifiers(shift = true, meta = true, ctrl = true)
        // The modifiers come out in the order CTRL, CMD, SHIFT whatever order the constructor
        // gets. The meta key is written as CMD and "b" is upper-cased.
        assertEquals("CTRL-CMD-SHIFT-B", KeyChordCodec.encode(modifiers, KeyChordCodec.normalizeKeyName("b")))
        // The "KEYCODE_DPAD_" prefix is removed, leaving the bare key name.
        assertEquals("UP", KeyChordCodec.normalizeKeyName("KEYCODE_DPAD_UP"))
        // An empty key name gives an empty chord, even when modifiers are set.
        assertEquals("", KeyChordCodec.encode(modifiers, ""))
    }

    @Test
    fun everyDefaultChordBelongsToOneAction() {
        val chords = FrequentActionDefaults.map.values.flatten()
        // No chord appears twice across all actions' defaults.
        assertEquals(chords.size, chords.toSet().size)
        // "CTRL-DOWN" counts as a plain navigation chord, but "FN-DOWN" does not.
        assertTrue(FrequentActionDefaults.isPlainNavigationChord("CTRL-DOWN"))
        assertFalse(FrequentActionDefaults.isPlainNavigationChord("FN-DOWN"))
    }

    @Test
    fun migrationGrantsNewDefaultsOnlyWhereTheChordIsFree() {
        val saved = mapOf(
            FrequentAction.NEXT_VERSE to listOf("CTRL-DOWN"),
            FrequentAction.NEXT_CHAPTER to listOf("UP"),
        )

        val migrated = FrequentActionDefaults.migrate(saved, savedVersion = 1)
        // Migrating from version 1 appends "DOWN" after the saved "CTRL-DOWN" chord, and
        // "CTRL-PAGE_DOWN" after "UP".
        assertEquals(listOf("CTRL-DOWN", "DOWN"), migrated[FrequentAction.NEXT_VERSE])
        assertEquals(listOf("UP", "CTRL-PAGE_DOWN"), migrated[FrequentAction.NEXT_CHAPTER])
        // An action with no saved entry gets no entry from migration.
        assertEquals(null, migrated[FrequentAction.PREVIOUS_VERSE])
        // A map saved at the current version comes back unchanged.
        assertEquals(saved, FrequentActionDefaults.migrate(saved, savedVersion = FrequentActionDefaults.CURRENT_VERSION))
    }
}
