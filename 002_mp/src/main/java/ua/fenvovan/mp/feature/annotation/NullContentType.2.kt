/*
 * A content-type function that returns null for every item.
 */
package ua.fenvovan.mp.feature.annotation

private object AnnotationNullContentType : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
