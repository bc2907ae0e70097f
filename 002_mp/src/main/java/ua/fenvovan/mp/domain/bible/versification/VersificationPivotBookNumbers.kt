/*
 * A fixed, read-only set of book numbers for the KJV+ pivot, used for membership checks.
 */
package ua.fenvovan.mp.domain.bible.versification

/** Book numbers covered by the KJV+ pivot versification. */
object VersificationPivotBookNumbers {
    /**
     * Holds 66 multiples of ten from 10 to 730; some multiples in that span are absent, so a range
     * cannot replace it.
     */
    val KJV_PLUS: Set<Int> = buildSet {
        addAll(listOf(
            10, 20, 30, 40, 50, 60, 70, 80, 90, 100,
            110, 120, 130, 140, 150, 160, 190, 220, 230, 240,
            250, 260, 290, 300, 310, 330, 340, 350, 360, 370,
            380, 390, 400, 410, 420, 430, 440, 450, 460, 470,
            480, 490, 500, 510, 520, 530, 540, 550, 560, 570,
            580, 590, 600, 610, 620, 630, 640, 650, 660, 670,
            680, 690, 700, 710, 720, 730,
        ))
    }
}
