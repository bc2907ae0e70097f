/*
 * Introduction text with its module and subject line.
 */
package ua.fenvovan.mp.feature.bible.introduction

data class BibleModuleIntroduction(
    val moduleAbbreviation: String,
    val subject: String,
    val html: String,
)
