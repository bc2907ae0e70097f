/*
 * Public enum listing three yield modes: NONE, COROUTINE and INTERACTION.
 */
package ua.fenvovan.mp.feature.bible.rendering

enum class ChapterRebuildYieldMode {
    NONE,
    COROUTINE,
    INTERACTION,
}
