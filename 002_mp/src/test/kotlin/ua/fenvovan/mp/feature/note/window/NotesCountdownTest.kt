/*
 * Checks the note-window countdown at three levels: starting a timed countdown, stopping a running
 * or expired one, and the pure minute arithmetic used by the dialogs. The host actions write what
 * the code under test reports into this class's fields, so the assertions read those fields rather
 * than any UI. The dialog state starts at DURATION so each test can see whether the code closed it
 * or switched it to another kind.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDialogKind
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownMath

/** Job 51: the countdown timer of a note window (note btn show_countdown). */
class NotesCountdownTest {
    private var info: String? = null
    /**
     * Stays -1 until onCountdownChanged runs, so a -1 after a call proves that no countdown change
     * was reported.
     */
    private var endTimeMs = -1L
    private var profile: NoteProfileContent? = null
    private val actions = NoteWindowHostActions(
        onCountdownChanged = { text, end -> info = text; endTimeMs = end },
        onNoteProfileChanged = { profile = it },
    )
    private val dialog = mutableStateOf<NotesCountdownDialogKind?>(NotesCountdownDialogKind.DURATION)

    @Test
    fun durationCountdownStartsAndRemembersItsLength() = runBlocking<Unit> {
        // Taken before the call so the end time can be bounded: 75 minutes is 4,500,000 ms, plus
        // up to 5 s of slack for the call itself.
        val before = System.currentTimeMillis()
        noteWindowHostCountdownDuration(75, actions, NoteProfileContent.DEFAULT, dialog)

        assertNull(dialog.value)
        assertTrue(endTimeMs - before in 75 * 60_000L..75 * 60_000L + 5_000L, "$endTimeMs")
        assertEquals(75, profile?.notesCountdownMinutes)
        val label = info.orEmpty()
        // 75 minutes reads as 1 h 15 min, so the label must contain both "1" and "15" and no
        // percent sign.
        assertTrue(label.isNotBlank() && "1" in label && "15" in label && "%" !in label, label)
        // With the current time exactly 75 minutes before the end, minutesLeft gives back the full
        // 75.
        assertEquals(75L, NotesCountdownMath.minutesLeft(endTimeMs, endTimeMs - 75 * 60_000L))
    }

    @Test
    fun runningCountdownAsksBeforeStoppingAndExpiredOneStopsAtOnce() {
        val pending = mutableStateOf(false)
        // Three minutes still left, so nothing stops yet: the confirm-cancel dialog opens, the
        // stop is marked pending and no countdown change is reported.
        requestHideCountdown(true, mutableStateOf(3L), actions, dialog, pending)
        assertEquals(NotesCountdownDialogKind.CONFIRM_CANCEL, dialog.value)
        assertTrue(pending.value)
        assertEquals(-1L, endTimeMs)

        // Zero minutes left counts as expired, so the countdown stops at once with empty text and
        // end 0, and the remaining-time state is cleared to null.
        val left = mutableStateOf<Long?>(0L)
        requestHideCountdown(true, left, actions, dialog, mutableStateOf(false))
        assertEquals("" to 0L, info to endTimeMs)
        assertNull(left.value)
    }

    @Test
    fun untilDialogProposesARoundTimeAndWrapsPastMidnight() {
        // 10:28 proposes 11:00, and 23:58 wraps past midnight to 00:30.
        assertEquals(11 to 0, NotesCountdownMath.initialUntilHourMinute(10, 28, 30))
        assertEquals(0 to 30, NotesCountdownMath.initialUntilHourMinute(23, 58, 30))
        // 10:29:59 with the end at 10:30:00 leaves one whole minute.
        assertEquals(1L, NotesCountdownMath.minutesLeft(630 * 60_000L, 629 * 60_000L + 59_999L))
        // Five minutes left still counts as expiring, one minute left is not yet expired, and
        // eleven minutes is not approaching.
        assertTrue(NotesCountdownMath.isExpiring(5) && !NotesCountdownMath.isExpired(1))
        assertFalse(NotesCountdownMath.isApproaching(11))
        assertEquals("09:05", NotesCountdownMath.formatClockTime(9, 5))
    }
}
