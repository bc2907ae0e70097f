/*
 * Records one module abbreviation together with a set of book numbers.
 */
package ua.fenvovan.mp.domain.module.composite

data class CompositeBibleSourceAssignment(
    val moduleAbbreviation: String,
    val bookNumbers: Set<Int>,
)
