/*
 * Maps each category id to its annotation count by delegating to the collection.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.AnnotationCollection

private fun annotationUsageCounts(loaded: AnnotationCollection): Map<String, Int> {
	return loaded.annotationCountsByCategoryId()
}
