/*
 * Holds fixed groups of book numbers as sets and builds the larger groups by set union, so
 * prophets, epistles, both testaments and the whole canon follow from the smaller groups instead
 * of repeating their numbers. No two base groups share a number, so each union only merges. Object
 * properties initialize top to bottom, so a combined set must be declared below the sets it
 * unions.
 */
package ua.fenvovan.mp.domain.bookset

/**
 * Canonical book number groups used to derive book set preset membership.
 */
object BookSetMemberships {
    val pentateuch: Set<Int> = setOf(10, 20, 30, 40, 50)
    val historical: Set<Int> = setOf(60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 190)
    val poetic: Set<Int> = setOf(220, 230, 240, 250, 260)
    val majorProphets: Set<Int> = setOf(290, 300, 310, 330, 340)
    val minorProphets: Set<Int> =
        setOf(350, 360, 370, 380, 390, 400, 410, 420, 430, 440, 450, 460)
    val prophets: Set<Int> = majorProphets + minorProphets
    val gospels: Set<Int> = setOf(470, 480, 490, 500)
    val acts: Set<Int> = setOf(510)
    val epistlesByPaul: Set<Int> =
        setOf(520, 530, 540, 550, 560, 570, 580, 590, 600, 610, 620, 630, 640, 650)
    val generalEpistles: Set<Int> = setOf(660, 670, 680, 690, 700, 710, 720)
    val epistles: Set<Int> = epistlesByPaul + generalEpistles
    val revelation: Set<Int> = setOf(730)

    val oldTestament: Set<Int> = pentateuch + historical + poetic + majorProphets + minorProphets
    val newTestament: Set<Int> = gospels + acts + epistlesByPaul + generalEpistles + revelation
    val allCanonical: Set<Int> = oldTestament + newTestament

    /**
     * Sorting gives an ascending list whatever order the set iterates in.
     */
    val allCanonicalSorted: List<Int> = allCanonical.sorted()
}
