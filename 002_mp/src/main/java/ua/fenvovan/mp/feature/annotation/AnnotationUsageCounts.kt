/*
 * Exposes the loaded collection's annotation counts, keyed by category id, by plain delegation.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.AnnotationCollection

private fun annotationUsageCounts(loaded: AnnotationCollection): Map<String, Int> =
    loaded.annotationCountsByCategoryId()
