/*
 * Two values, FROM and TO, naming the sides of a link.
 */
package ua.fenvovan.mp.feature.crossreference

enum class UserDefinedLinkSideKind { FROM, TO }
