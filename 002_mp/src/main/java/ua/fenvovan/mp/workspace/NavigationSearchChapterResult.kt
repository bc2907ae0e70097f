/*
 * Holds a suspending function of a string and two integers that always returns zero.
 */
package ua.fenvovan.mp.workspace

private val navigationSearchChapterResult: suspend (String, Int, Int) -> Int = { _, _, _ -> 0 }
