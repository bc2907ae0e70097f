/*
 * Computes the inclusive range of paragraph indices scheduled for the program's current day, or
 * null when the program is ignored, absent, without progress or completed.
 */
package ua.fenvovan.mp.domain.memorize.exercise

import ua.fenvovan.mp.domain.memorize.MemorizeProgram
import ua.fenvovan.mp.domain.memorize.MemorizeProgramProgress

data class ParagraphPreselection(
    val startAt: Int,
    val endAt: Int
) {
    companion object {
        fun forProgramWindow(
            program: MemorizeProgram?,
            progress: MemorizeProgramProgress?,
            ignoreProgram: Boolean
        ): ParagraphPreselection? {
            if (ignoreProgram || program == null || progress == null || progress.isCompleted()) {
                return null
            }

            // Zero-based start: day 3 with 5 verses per day gives 10..14.
            val startAt = (progress.currentDay - 1) * program.versesPerDay

            return ParagraphPreselection(startAt, startAt + program.versesPerDay - 1)
        }
    }
}
