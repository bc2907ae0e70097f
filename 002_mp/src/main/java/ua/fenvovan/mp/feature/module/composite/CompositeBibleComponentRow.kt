/*
 * Pairs a string id with one composite module component.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.module.composite.CompositeBibleModuleComponent

data class CompositeBibleComponentRow(
    val id: String,
    val component: CompositeBibleModuleComponent,
)
